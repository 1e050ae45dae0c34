// Stand-in for Firebase's component runtime (the field d_4 of the app object g.d.d.d): creates each registered
// component of an app once, on first request, and hands out that one instance.
package g.d.d;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public final class Components {
    private final d app;
    private final Map<Class<?>, Function<d, ?>> factories = new HashMap<>();
    private final Map<Class<?>, Object> instances = new HashMap<>();

    Components(d app) {
        this.app = app;
    }

    <T> Components add(Class<T> type, Function<d, ? extends T> factory) {
        factories.put(type, factory);
        return this;
    }

    /** The app's instance of the component type (get(Class)); null for a type that is not registered. */
    public synchronized <T> T a(Class<T> type) {
        Object component = instances.get(type);
        if (component == null) {
            Function<d, ?> factory = factories.get(type);
            if (factory == null) return null;
            component = factory.apply(app);
            instances.put(type, component);
        }
        return type.cast(component);
    }
}
