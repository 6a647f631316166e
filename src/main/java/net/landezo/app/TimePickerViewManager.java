/*
 * Exposes an Android TimePicker to React Native as the "TimePickerView" component. JavaScript sets
 * the "hour" and "minute" props, and each change the user makes is sent back as a "topChange"
 * event carrying hourOfDay and minute for that view's id. The manager itself is the time listener
 * for every view it creates; while a prop is applied it swaps in a shared no-op listener so the
 * programmatic change does not echo back as an event.
 */
package net.landezo.app;

import android.os.Build;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public class TimePickerViewManager extends SimpleViewManager<TimePicker> implements TimePicker.OnTimeChangedListener {
    @Override
    protected TimePicker createViewInstance(ThemedReactContext reactContext) {
        final TimePicker view = new TimePicker(reactContext);
        // The 12- or 24-hour display follows the device setting, not a prop.
        view.setIs24HourView(DateFormat.is24HourFormat(reactContext));
        view.setOnTimeChangedListener(this);
        return view;
    }

    @Override
    public String getName() {
        return "TimePickerView";
    }

    @ReactProp(name = "hour")
    public void setHour(TimePicker view, int value) {
        // disable listener not to cause "onChange"
        view.setOnTimeChangedListener(_fakeOnTimeChangedListener);

        // setHour and setMinute exist only from API 23 (M); older releases use the deprecated
        // setCurrentHour and setCurrentMinute.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            //noinspection deprecation
            view.setCurrentHour(value);
        } else {
            view.setHour(value);
        }

        // Restores this manager as listener so later user edits emit events again.
        view.setOnTimeChangedListener(this);
    }

    @ReactProp(name = "minute")
    public void setMinute(TimePicker view, int value) {
        // disable listener not to cause "onChange"
        view.setOnTimeChangedListener(_fakeOnTimeChangedListener);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            //noinspection deprecation
            view.setCurrentMinute(value);
        } else {
            view.setMinute(value);
        }

        view.setOnTimeChangedListener(this);
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        final WritableMap event = Arguments.createMap();
        event.putInt("hourOfDay", hourOfDay);
        event.putInt("minute", minute);

        // Views come from createViewInstance with a ThemedReactContext, a ReactContext subclass,
        // so the cast holds.
        ReactContext reactContext = (ReactContext) view.getContext();
        reactContext.getJSModule(RCTEventEmitter.class)
                .receiveEvent(view.getId(), "topChange", event);
    }

    /**
     * Holds no state, so one static instance serves every view.
     */
    private static final TimePicker.OnTimeChangedListener _fakeOnTimeChangedListener =
            new TimePicker.OnTimeChangedListener() {
                @Override
                public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                    // no op
                }
            };
}
