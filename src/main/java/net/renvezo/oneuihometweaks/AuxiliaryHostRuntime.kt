/*
 * Starts hook setup inside the preview host process on its main thread, hands the live hook state
 * off for a hot reload, and rebuilds from that saved state. start installs PreviewHooks under a
 * new SystemUiHookScope, makes that scope active, reconnects any earlier hook state and, given a
 * CrashGuard, schedules its health callback. handOff saves host, loader, hook state, dex proofs
 * and health deadline through the retiring scope, then clears every field. resume reads that array
 * back by slot and calls start with whatever health delay is left.
 */
package net.renvezo.oneuihometweaks

import android.app.Application
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import net.renvezo.oneuihometweaks.compat.DexRuntimeCache
import net.renvezo.oneuihometweaks.compat.DexSymbols

internal object AuxiliaryHostRuntime {
    const val PREVIEW = "com.samsung.android.app.dressroom"
    /**
     * All deferred work goes through this handler: start re-posts itself here and the health
     * callback is posted here, so handOff can drop both with one removeCallbacksAndMessages call.
     */
    private val main = Handler(android.os.Looper.getMainLooper())
    private var host: Application? = null
    private var loader: ClassLoader? = null
    private var currentState: (() -> Array<out Any?>)? = null
    /**
     * Uptime in millis when the health callback fires, or 0 when none is pending; a start at
     * uptime 10_000 with the default delay stores 100_000.
     */
    private var healthDeadline = 0L
    private var readyToRetire: (() -> Boolean)? = null
    /**
     * Holds the incoming array while resume runs, so a handOff with no live hooks can forward it
     * unchanged.
     */
    private var reconnectState: Array<Any?>? = null

    fun start(
        app: Application,
        classLoader: ClassLoader,
        guard: CrashGuard?,
        remainingHealthDelay: Long = 90_000L,
        previousState: Array<Any?> = emptyArray()
    ) {
        // Off the main thread the call is re-posted, and a failure there is only logged because no
        // caller is left to receive it.
        if (Looper.myLooper() != main.looper) {
            main.post {
                runCatching {
                    start(app, classLoader, guard, remainingHealthDelay, previousState)
                }.onFailure { HookEntry.log("ANIMATION_EDITOR_START $it") }
            }
            return
        }
        // A second start is ignored while a host is recorded; handOff clears it.
        if (host != null) return
        val hookScope = SystemUiHookScope { message -> HookEntry.log("AUXILIARY_HOST_SCOPE $message") }
        try {
            check(app.packageName == PREVIEW)
            check(Build.VERSION.SDK_INT >= 36) { "Wallpaper preview requires Android 16" }
            val editor = PreviewHooks()
            hookScope.onRetire(editor::close)
            // The release helper is only installed when the process name equals the package name.
            if (app.packageName == Application.getProcessName()) {
                val release = PreviewHostRelease(app)
                hookScope.onRetire(release::close)
                release.install()
            }
            // The new scope is bound only for the install call, so hooks registered there attach
            // to it, and the earlier binding is restored afterwards, or removed if there was none.
            val previousScope = SystemUiHookScopes.binding.get()
            if (previousScope === hookScope) {
                editor.install(app, classLoader)
            } else {
                SystemUiHookScopes.binding.set(hookScope)
                try {
                    editor.install(app, classLoader)
                } finally {
                    if (previousScope == null) SystemUiHookScopes.binding.remove() else SystemUiHookScopes.binding.set(previousScope)
                }
            }
            // Activating the scope closes the one it replaces; a false result aborts the setup.
            check(SystemUiHookScopes.trySwitch(hookScope) { it?.close() })
            if (previousState.isNotEmpty()) editor.reconnect(previousState)
            currentState = editor::currentState
            readyToRetire = editor::readyForHotReload
        } catch (throwable: Throwable) {
            // If retiring doesn't succeed, the new scope is closed directly so the editor and
            // release closers still run before the error is rethrown.
            if (!SystemUiHookScopes.tryRetire { }) hookScope.close()
            throw throwable
        }
        host = app
        loader = classLoader
        guard?.let {
            healthDeadline = SystemClock.uptimeMillis() + remainingHealthDelay
            main.postDelayed({
                healthDeadline = 0L
                it.healthy()
            }, remainingHealthDelay)
        }
    }

    fun handOff(save: (Array<Any?>) -> Unit): Boolean = MainThreadReload.run(main) {
        val state = currentState
        if (state == null) {
            // With no live hooks, only a pending reconnect state can be handed on; otherwise the
            // handoff is refused.
            reconnectState?.let(save) ?: return@run false
        } else {
            val ready = readyToRetire
            if (ready == null || !ready()) return@run false
            // Saved layout: host, loader, hook state, dex proofs, health deadline.
            if (!SystemUiHookScopes.tryRetire {
                    save(arrayOf<Any?>(host, loader, state(), DexRuntimeCache.exportProofs(), healthDeadline))
                }) return@run false
        }
        DexSymbols.detachObserver()
        main.removeCallbacksAndMessages(null)
        healthDeadline = 0L
        host = null
        loader = null
        currentState = null
        readyToRetire = null
        reconnectState = null
        true
    }

    fun resume(state: Array<Any?>, discardPrevious: () -> Unit) {
        val app = requireNotNull(state.getOrNull(0) as? Application)
        val classLoader = requireNotNull(state.getOrNull(1) as? ClassLoader)
        check(app.packageName == PREVIEW && HostStartupGate.unlocked(app))
        check(MainThreadReload.run(main) {
            reconnectState = state
            DexRuntimeCache.importProofs(state.getOrNull(3))
            check(DexSymbols.canInstallNow(app))
            // Example: a saved deadline of 100_000 with uptime at 40_000 gives a 60_000 ms delay;
            // a deadline already past becomes 0, and a stored 0 means no guard.
            val deadline = state.getOrNull(4) as? Long ?: 0L
            val guard = if (deadline > 0L) CrashGuard.resume(app) else null
            start(app, classLoader, guard, (deadline - SystemClock.uptimeMillis()).coerceAtLeast(0L), (state.getOrNull(2) as? Array<Any?>) ?: emptyArray())
            // The old instance is discarded only after start has returned without throwing.
            discardPrevious()
            reconnectState = null
            HookEntry.log("ONEUI_MODS_HOT_RELOAD package=net.renvezo.oneuihometweaks version=368 pid=${Process.myPid()}")
            true
        }) { "Host main thread was unavailable for hook setup" }
    }
}
