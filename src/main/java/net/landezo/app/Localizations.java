/*
 * React Native module registered under the name Localizations; it declares no @ReactMethod, so it
 * only exposes that name.
 */
package net.landezo.app;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class Localizations extends ReactContextBaseJavaModule {
    public Localizations(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "Localizations";
    }
}
