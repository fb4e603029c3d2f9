/*
 * Adapts the libxposed hook API to a before/after callback style and ties each hook to a
 * SystemUiHookScope. findAndHookMethod and hookAllConstructors resolve their targets and pass them
 * to hookMethod. For each call, hookMethod builds a Param, runs before, runs the original unless a
 * result was already set, runs after, and then returns the result or rethrows. Every hook is
 * registered through the internal aroundMethod, which lets the interceptor run only while its
 * registration scope is the active one. attach must run before any hook, deoptimize or version
 * query, because those call requireModule and fail while no module is set.
 */
package net.renvezo.oneuihometweaks

import android.util.Log

import io.github.libxposed.api.XposedInterface
import io.github.libxposed.api.XposedModule

import java.lang.reflect.Executable

import kotlin.concurrent.read

import net.renvezo.oneuihometweaks.compat.DexKitNative
import net.renvezo.oneuihometweaks.compat.DexSymbols
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredMethod

object ModernHook {
    /**
     * Interceptor body that receives the raw chain; whatever it returns becomes the hooked call's
     * result.
     */
    fun interface Around {
        @Throws(Throwable::class)
        fun run(chain: XposedInterface.Chain): Any?
    }

    fun interface Handle {
        fun unhook()
    }

    /**
     * Subclasses override the protected methods. hookMethod reaches them through before and after,
     * each called once per invocation and in that order.
     */
    abstract class Callback {
        @Throws(Throwable::class)
        protected open fun beforeHookedMethod(param: Param) {}

        @Throws(Throwable::class)
        protected open fun afterHookedMethod(param: Param) {}

        internal fun before(param: Param) {
            beforeHookedMethod(param)
        }

        internal fun after(param: Param) {
            afterHookedMethod(param)
        }
    }

    @Volatile
    private var module: XposedModule? = null

    /**
     * Fallback scope for threads with no bound scope; trackLauncherHooks sets it and nothing here
     * clears it.
     */
    @Volatile
    private var launcherScope: net.renvezo.oneuihometweaks.SystemUiHookScope? = null

    internal fun trackLauncherHooks(scope: net.renvezo.oneuihometweaks.SystemUiHookScope) {
        launcherScope = scope
    }

    /**
     * A scope bound to the thread takes precedence over launcherScope. A null result means hooks
     * are registered unscoped and always run.
     */
    private fun registrationScope(): net.renvezo.oneuihometweaks.SystemUiHookScope? =
        net.renvezo.oneuihometweaks.SystemUiHookScopes.bound() ?: launcherScope

    /**
     * Per-invocation state. args is a new array built from the chain and is what proceed passes to
     * the original, so edits made to it in before change the real call's arguments.
     */
    class Param(chain: XposedInterface.Chain) {
        @JvmField
        val thisObject: Any? = chain.thisObject
        @JvmField
        val args: Array<Any?> = chain.getArgs().toTypedArray()

        private val extras = mutableMapOf<String, Any?>()
        private var resultValue: Any? = null
        private var throwable: Throwable? = null
        private var returnEarly = false

        fun hasThrowable(): Boolean = throwable != null

        /**
         * Assigning a result, even null, clears any stored throwable and makes proceed skip the
         * original. Assigning it in after overrides what the original returned.
         */
        var result: Any?
            get() = resultValue
            set(value) {
                resultValue = value
                throwable = null
                returnEarly = true
            }

        @JvmName("putResult")
        fun setResult(value: Any?) {
            result = value
        }

        fun setObjectExtra(key: String, value: Any?) {
            extras[key] = value
        }

        fun getObjectExtra(key: String): Any? = extras[key]

        /**
         * A failure from the original is stored rather than thrown, so after still runs and can
         * inspect or replace it.
         */
        internal fun proceed(chain: XposedInterface.Chain) {
            if (returnEarly) return
            try {
                resultValue = chain.proceed(args)
            } catch (failure: Throwable) {
                throwable = failure
            }
        }

        /**
         * A stored throwable takes precedence over resultValue; after can suppress it only by
         * assigning result.
         */
        internal fun resultOrThrow(): Any? {
            throwable?.let { throw it }
            return resultValue
        }
    }

    @JvmStatic
    fun attach(value: XposedModule) {
        // The check runs before the assignment, so a module below API 102 is never stored.
        check(value.apiVersion >= 102) { "Xposed API 102 is required" }
        module = value
        DexKitNative.configure(value.moduleApplicationInfo)
    }

    @JvmStatic
    fun apiVersion(): Int = requireModule().apiVersion

    @JvmStatic
    fun frameworkDescription(): String {
        val value = requireModule()
        return "${value.frameworkName} ${value.frameworkVersion}"
    }

    @JvmStatic
    @Throws(ClassNotFoundException::class)
    fun findClass(name: String, loader: ClassLoader?): Class<*> {
        return DexSymbols.findClass(name, initialize = false, loader = loader)
    }

    @JvmStatic
    fun findAndHookMethod(owner: Class<*>, name: String, vararg signature: Any?): Handle {
        // Legacy vararg form: parameter types come first and the Callback comes last. Any
        // non-Class element before the callback fails the cast below. Example:
        // (Float::class.javaPrimitiveType, cb) gives types [float].
        val callback = signature.lastOrNull() as? Callback
            ?: throw IllegalArgumentException("Last argument must be a callback")
        val types = Array(signature.size - 1) { signature[it] as Class<*> }
        val method = try {
            owner.compatibleDeclaredMethod(name, *types)
        } catch (e: NoSuchMethodException) {
            throw IllegalStateException("${owner.name}#$name signature changed", e)
        }
        method.isAccessible = true
        return hookMethod(method, callback)
    }

    @JvmStatic
    fun hookMethod(executable: Executable, callback: Callback): Handle {
        // Each invocation gets a fresh Param, so extras set in before are visible only in after of
        // that same call.
        return aroundMethod(executable) { chain ->
            Param(chain).also { param ->
                callback.before(param)
                param.proceed(chain)
                callback.after(param)
            }.resultOrThrow()
        }
    }

    @JvmStatic
    fun aroundMethod(executable: Executable, around: Around): Handle =
        aroundMethod(
            executable = executable,
            priority = 50,
            exceptionMode = XposedInterface.ExceptionMode.PROTECTIVE,
            around = around,
        )

    internal fun aroundMethod(
        executable: Executable,
        priority: Int,
        exceptionMode: XposedInterface.ExceptionMode = XposedInterface.ExceptionMode.PROTECTIVE,
        around: Around,
    ): Handle {
        // The scope is captured once at registration, so the hook stays tied to it for its whole
        // life.
        val scope = registrationScope()
        val unhook = requireModule()
            .hook(executable)
            .setPriority(priority)
            .setExceptionMode(exceptionMode)
            .intercept(XposedInterface.Hooker { chain ->
                if (scope == null) return@Hooker around.run(chain)
                // Outside its scope's active period the hook is transparent and calls the original
                // with the chain's own arguments.
                if (net.renvezo.oneuihometweaks.SystemUiHookScopes.active != scope) {
                    return@Hooker chain.proceed()
                }
                // Already running under this scope's binding: skip taking the read lock again.
                if (net.renvezo.oneuihometweaks.SystemUiHookScopes.bound() == scope) {
                    return@Hooker around.run(chain)
                }
                // active is checked again under the read lock because it may change between the
                // unlocked check and acquiring the lock.
                net.renvezo.oneuihometweaks.SystemUiHookScopes.lock.read {
                    if (net.renvezo.oneuihometweaks.SystemUiHookScopes.active != scope) {
                        return@Hooker chain.proceed()
                    }
                    val previous = net.renvezo.oneuihometweaks.SystemUiHookScopes.binding.get()
                    if (previous == scope) return@Hooker around.run(chain)
                    // binding points at this scope while the interceptor runs. The finally block
                    // then restores the earlier value, or removes it if there was none, even when
                    // the interceptor throws.
                    net.renvezo.oneuihometweaks.SystemUiHookScopes.binding.set(scope)
                    try {
                        around.run(chain)
                    } finally {
                        if (previous == null) {
                            net.renvezo.oneuihometweaks.SystemUiHookScopes.binding.remove()
                        } else {
                            net.renvezo.oneuihometweaks.SystemUiHookScopes.binding.set(previous)
                        }
                    }
                }
            })
        val handle = Handle { unhook.unhook() }
        // A handle returned by the scope's track is used in place of the raw one; unscoped hooks
        // get the direct unhook handle.
        scope?.track(handle)?.let { return it }
        return handle
    }

    internal fun afterGenerationActivation(action: () -> Unit) {
        val scope = registrationScope()
        // An unscoped action runs immediately; a scoped one is deferred until the scope activates.
        if (scope == null) action() else scope.afterActivation(action)
    }

    internal fun onGenerationRetired(action: () -> Unit) {
        // Without a scope the action is silently dropped.
        registrationScope()?.onRetire(action)
    }

    @JvmStatic
    fun hookAllConstructors(owner: Class<*>, callback: Callback): List<Handle> {
        val handles = mutableListOf<Handle>()
        try {
            owner.declaredConstructors.forEach { constructor ->
                constructor.isAccessible = true
                handles += hookMethod(constructor, callback)
            }
            return handles
        } catch (failure: Throwable) {
            handles.forEach { it.unhook() }
            throw if (failure is RuntimeException || failure is Error) failure else IllegalStateException(failure)
        }
    }

    /**
     * Records executables deoptimized while a scope is bound, so repeated requests skip the
     * framework call. Unbound calls always go to the framework and are never recorded.
     */
    private val systemUiDeoptimized = java.util.concurrent.ConcurrentHashMap.newKeySet<Executable>()

    @JvmStatic
    fun deoptimize(executable: Executable): Boolean {
        if (net.renvezo.oneuihometweaks.SystemUiHookScopes.bound() == null) return requireModule().deoptimize(executable)
        if (systemUiDeoptimized.contains(executable)) return true
        val done = requireModule().deoptimize(executable)
        if (done) systemUiDeoptimized.add(executable)
        return done
    }

    @JvmStatic
    fun log(message: String) {
        // Messages logged before attach are dropped.
        module?.log(Log.INFO, "OneUIHomeTweaks", message)
    }

    @JvmStatic
    private fun requireModule(): XposedModule =
        checkNotNull(module) { "Modern Xposed module is not attached" }
}
