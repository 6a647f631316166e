package net.landezo.app;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

// The ad service behind it is not part of this build: the module is registered and does nothing.
public class InterstitialAd extends ReactContextBaseJavaModule {
    public InterstitialAd(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "InterstitialAd";
    }
}
