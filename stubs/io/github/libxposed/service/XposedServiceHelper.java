// Stand-in for libxposed service's XposedServiceHelper (API 102): the framework binds a service
// into the module app; here the host calls onBind.
package io.github.libxposed.service;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class XposedServiceHelper {
    public interface OnServiceListener {
        void onServiceBind(XposedService service);

        void onServiceDied(XposedService service);
    }

    private static final List<OnServiceListener> LISTENERS = new CopyOnWriteArrayList<>();
    private static volatile XposedService bound;

    private XposedServiceHelper() {
    }

    public static void registerListener(OnServiceListener listener) {
        LISTENERS.add(listener);
        XposedService service = bound;
        if (service != null) listener.onServiceBind(service);
    }

    public static void onBind(XposedService service) {
        bound = service;
        for (OnServiceListener listener : LISTENERS) listener.onServiceBind(service);
    }
}
