/*
 * Installs the SystemUI hooks into a fresh SystemUiHookScope on the main thread, makes that scope
 * active and records the host app and loader. It then starts the unlock logic and, when given a
 * crash guard, schedules its health callback. handOff retires the active scope and passes a
 * five-slot state array (app, loader, live objects, dex proofs, health deadline) to the caller.
 * resume accepts such an array, waits for DexSymbols discovery, restores objects and proofs, then
 * calls start with whatever health delay remains. Pending state that is still waiting on discovery
 * is forwarded unchanged by handOff.
 */
package net.renvezo.oneuihometweaks

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import net.renvezo.oneuihometweaks.compat.DexRuntimeCache
import net.renvezo.oneuihometweaks.compat.DexSymbols

object SystemUiCodeRuntime {
    /**
     * start reposts itself to this handler when called off the main looper, and handOff and resume
     * run their blocks through it.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Non-null only between a successful start and a successful handOff; a second start while it
     * is set does nothing.
     */
    private var host: Application? = null
    private var hostLoader: ClassLoader? = null
    private var markHealthy: Runnable? = null
    /**
     * Uptime in milliseconds when guard.healthy is due, or 0 when nothing is pending; exported at
     * index 4.
     */
    private var healthDeadline = 0L
    /**
     * Array given to the last resume, held until discovery runs start, and compared by identity to
     * drop stale callbacks.
     */
    @Volatile private var reconnectState: Array<Any?>? = null

    fun start(
        app: Application,
        loader: ClassLoader,
        guard: CrashGuard? = null,
        healthDelay: Long = 90_000L
    ) {
        if (Looper.myLooper() != main.looper) {
            // The posted retry runs through reportFailure, so errors are logged rather than thrown
            // out of the main loop.
            main.post { reportFailure { start(app, loader, guard, healthDelay) } }
            return
        }
        if (host != null) return
        val scope = SystemUiHookScope { HookEntry.log("SYSTEMUI_CODE_LIFECYCLE_ERROR ${it.javaClass.simpleName}: ${it.message}") }
        try {
            val previous = SystemUiHookScopes.bound()
            if (previous === scope) {
                SignedSystemUiHooks().install(app, loader)
            } else {
                SystemUiHookScopes.bind(scope) { SignedSystemUiHooks().install(app, loader) }
            }
            // trySwitch fails when the write lock is busy, and check then throws; the old scope is
            // closed only after the switch.
            check(SystemUiHookScopes.trySwitch(scope) { it?.close() })
        } catch (error: Throwable) {
            // Unhooks whatever the new scope had tracked before rethrowing.
            scope.close()
            throw error
        }
        host = app
        hostLoader = loader
        // AppUnlockMotion's logic follows module updates from here on (bundled until then); its
        // package receiver retires with this scope.
        SystemUiHookScopes.bind(scope) { UnlockLogicRuntime.start(app) }
        if (guard != null) {
            val healthy = Runnable {
                markHealthy = null
                healthDeadline = 0L
                guard.healthy()
            }
            markHealthy = healthy
            // Example: with a delay of 90000 at uptime 1000 the deadline is 91000; if resumed at
            // uptime 41000, start gets a delay of 50000.
            healthDeadline = SystemClock.uptimeMillis() + healthDelay
            main.postDelayed(healthy, healthDelay)
        }
        HookEntry.log("SYSTEMUI_CODE_READY version=368")
    }

    fun handOff(save: (Array<Any?>) -> Unit): Boolean = MainThreadReload.run(main) {
        val app = host
        val loader = hostLoader
        if (app != null && loader != null) {
            val transferred = SystemUiHookScopes.tryRetire {
                // Indexes 0 to 4 must match what resume reads.
                save(arrayOf(app, loader, SystemUiLiveObjects.exportState(), DexRuntimeCache.exportProofs(), healthDeadline))
            }
            // When the scope could not be retired, host, the deadline and the health callback stay
            // in place.
            if (transferred) {
                markHealthy?.let(main::removeCallbacks)
                markHealthy = null
                healthDeadline = 0L
                DexSymbols.cancelPendingPreparation()
                host = null
                hostLoader = null
            }
            return@run transferred
        }
        // Still waiting for discovery after a resume: hand the pending state on unchanged.
        val pending = reconnectState ?: return@run false
        // Discovery had not run yet, so the same array is passed on and this runtime stops
        // waiting.
        save(pending)
        DexSymbols.cancelPendingPreparation()
        reconnectState = null
        true
    }

    fun resume(state: Array<Any?>, finished: () -> Unit) {
        val app = requireNotNull(state.getOrNull(0) as? Application)
        // Resumes only inside SystemUI and only once HostStartupGate reports the app unlocked.
        check(app.packageName == "com.android.systemui" && HostStartupGate.unlocked(app))
        check(MainThreadReload.run(main) {
            check(host == null)
            reconnectState = state
            DexSymbols.whenDiscovered(app) {
                // A later resume or handOff replaced or cleared the pending state, so this
                // callback is stale.
                if (reconnectState !== state) return@whenDiscovered
                try {
                    // Restore the saved state before the hooks are installed.
                    SystemUiLiveObjects.importState(state.getOrNull(2))
                    DexRuntimeCache.importProofs(state.getOrNull(3))
                    // A deadline of 0 means health was already reported or no guard existed, so no
                    // guard is resumed.
                    val deadline = state.getOrNull(4) as? Long ?: 0L
                    val healthGuard = if (deadline > 0L)
                        net.renvezo.oneuihometweaks.CrashGuard.resume(app) else null
                    start(
                        app,
                        app.classLoader,
                        healthGuard,
                        (deadline - SystemClock.uptimeMillis()).coerceAtLeast(0L)
                    )
                    // Cleared only after start succeeds; on failure the state stays pending and
                    // handOff would forward it.
                    reconnectState = null
                    finished()
                    HookEntry.log(
                        "ONEUI_MODS_HOT_RELOAD package=net.renvezo.oneuihometweaks version=368 pid=${android.os.Process.myPid()}"
                    )
                } catch (error: Exception) {
                    reportFailure { throw error }
                } catch (error: LinkageError) {
                    reportFailure { throw error }
                }
            }
            true
        }) { "SystemUI main thread was unavailable for hook setup" }
    }

    /**
     * Logs Exception and LinkageError only; any other Error still propagates.
     */
    private inline fun reportFailure(action: () -> Unit) {
        try {
            action()
        } catch (error: Exception) {
            HookEntry.log(
                "SYSTEMUI_CODE_INSTALL_REJECTED ${error.javaClass.simpleName}: ${error.message}"
            )
        } catch (error: LinkageError) {
            HookEntry.log(
                "SYSTEMUI_CODE_INSTALL_REJECTED ${error.javaClass.simpleName}: ${error.message}"
            )
        }
    }
}
