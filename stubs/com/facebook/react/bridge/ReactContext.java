// Stand-in for React Native (the host that loads AppPackage): plain Java, no native bridge or JS engine.
// getJSModule hands out the JS side's end: every call made on it is kept in jsCalls, in order.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {
    public final List<Object[]> jsCalls;

    public ReactContext(Context base) {
        this(base, new CopyOnWriteArrayList<>());
    }

    protected ReactContext(Context base, List<Object[]> jsCalls) {
        super(base);
        this.jsCalls = jsCalls;
    }

    public <T extends JavaScriptModule> T getJSModule(Class<T> moduleInterface) {
        return moduleInterface.cast(Proxy.newProxyInstance(moduleInterface.getClassLoader(),
                new Class<?>[]{moduleInterface}, (proxy, method, args) -> {
                    // Only the arguments are kept; the method name is dropped.
                    jsCalls.add(args);
                    return null;
                }));
    }
}
