// Stand-in for the libxposed modern API's XposedModule. The Xposed framework is a host program
// that no registry serves; this plain stand-in plays its part: it keeps the hooks a module
// registers and runs a call of a hooked method through their interceptor chain (invoke), highest
// priority outermost, then the original method. deoptimize and detach are recorded only.
package io.github.libxposed.api;

import android.content.pm.ApplicationInfo;
import android.util.Log;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class XposedModule implements XposedInterface, XposedModuleInterface {
    /** Hooks of every module instance, so a hot-reloaded generation shares the host's table. */
    private static final Map<Executable, List<Registered>> HOOKS = new ConcurrentHashMap<>();
    private static ApplicationInfo moduleInfo = new ApplicationInfo();

    private final List<Executable> deoptimized = new CopyOnWriteArrayList<>();
    private volatile boolean detached;

    private static final class Registered implements HookHandle {
        final Executable origin;
        final int priority;
        final ExceptionMode mode;
        final Hooker hooker;

        Registered(Executable origin, int priority, ExceptionMode mode, Hooker hooker) {
            this.origin = origin;
            this.priority = priority;
            this.mode = mode;
            this.hooker = hooker;
        }

        @Override
        public void unhook() {
            List<Registered> list = HOOKS.get(origin);
            if (list != null) list.remove(this);
        }
    }

    /** The host sets the module's own ApplicationInfo before loading it. */
    public static void setModuleApplicationInfo(ApplicationInfo info) {
        moduleInfo = info;
    }

    public final int getApiVersion() {
        return 102;
    }

    public ApplicationInfo getModuleApplicationInfo() {
        return moduleInfo;
    }

    public String getFrameworkName() {
        return "stand-in";
    }

    public String getFrameworkVersion() {
        return "102";
    }

    public final void detach() {
        detached = true;
    }

    public final boolean isDetached() {
        return detached;
    }

    @Override
    public HookBuilder hook(Executable origin) {
        return new HookBuilder() {
            int priority = 50;
            ExceptionMode mode = ExceptionMode.DEFAULT;

            @Override
            public HookBuilder setPriority(int value) {
                priority = value;
                return this;
            }

            @Override
            public HookBuilder setExceptionMode(ExceptionMode value) {
                mode = value;
                return this;
            }

            @Override
            public HookHandle intercept(Hooker hooker) {
                Registered hook = new Registered(origin, priority, mode, hooker);
                List<Registered> list = HOOKS.computeIfAbsent(origin, k -> new CopyOnWriteArrayList<>());
                list.add(hook);
                list.sort(Comparator.comparingInt((Registered r) -> -r.priority));
                return hook;
            }
        };
    }

    @Override
    public boolean deoptimize(Executable executable) {
        deoptimized.add(executable);
        return true;
    }

    @Override
    public void log(int priority, String tag, String message) {
        Log.println(priority, tag, message);
    }

    /** Whether any hook is registered on the executable. */
    public static boolean isHooked(Executable executable) {
        List<Registered> list = HOOKS.get(executable);
        return list != null && !list.isEmpty();
    }

    /** Forgets every hook, as a new host process would start. */
    public static void clearHooks() {
        HOOKS.clear();
    }

    /** Calls the executable as the hooked host would: through every hook, then the original. */
    public static Object invoke(Executable executable, Object thisObject, Object... args) throws Throwable {
        List<Registered> list = HOOKS.get(executable);
        Registered[] hooks = list == null ? new Registered[0] : list.toArray(new Registered[0]);
        return new Link(hooks, 0, executable, thisObject, args).proceed();
    }

    private static final class Link implements Chain {
        final Registered[] hooks;
        final int index;
        final Executable executable;
        final Object thisObject;
        final Object[] args;
        Throwable downstream;

        Link(Registered[] hooks, int index, Executable executable, Object thisObject, Object[] args) {
            this.hooks = hooks;
            this.index = index;
            this.executable = executable;
            this.thisObject = thisObject;
            this.args = args;
        }

        @Override
        public Object getThisObject() {
            return thisObject;
        }

        @Override
        public List<Object> getArgs() {
            return new ArrayList<>(Arrays.asList(args));
        }

        @Override
        public Object proceed() throws Throwable {
            return proceed(args);
        }

        @Override
        public Object proceed(Object[] values) throws Throwable {
            try {
                return next(values);
            } catch (Throwable failure) {
                downstream = failure;
                throw failure;
            }
        }

        private Object next(Object[] values) throws Throwable {
            if (index == hooks.length) return original(executable, thisObject, values);
            Registered hook = hooks[index];
            Link next = new Link(hooks, index + 1, executable, thisObject, values);
            try {
                return hook.hooker.intercept(next);
            } catch (Throwable failure) {
                // A hook's own failure, unless it passes through, skips that hook: the rest of the
                // chain runs as if it were absent. The original method's failures reach the caller.
                if (hook.mode == ExceptionMode.PASSTHROUGH || failure == next.downstream) throw failure;
                Log.e("XposedStandIn", "hook failed on " + executable, failure);
                return next.proceed();
            }
        }
    }

    private static Object original(Executable executable, Object thisObject, Object[] args) throws Throwable {
        executable.setAccessible(true);
        try {
            if (executable instanceof Method) return ((Method) executable).invoke(thisObject, args);
            return ((Constructor<?>) executable).newInstance(args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
