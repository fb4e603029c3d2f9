// Stand-in for the libxposed modern API's XposedModule. The Xposed framework is a host program
// that no registry serves; this plain stand-in plays its part: it keeps the hooks a module
// registers and runs a call of a hooked method through their interceptor chain (invoke), highest
// priority outermost, then the original method. deoptimize and detach are only recorded.
package io.github.libxposed.api

import android.content.pm.ApplicationInfo
import android.util.Log
import java.lang.reflect.Constructor
import java.lang.reflect.Executable
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

abstract class XposedModule : XposedInterface, XposedModuleInterface {
    private class Registered(
        val origin: Executable,
        val priority: Int,
        val mode: XposedInterface.ExceptionMode,
        val hooker: XposedInterface.Hooker,
    ) : XposedInterface.HookHandle {
        override fun unhook() {
            HOOKS[origin]?.remove(this)
        }
    }

    val deoptimized = CopyOnWriteArrayList<Executable>()

    @Volatile
    var isDetached = false
        private set

    val apiVersion: Int get() = 102
    val moduleApplicationInfo: ApplicationInfo get() = moduleInfo
    val frameworkName: String get() = "stand-in"
    val frameworkVersion: String get() = "102"

    fun detach() {
        isDetached = true
    }

    override fun hook(origin: Executable): XposedInterface.HookBuilder = object : XposedInterface.HookBuilder {
        var priority = 50
        var mode = XposedInterface.ExceptionMode.DEFAULT

        override fun setPriority(priority: Int) = apply { this.priority = priority }

        override fun setExceptionMode(mode: XposedInterface.ExceptionMode) = apply { this.mode = mode }

        override fun intercept(hooker: XposedInterface.Hooker): XposedInterface.HookHandle {
            val hook = Registered(origin, priority, mode, hooker)
            val list = HOOKS.getOrPut(origin) { CopyOnWriteArrayList() }
            list.add(hook)
            list.sortBy { -it.priority }
            return hook
        }
    }

    override fun deoptimize(executable: Executable): Boolean = deoptimized.add(executable)

    override fun log(priority: Int, tag: String, message: String) {
        Log.println(priority, tag, message)
    }

    private class Link(
        val hooks: List<Registered>,
        val index: Int,
        val executable: Executable,
        val self: Any?,
        val values: Array<Any?>,
    ) : XposedInterface.Chain {
        var downstream: Throwable? = null
        var proceeded = false
        var result: Any? = null

        override fun getThisObject(): Any? = self

        override fun getArgs(): List<Any?> = values.toList()

        override fun proceed(): Any? = proceed(values)

        override fun proceed(args: Array<Any?>): Any? = try {
            next(args).also { result = it; proceeded = true }
        } catch (failure: Throwable) {
            downstream = failure
            throw failure
        }

        private fun next(args: Array<Any?>): Any? {
            if (index == hooks.size) return original(executable, self, args)
            val hook = hooks[index]
            val next = Link(hooks, index + 1, executable, self, args)
            return try {
                hook.hooker.intercept(next)
            } catch (failure: Throwable) {
                // A hook's own failure, unless it passes through, skips that hook: the rest of
                // the chain runs as if it were absent, or, once it had proceeded, its value stands.
                // The original method's failures reach the caller.
                if (hook.mode == XposedInterface.ExceptionMode.PASSTHROUGH || failure === next.downstream) throw failure
                Log.e("XposedStandIn", "hook failed on $executable", failure)
                if (next.proceeded) next.result else next.proceed()
            }
        }
    }

    companion object {
        /** Hooks of every module instance, so a hot-reloaded generation shares the host's table. */
        private val HOOKS = ConcurrentHashMap<Executable, CopyOnWriteArrayList<Registered>>()
        /** By default the module's libraries are where the build puts them (java.library.path). */
        private val moduleInfo = ApplicationInfo().apply {
            nativeLibraryDir = System.getProperty("java.library.path").orEmpty().split(java.io.File.pathSeparator).first()
        }

        @JvmStatic
        fun isHooked(executable: Executable): Boolean = HOOKS[executable]?.isNotEmpty() == true

        /** Every hook this process holds, as the framework hands them to a hot-reloaded generation. */
        @JvmStatic
        fun hookHandles(): List<XposedInterface.HookHandle> = HOOKS.values.flatten()

        /** Forgets every hook, as a new host process would start. */
        @JvmStatic
        fun clearHooks() = HOOKS.clear()

        /** Calls the executable as the hooked host would: through every hook, then the original. */
        @JvmStatic
        fun invoke(executable: Executable, thisObject: Any?, vararg args: Any?): Any? =
            Link(HOOKS[executable]?.toList().orEmpty(), 0, executable, thisObject, arrayOf(*args)).proceed()

        private fun original(executable: Executable, self: Any?, args: Array<Any?>): Any? {
            executable.isAccessible = true
            try {
                return if (executable is Method) executable.invoke(self, *args) else (executable as Constructor<*>).newInstance(*args)
            } catch (e: InvocationTargetException) {
                throw e.cause ?: e
            }
        }
    }
}
