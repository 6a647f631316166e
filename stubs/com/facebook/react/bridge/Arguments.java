// Stand-in for React Native (the host that loads AppPackage): plain Java, no native bridge or JS engine.
package com.facebook.react.bridge;

public class Arguments {
    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }

    public static WritableArray createArray() {
        return new JavaOnlyArray();
    }
}
