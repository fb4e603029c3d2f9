/*
 * Replaces the keyguard's instant hide during a canned unlock to the launcher with a
 * frame-by-frame upward slide of the keyguard surface. The play hook records the controller in
 * `starting` only while the canned call runs. The firstHide hook uses that record to start a
 * Departure. The handoff hook holds back the launcher reveal by marking that Departure ready. The
 * Departure drives Choreographer frames until its deadline, then resets the surface, hides or
 * restores it, and replays the held reveal if the transition is still the same one.
 */
package net.renvezo.oneuihometweaks

import android.animation.ValueAnimator
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Choreographer
import android.view.SurfaceControl
import android.view.WindowManager
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredMethod

// Slides the keyguard surface away during a canned unlock to the launcher, holding the framework's launcher reveal until it is done.
internal class LauncherLockscreenExit private constructor(
    controller: Class<*>,
    surfaceController: Class<*>,
    stateController: Class<*>,
    private val enabled: () -> Boolean,
) {
    private val play = controller.compatibleDeclaredMethod("playCannedUnlockAnimation")
    /**
     * Static accessor taking the controller and a Boolean; finish invokes it with a null receiver
     * to replay a held reveal.
     */
    private val handoff = controller.compatibleDeclaredMethod(
        "access\$playUnlockAnimationForLauncher", controller, Boolean::class.javaPrimitiveType,
    ).apply { isAccessible = true }
    /**
     * Matched by its exact (alpha, transaction, boolean) signature; this is the call the departure
     * intercepts.
     */
    private val firstHide = surfaceController.compatibleDeclaredMethod(
        "setKeyguardSurfaceAppearAmount",
        Float::class.javaPrimitiveType,
        SurfaceControl.Transaction::class.java,
        Boolean::class.javaPrimitiveType,
    )
    /**
     * Only passed to deoptimize in install; it is never hooked or invoked here.
     */
    private val defaultHide = surfaceController.compatibleDeclaredMethod(
        "setKeyguardSurfaceAppearAmount\$default",
        surfaceController,
        Float::class.javaPrimitiveType,
        SurfaceControl.Transaction::class.java,
        Integer::class.javaPrimitiveType,
    )
    private val restore = surfaceController.compatibleDeclaredMethod(
        "restoreKeyguardSurfaceByTransaction",
    ).apply { isAccessible = true }
    private val getSurface = controller.compatibleDeclaredMethod("getKeyguardSurface")
        .apply { isAccessible = true }
    private val lockStar = controller.compatibleDeclaredMethod("isUnlockStarEnabled")
        .apply { isAccessible = true }
    /**
     * Holds the keyguard state object that accepted and stillLocked read their three flags from.
     */
    private val state = controller.getDeclaredField("keyguardStateController").apply { isAccessible = true }
    private val goingAway = stateController.getDeclaredField("mKeyguardGoingAway").apply { isAccessible = true }
    private val dismissed = stateController.getDeclaredField("mCanDismissLockScreen").apply { isAccessible = true }
    private val showing = stateController.getDeclaredField("mShowing").apply { isAccessible = true }
    private val launcher = controller.getDeclaredField("isLauncherActivity").apply { isAccessible = true }
    private val bouncer = controller.getDeclaredField("isPrimaryBouncerShowing").apply { isAccessible = true }
    private val canned = controller.getDeclaredField("playingCannedUnlockAnimation").apply { isAccessible = true }
    private val targets = controller.getDeclaredField("surfacesBehind").apply { isAccessible = true }
    private val windows = controller.getDeclaredField("windowManager").apply { isAccessible = true }
    private val main = Handler(Looper.getMainLooper())
    /**
     * At most one departure runs; startDeparture sets it, finish clears it first, and callbacks
     * compare themselves with it so stale ones do nothing.
     */
    private var active: Departure? = null
    /**
     * Controller currently inside playCannedUnlockAnimation; the previous value is saved and put
     * back so nested calls unwind correctly.
     */
    private var starting: Any? = null
    /**
     * Limits the start log to the first departure of this instance.
     */
    private var reported = false

    private fun install() {
        // A failing check throws IllegalStateException, which the companion install catches and
        // logs as unavailable before anything is hooked.
        check(play.returnType == Void.TYPE && handoff.returnType == Void.TYPE)
        check(firstHide.returnType == Void.TYPE && restore.returnType == Void.TYPE)
        check(getSurface.returnType == SurfaceControl::class.java &&
            windows.type == WindowManager::class.java)
        check(goingAway.type == Boolean::class.javaPrimitiveType &&
            dismissed.type == goingAway.type &&
            state.type.isAssignableFrom(goingAway.declaringClass))
        check(ModernHook.deoptimize(play) && ModernHook.deoptimize(defaultHide))
        // If the generation retires mid-departure, the departure ends and replays its held reveal
        // so the launcher is not left hidden.
        ModernHook.onGenerationRetired {
            active?.finish(deliverHandoff = true)
        }
        // Hooks are collected so that if a later one fails, earlier ones are unhooked in reverse
        // order and the error is rethrown.
        val installed = mutableListOf<ModernHook.Handle>()
        try {
        // Holds the framework's launcher reveal back while the departure is still running.
        installed += ModernHook.aroundMethod(handoff) { chain ->
            val take = active
            // Passes through off the main looper, with no departure, or for a different
            // controller.
            if (Looper.myLooper() !== Looper.getMainLooper() ||
                take == null || take.owner !== chain.args[0]
            ) return@aroundMethod chain.proceed()
            // A true flag, a stale departure or a passed deadline ends the departure without
            // replay, because the original reveal runs right now instead.
            if (chain.args[1] == true || !take.current() ||
                SystemClock.uptimeMillis() >= take.deadline
            ) {
                take.finish(deliverHandoff = false)
                return@aroundMethod chain.proceed()
            }
            // The reveal is swallowed; ready tells finish to replay it later with false.
            take.ready = true
            null
        }
        installed += ModernHook.aroundMethod(play) { chain ->
            if (Looper.myLooper() !== Looper.getMainLooper() || !enabled() ||
                !ValueAnimator.areAnimatorsEnabled()
            ) return@aroundMethod chain.proceed()
            // A new canned unlock ends the old departure; superseded makes it non-completing, so
            // finish restores rather than hides.
            active?.finish(deliverHandoff = false, superseded = true)
            val outer = starting
            starting = chain.thisObject
            try {
                chain.proceed()
            } finally {
                starting = outer
            }
        }
        installed += ModernHook.aroundMethod(firstHide) { chain ->
            val owner = starting
            val host = chain.thisObject
            // Only the exact hide call (HIDDEN_ALPHA, null transaction, false) to the launcher
            // with no primary bouncer, an accepted state and lockStar not true is taken over.
            if (owner == null || host == null ||
                Looper.myLooper() !== Looper.getMainLooper() ||
                chain.args[0] != HIDDEN_ALPHA ||
                chain.args[1] != null ||
                chain.args[2] != false ||
                !launcher.getBoolean(owner) || bouncer.getBoolean(owner) ||
                !accepted(owner) || lockStar.invoke(owner) == true
            ) return@aroundMethod chain.proceed()
            // If no departure could start, the original hide runs unchanged.
            if (startDeparture(owner, host)) null else chain.proceed()
        }
        } catch (t: Throwable) {
            installed.asReversed().forEach(ModernHook.Handle::unhook)
            throw t
        }
    }

    /**
     * True only while going away and either no longer showing or dismissible; goingAway=true,
     * showing=true, canDismiss=false gives false.
     */
    private fun accepted(owner: Any): Boolean {
        val keyguard = state.get(owner) ?: return false
        return goingAway.getBoolean(keyguard) &&
            (!showing.getBoolean(keyguard) || dismissed.getBoolean(keyguard))
    }

    /**
     * True when showing and not dismissible; a null state object counts as not locked.
     */
    private fun stillLocked(owner: Any): Boolean {
        val keyguard = state.get(owner) ?: return false
        return showing.getBoolean(keyguard) && !dismissed.getBoolean(keyguard)
    }

    private fun startDeparture(owner: Any, host: Any): Boolean {
        if (active != null) return false
        val targetSet = targets.get(owner) ?: return false
        val surface = getSurface.invoke(owner) as? SurfaceControl ?: return false
        if (!surface.isValid) return false
        val windowManager = windows.get(owner) as WindowManager
        val bounds = windowManager.maximumWindowMetrics.bounds
        // Requires non-empty bounds at the origin and a portrait shape; 1080x2340 passes,
        // 2340x1080 returns false and keeps the original hide.
        if (bounds.isEmpty || bounds.left != 0 || bounds.top != 0 || bounds.width() >= bounds.height()) return false
        val start = SystemClock.uptimeMillis()
        val generation = UnlockLogicRuntime.capture()
        // The generation's duration is multiplied by the animator duration scale and clamped to
        // 100..240 ms; 200 at scale 1.5 gives 300, clamped to 240.
        val duration = (generation.duration(2, 60L..280L) *
            ValueAnimator.getDurationScale()).toLong().coerceIn(100, 240)
        active = Departure(
            owner, host, targetSet, surface, bounds.height(),
            start, duration, generation,
        ).also(Departure::start)
        if (!reported) {
            reported = true
            HookEntry.log("LAUNCHER_LOCKSCREEN_EXIT_STARTED duration=${duration}ms")
        }
        return true
    }

    private inner class Departure(
        val owner: Any,
        private val host: Any,
        private val targetSet: Any,
        private val surface: SurfaceControl,
        private val height: Int,
        private val start: Long,
        private val duration: Long,
        private val generation: UnlockLogicRuntime.Generation,
    ) : Choreographer.FrameCallback, Runnable {
        /**
         * Set by the handoff hook when it holds back the reveal.
         */
        var ready = false
        /**
         * Uptime milliseconds, the same base that postAtTime and the handoff hook's check use.
         */
        val deadline = start + duration
        private val compositor = SurfaceControl.Transaction()
        private val frame = UnlockLockscreenFrame()
        private val choreographer = Choreographer.getInstance()

        fun start() {
            choreographer.postFrameCallback(this)
            // The deadline runnable ends the departure even if frames stop arriving.
            main.postAtTime(this, deadline)
        }

        /**
         * The surfacesBehind object must be the same instance captured at start, and the canned
         * launcher unlock must still be running.
         */
        private fun ownsTransition(): Boolean =
            targets.get(owner) === targetSet &&
                canned.getBoolean(owner) &&
                launcher.getBoolean(owner)

        fun current(): Boolean =
            ownsTransition() && surface.isValid &&
                getSurface.invoke(owner) === surface && accepted(owner)

        override fun doFrame(frameTimeNanos: Long) {
            // A frame queued before finish is ignored.
            if (active !== this) return
            try {
                if (!enabled() || !current()) {
                    finish(deliverHandoff = true)
                    return
                }
                // Elapsed milliseconds over duration; a frame 90 ms after start with a 180 ms
                // duration gives 0.5, and earlier frame times clamp to 0.
                val fraction = ((frameTimeNanos / 1_000_000 - start).toFloat() / duration)
                    .coerceIn(0f, 1f)
                val logic = generation.preferred
                // The validation calls sit inside the try, so any RuntimeException or LinkageError
                // they raise counts as a logic failure.
                val failure = try {
                    logic.lockscreenFrame(fraction, frame)
                    frame.slide.validFraction()
                    frame.alpha.validFraction()
                    null
                } catch (e: RuntimeException) {
                    e
                } catch (e: LinkageError) {
                    e
                }
                if (failure != null) {
                    // A failing preferred logic is rejected and replaced by the fallback.
                    if (logic === generation.fallback) throw failure
                    UnlockLogicRuntime.reject(generation, failure)
                    generation.preferred = generation.fallback
                    generation.fallback.lockscreenFrame(fraction, frame)
                    frame.slide.validFraction()
                    frame.alpha.validFraction()
                }
                // Slide moves the surface up by that fraction of screen height; slide 0.5 on
                // height 2340 gives y = -1170.
                compositor.setPosition(surface, 0f, -height * frame.slide)
                // Alpha never goes below HIDDEN_ALPHA.
                compositor.setAlpha(surface, frame.alpha.coerceAtLeast(HIDDEN_ALPHA))
                compositor.apply()
                // Reposting each frame continues the loop until finish removes the callback.
                choreographer.postFrameCallback(this)
            } catch (e: Exception) {
                HookEntry.log("LAUNCHER_LOCKSCREEN_EXIT_INTERRUPTED ${e.javaClass.simpleName}")
                finish(deliverHandoff = true)
            }
        }

        override fun run() = finish(deliverHandoff = true)

        fun finish(deliverHandoff: Boolean, superseded: Boolean = false) {
            // Runs once per departure; later calls from frames, the deadline or hooks return here.
            if (active !== this) return
            active = null
            choreographer.removeFrameCallback(this)
            main.removeCallbacks(this)
            // Completing only when not superseded and the unlock is still this departure's
            // accepted launcher transition.
            val completing = !superseded && ownsTransition() && accepted(owner)
            try {
                if (surface.isValid) {
                    compositor.setPosition(surface, 0f, 0f)
                    // The hidden alpha is applied only if the controller still owns this exact
                    // surface, matching the hide call that was intercepted.
                    if (completing && getSurface.invoke(owner) === surface) {
                        compositor.setAlpha(surface, HIDDEN_ALPHA)
                    }
                    compositor.apply()
                    // On a non-completing end with the keyguard still locked, the host restores
                    // the surface so the lockscreen is not left offset or faded.
                    if (!completing && stillLocked(owner) &&
                        getSurface.invoke(owner) === surface
                    ) restore.invoke(host)
                }
            } catch (e: Exception) {
                HookEntry.log("LAUNCHER_LOCKSCREEN_EXIT_RESTORE ${e.javaClass.simpleName}")
            } finally {
                // Closed in finally because finish runs once, and the transaction is not used
                // afterwards.
                compositor.close()
            }
            // Replays the reveal only when asked to, when one was held, and when completing;
            // active is already null, so the handoff hook passes this call through.
            if (deliverHandoff && ready && completing) {
                try {
                    handoff.invoke(null, owner, false)
                } catch (e: Exception) {
                    HookEntry.log("LAUNCHER_LOCKSCREEN_EXIT_HANDOFF ${e.javaClass.simpleName}")
                }
            }
        }
    }

    companion object {
        /**
         * Catching both Exception and LinkageError turns missing classes or members into a logged
         * unavailable state.
         */
        fun install(controller: Class<*>, loader: ClassLoader, enabled: () -> Boolean) {
            try {
                LauncherLockscreenExit(
                    controller,
                    ModernHook.findClass(
                        "com.android.systemui.keyguard.KeyguardSurfaceControllerImpl",
                        loader,
                    ),
                    ModernHook.findClass(
                        "com.android.systemui.statusbar.policy.KeyguardStateControllerImpl",
                        loader,
                    ),
                    enabled,
                ).install()
                HookEntry.log("LAUNCHER_LOCKSCREEN_EXIT_READY")
            } catch (e: Exception) {
                HookEntry.log("LAUNCHER_LOCKSCREEN_EXIT_UNAVAILABLE ${e.javaClass.simpleName}")
            } catch (e: LinkageError) {
                HookEntry.log("LAUNCHER_LOCKSCREEN_EXIT_UNAVAILABLE ${e.javaClass.simpleName}")
            }
        }

        private const val HIDDEN_ALPHA = 0.001f
    }
}
