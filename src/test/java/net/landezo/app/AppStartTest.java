/*
 * Starts the application named by the manifest and checks its React Native host. The host must
 * carry exactly one package, whose native modules and view managers come out by name in a fixed
 * order, and MainActivity must then launch without finishing.
 */
package net.landezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void appStartsFromItsManifestWithAppPackage() {
        LandeZoApplication app = (LandeZoApplication) RuntimeEnvironment.getApplication();
        List<ReactPackage> packages = app.getReactNativeHost().getReactInstanceManager().getPackages();
        assertEquals(1, packages.size());

        ReactApplicationContext reactContext = new ReactApplicationContext(app);
        List<String> names = new ArrayList<>();
        // Native module names are collected before view manager names, which is the order the
        // expected list follows.
        for (NativeModule module : packages.get(0).createNativeModules(reactContext))
            names.add(module.getName());
        for (ViewManager manager : packages.get(0).createViewManagers(reactContext))
            names.add(manager.getName());
        assertEquals(Arrays.asList("PlayerControl", "Localizations", "InterstitialAd",
                "TimePickerView", "BannerView", "MediaRouteView"), names);

        // setupActivity runs create, start and resume, so a crash or an early finish in start-up
        // shows here.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertFalse(activity.isFinishing());
    }
}
