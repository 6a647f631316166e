package net.landezo.app;

import android.view.View;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;

// The ad service behind it is not part of this build: the banner is an empty view.
public class BannerViewManager extends SimpleViewManager<View> {
    @Override
    protected View createViewInstance(ThemedReactContext reactContext) {
        return new View(reactContext);
    }

    @Override
    public String getName() {
        return "BannerView";
    }
}
