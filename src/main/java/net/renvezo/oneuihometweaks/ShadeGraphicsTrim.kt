/*
 * On the SDK 37 build that the version check accepts, this intercepts UI_HIDDEN trimMemory
 * requests made on the main thread while ShadeControllerImpl.makeExpandedInvisible runs for the
 * default display, and replaces each one with a replay one second later. The collapse hook puts
 * the running controller in controllerInCollapse, and the trimMemory hook reads it to tell
 * collapse-driven trims from other trims. Only one replay is pending at a time: a newer request
 * cancels the older one, and retiring the hook generation cancels it as well. The replay trims
 * only if the panel is still collapsed and the keyguard is not showing.
 */
package net.renvezo.oneuihometweaks

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.Trace
import android.view.Display
import net.renvezo.oneuihometweaks.compat.DexSymbols
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredField
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredMethod

/**
 * Postpones the UI-hidden trim requested while the shade collapses and runs it only
 * once the panel has stayed closed for one second.
 */
object ShadeGraphicsTrim {
    private const val CLOSED_IDLE_MS = 1_000L
    private const val RELATED_VISIBILITY_NOTICE_MS = 200L
    private const val UI_HIDDEN = 20

    fun install(loader: ClassLoader) {
        // Any other SDK or build leaves SystemUI untouched, and install failures are only logged.
        if (Build.VERSION.SDK_INT != 37 ||
            !HookCompatibility.matchesClockBuild(37, Build.DISPLAY)
        ) {
            return
        }
        try {
            installHooks(loader)
            HookEntry.log("SHADE_TRIM_DEBOUNCE_READY")
        } catch (error: Exception) {
            HookEntry.log("SHADE_TRIM_DEBOUNCE_UNAVAILABLE ${error.javaClass.simpleName}")
        }
    }

    private fun installHooks(loader: ClassLoader) {
        val controller = DexSymbols.findClass("com.android.systemui.shade.ShadeControllerImpl", loader)
        val collapse = compatibleDeclaredMethod(controller, "makeExpandedInvisible")
        val displayId = compatibleDeclaredMethod(controller, "getDisplayId$2")
        val expandedVisible = compatibleDeclaredField(controller, "mExpandedVisible")
        val keyguardController = compatibleDeclaredField(controller, "mKeyguardStateController")
        val showing = compatibleDeclaredField(
            DexSymbols.findClass(
                "com.android.systemui.statusbar.policy.KeyguardStateControllerImpl",
                loader
            ),
            "mShowing"
        )
        val trimMemory =
            compatibleDeclaredMethod(DexSymbols.findClass("android.view.WindowManagerGlobal", loader), "trimMemory", Int::class.java)
        val mainLooper = Looper.getMainLooper()
        val mainHandler = Handler(mainLooper)
        // Class whose handleTrimMemory frame marks the OS visibility notice; none is resolved.
        val visibilityNoticeClass: Class<*>? = null
        // This is non-null only while a main-thread makeExpandedInvisible call is running; null
        // means no collapse is in progress.
        var controllerInCollapse: Any? = null
        var pendingTrim: Runnable? = null
        var pendingTrimStartedAt = 0L
        ModernHook.onGenerationRetired {
            pendingTrim?.let(mainHandler::removeCallbacks)
            pendingTrim = null
        }
        ModernHook.deoptimize(collapse)
        val trimHook = ModernHook.aroundMethod(trimMemory) { chain ->
            if (Looper.myLooper() != mainLooper || chain.args[0] != UI_HIDDEN) {
                return@aroundMethod chain.proceed()
            }

            val call = controllerInCollapse
            if (call == null) {
                if (visibilityNoticeClass != null && pendingTrim != null &&
                    SystemClock.uptimeMillis() - pendingTrimStartedAt <=
                    RELATED_VISIBILITY_NOTICE_MS) {
                    // Swallow the OS notice that follows a trim already postponed.
                    val cause = Thread.currentThread().stackTrace.any { element ->
                        element.className == visibilityNoticeClass.name &&
                            element.methodName == "handleTrimMemory"
                    }
                    if (cause) {
                        counter("OneUI shade trim coalesced with OS visibility notice")
                        return@aroundMethod null
                    }
                }
                return@aroundMethod chain.proceed()
            }

            // The receiver is kept so the replay can call trimMemory on the same object again;
            // without a receiver there is nothing to replay, so the trim runs now.
            val componentSystemUi = chain.thisObject ?: return@aroundMethod chain.proceed()
            // If the display-id lookup fails, it counts as not the default display, so the trim
            // runs at once instead of being postponed.
            val isStatusBarWindow = runCatching {
                displayId.invoke(call) == Display.DEFAULT_DISPLAY
            }.getOrDefault(false)
            if (!isStatusBarWindow) {
                return@aroundMethod chain.proceed()
            }

            // Example: a collapse at t=0 posts this replay for t=1000; a second collapse at t=400
            // cancels it and posts one for t=1400. If the shade reopened or the keyguard showed in
            // the meantime, the replay drops the trim.
            val replacement = Runnable {
                // This is cleared first, so a replay that returns early or fails is no longer
                // counted as pending.
                pendingTrim = null
                try {
                    if (expandedVisible.getBoolean(call) || showing.getBoolean(keyguardController.get(call))) {
                        return@Runnable
                    }
                    val traced = Trace.isEnabled()
                    if (traced) Trace.beginSection("OneUI shade trim after collapse idle")
                    try {
                        trimMemory.invoke(componentSystemUi, UI_HIDDEN)
                    } finally {
                        if (traced) Trace.endSection()
                    }
                } catch (error: ReflectiveOperationException) {
                    HookEntry.log("SHADE_TRIM_DEBOUNCE_FAILED ${error.javaClass.simpleName}")
                }
            }
            // postDelayed returns false when the looper is exiting; the trim then runs at once so
            // it is not lost.
            if (!mainHandler.postDelayed(replacement, CLOSED_IDLE_MS)) {
                return@aroundMethod chain.proceed()
            }

            // The older replay is cancelled only after the new one is posted, so at most one stays
            // queued.
            pendingTrim?.let(mainHandler::removeCallbacks)
            pendingTrim = replacement
            pendingTrimStartedAt = SystemClock.uptimeMillis()
            counter("OneUI shade trim postponed")
            // Returning null skips the original trimMemory call; the delayed replay takes its
            // place.
            null
        }

        // If the collapse hook cannot be installed, the trim hook is removed so that no
        // half-installed pair stays active, and the error goes up to install to be logged.
        try {
            ModernHook.aroundMethod(collapse) { chain ->
                val componentSystemUi = chain.thisObject
                if (Looper.myLooper() != mainLooper || componentSystemUi == null) {
                    return@aroundMethod chain.proceed()
                }

                // Saving and restoring the previous value keeps nested collapses correct, and the
                // finally block restores it even when the collapse throws.
                val previous = controllerInCollapse
                controllerInCollapse = componentSystemUi
                try {
                    chain.proceed()
                } finally {
                    controllerInCollapse = previous
                }
            }
        } catch (error: Exception) {
            trimHook.unhook()
            throw error
        }
    }

    /**
     * This emits an empty trace section as a named marker, but only when tracing is enabled.
     */
    private fun counter(name: String) {
        if (!Trace.isEnabled()) {
            return
        }
        Trace.beginSection(name)
        Trace.endSection()
    }
}
