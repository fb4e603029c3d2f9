/*
 * Keeps the active unlock-logic generation and swaps in newer implementations loaded from the
 * module APK. start registers a watcher and queues refreshes on worker. A refresh loads the entry
 * class through a loader that takes the logic package from the APK first, validates the result,
 * and publishes a Generation whose fallback is the previous implementation. Callers capture one
 * Generation and route calls through it. A RuntimeException or LinkageError moves that generation
 * to its fallback and asks reject to roll back current.
 */
package net.renvezo.oneuihometweaks

import android.app.Application
import dalvik.system.PathClassLoader
import net.renvezo.oneuihometweaks.unlocklogic.SignedUnlockLogic

object UnlockLogicRuntime {
    class Generation(
        val version: Long,
        internal val implementation: UnlockLogicV1,
        internal val fallback: UnlockLogicV1,
    ) {
        @Volatile
        internal var preferred = implementation

        /**
         * preferred is read once so that retry compares against the exact instance that threw,
         * even if another thread switches it meanwhile.
         */
        fun <T> call(action: (UnlockLogicV1) -> T): T {
            val logic = preferred
            return try {
                action(logic)
            } catch (error: RuntimeException) {
                retry(logic, error, action)
            } catch (error: LinkageError) {
                retry(logic, error, action)
            }
        }

        /**
         * Like call, but clamps the result into limits; for example, 5000 with limits 1..2000
         * returns 2000.
         */
        fun duration(stage: Int, limits: LongRange): Long {
            val logic = preferred
            return try {
                logic.duration(stage).coerceIn(limits)
            } catch (error: RuntimeException) {
                retry(logic, error) { it.duration(stage).coerceIn(limits) }
            } catch (error: LinkageError) {
                retry(logic, error) { it.duration(stage).coerceIn(limits) }
            }
        }

        private fun <T> retry(
            logic: UnlockLogicV1,
            error: Throwable,
            action: (UnlockLogicV1) -> T,
        ): T {
            // A failure in the fallback is not retried but rethrown; for builtIn both fields are
            // bundled, so its errors always propagate.
            if (logic === fallback) throw error
            // reject runs before the switch so that later capture calls also stop receiving the
            // failed generation.
            reject(this, error)
            preferred = fallback
            return action(fallback)
        }
    }

    private const val CODE_PACKAGE = "net.renvezo.oneuihometweaks.unlocklogic."

    private const val ENTRY = "net.renvezo.oneuihometweaks.unlocklogic.SignedUnlockLogic"

    private val bundled = SignedUnlockLogic()

    /**
     * The baseline generation; a loaded APK must report a version above 368 to replace it.
     */
    private val builtIn = Generation(368L, bundled, bundled)

    private val worker by lazy { BackgroundExecutors.serial("OneUiUnlockCode") }

    @Volatile
    private var current = builtIn

    /**
     * Only refresh, running on worker, reads and writes this.
     */
    private var observedVersion = builtIn.version

    private var started = false

    fun capture(): Generation = current

    @Synchronized
    fun start(app: Application) {
        if (started) return
        try {
            SignedModuleApk.watch(app) { worker.execute { refresh(app) } }
            // Set only after watch succeeds, so a failed start can be tried again.
            started = true
            // Initial refresh picks up an APK that is already newer than the current version.
            worker.execute { refresh(app) }
        } catch (error: Exception) {
            HookEntry.log("UNLOCK_CODE_WATCH_UNAVAILABLE ${error.javaClass.simpleName}")
        }
    }

    private fun refresh(app: Application) {
        try {
            val before = SignedModuleApk.read(app)
            // Equal or older versions are ignored; a rejected load leaves observedVersion
            // unchanged, so the next notification tries it again.
            if (before.version <= observedVersion) return
            // Parent is the interface's own loader, so UnlockLogicV1 resolves to the same class on
            // both sides.
            val implementation = LogicClassLoader(before.source, UnlockLogicV1::class.java.classLoader!!)
                .loadClass(ENTRY)
                .asSubclass(UnlockLogicV1::class.java)
                .getDeclaredConstructor()
                .newInstance()
            // Any failed check throws IllegalStateException, which is logged below, and nothing is
            // published.
            check(implementation.apiVersion == 1)
            for (stage in 0..3) {
                val duration = implementation.duration(stage)
                check(duration in 1L..2000L)
            }
            // Skip silently if the module APK changed while it was being loaded.
            if (SignedModuleApk.read(app) != before) return
            accept(before.version, implementation)
            observedVersion = before.version
            HookEntry.log("UNLOCK_CODE_RELOADED version=${before.version}")
        } catch (error: Exception) {
            HookEntry.log("UNLOCK_CODE_RELOAD_REJECTED ${error.javaClass.simpleName}")
        } catch (error: LinkageError) {
            HookEntry.log("UNLOCK_CODE_RELOAD_REJECTED ${error.javaClass.simpleName}")
        }
    }

    @Synchronized
    private fun accept(version: Long, implementation: UnlockLogicV1) {
        // The new fallback is the outgoing implementation: loading version 370 over builtIn falls
        // back to bundled, and a later 371 falls back to 370's code.
        current = Generation(version, implementation, current.implementation)
    }

    @Synchronized
    internal fun reject(generation: Generation, error: Throwable) {
        // Stale generations that were already replaced are ignored, as is builtIn.
        if (current !== generation || generation === builtIn) return
        // Keeps the version but promotes the fallback, with bundled as the last resort.
        current = Generation(generation.version, generation.fallback, bundled)
        HookEntry.log("UNLOCK_CODE_ROLLBACK version=${generation.version} ${error.javaClass.simpleName}")
    }

    // Classes of the logic package are loaded from the APK itself instead of the parent.
    private class LogicClassLoader(
        apk: String,
        parent: ClassLoader,
    ) : PathClassLoader(apk, parent) {
        @Synchronized
        override fun loadClass(name: String, resolve: Boolean): Class<*> {
            if (!name.startsWith(CODE_PACKAGE)) return super.loadClass(name, resolve)
            // Reusing an already-defined class avoids defining it twice, which would throw
            // LinkageError.
            val loaded = findLoadedClass(name) ?: findClass(name)
            return loaded.also { if (resolve) resolveClass(it) }
        }
    }
}

/**
 * Returns the value unchanged or throws IllegalStateException when it is outside 0..1, including
 * NaN.
 */
fun Float.validFraction(): Float {
    check(this in 0f..1f)
    return this
}

// The same check in function form; its own JVM name keeps it apart from the extension.
@JvmName("validFractionOf")
fun validFraction(value: Float): Float = value.validFraction()
