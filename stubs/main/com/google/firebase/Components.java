// Stand-in for Firebase's component runtime (behind FirebaseApp.get): creates each registered
// component of an app once, on first request, and hands out that one instance.
package com.google.firebase;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

final class Components {
    private final FirebaseApp app;
    private final Map<Class<?>, Function<FirebaseApp, ?>> factories = new HashMap<>();
    private final Map<Class<?>, Object> instances = new HashMap<>();

    Components(FirebaseApp app) {
        this.app = app;
    }

    <T> Components add(Class<T> type, Function<FirebaseApp, ? extends T> factory) {
        factories.put(type, factory);
        return this;
    }

    /** The app's instance of the component type; null for a type that is not registered. */
    synchronized <T> T get(Class<T> type) {
        Object component = instances.get(type);
        if (component == null) {
            Function<FirebaseApp, ?> factory = factories.get(type);
            if (factory == null) return null;
            component = factory.apply(app);
            instances.put(type, component);
        }
        return type.cast(component);
    }
}
