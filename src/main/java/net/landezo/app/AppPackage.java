/*
 * Registers the app's native pieces with React Native: createNativeModules returns three modules
 * built on the given context, and createViewManagers returns three view managers that take no
 * context.
 */
package net.landezo.app;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.List;

public class AppPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Arrays.asList gives a fixed-size list, and each call builds fresh module instances.
        return Arrays.<NativeModule>asList(
                new PlayerControl(reactContext),
                new Localizations(reactContext),
                new InterstitialAd(reactContext)
        );
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Arrays.<ViewManager>asList(
                new TimePickerViewManager(),
                new BannerViewManager(),
                new MediaRouteViewManager()
        );
    }
}
