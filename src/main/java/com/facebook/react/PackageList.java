package com.facebook.react;

import java.util.ArrayList;
import java.util.List;

// The React Native build generates this class from the app's linked packages; this app links none.
public class PackageList {
    public PackageList(ReactNativeHost reactNativeHost) {
    }

    public List<ReactPackage> getPackages() {
        return new ArrayList<>();
    }
}
