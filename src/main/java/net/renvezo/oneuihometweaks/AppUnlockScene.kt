/*
 * Reshapes the app-unlock animation by hooking a controller's transaction-apply method and
 * rewriting the positions and scales it is about to submit. begin checks the screen and the
 * opening surfaces, captures the controller's leashes, transaction and alpha animator into a
 * per-thread Flight, and adds that Flight as a listener on the AnimatorSet. Before each apply, the
 * hook calls Flight.update while an alpha change is pending. Each update turns the alpha
 * animator's play fraction into an UnlockAppFrame, falling back to other logic when a frame is out
 * of range. When the set ends or is canceled, finish puts the surfaces back at scale 1 and origin
 * in a separate transaction.
 */
package net.renvezo.oneuihometweaks

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.app.ActivityManager.RunningTaskInfo
import android.app.Application
import android.graphics.Point
import android.graphics.Rect
import android.hardware.display.DisplayManager
import android.view.Display
import android.view.Surface
import android.view.SurfaceControl
import android.view.WindowManager
import java.lang.reflect.Field
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredMethod

/**
 * Created only through the companion install, where every reflected field is resolved during
 * construction, so a missing member fails there rather than during a frame.
 */
internal class AppUnlockScene private constructor(
    controller: Class<*>,
    target: Class<*>,
    private val app: Application,
) {
    private val apply = controller.compatibleDeclaredMethod("applyTransaction")
    private val content = controller.field("surfacesBehind")
    private val wallpapers = controller.field("openingWallpapers")
    private val wallpaperLeash = controller.field("openingWallpaperLeash")
    private val stockTransaction = controller.field("curTransaction")
    private val keyguard = controller.field("keyguardSurface")
    private val alphaAnimator = controller.field("alphaAnimator")
    private val requestedAlpha = controller.field("reqLeashAlpha")
    private val currentAlpha = controller.field("curLeashAlpha")
    private val requestedKeyguardAlpha = controller.field("reqKeyguardAlpha")
    private val currentKeyguardAlpha = controller.field("curKeyguardAlpha")
    private val leash = target.field("leash")
    private val bounds = target.field("screenSpaceBounds")
    private val localBounds = target.field("localBounds")
    private val position = target.field("position")
    private val rotation = target.field("rotationChange")
    private val taskInfo = target.field("taskInfo")
    private val taskDisplay = RunningTaskInfo::class.java.field("displayId")
    /**
     * Holds at most one live Flight per thread, so the hook only sees a flight begun on its own
     * thread; begin replaces it and finish clears it.
     */
    private val frames = ThreadLocal<Flight?>()
    /**
     * Makes the arming summary log once per instance.
     */
    private var reported = false

    fun begin(owner: Any, set: AnimatorSet, generation: UnlockLogicRuntime.Generation = UnlockLogicRuntime.capture()) {
        val main = app.getSystemService(DisplayManager::class.java)
            ?.getDisplay(Display.DEFAULT_DISPLAY)
            ?: return
        val screen = app.createDisplayContext(main)
            .getSystemService(WindowManager::class.java)
            ?.maximumWindowMetrics
            ?.bounds
            ?: return
        // Only portrait, unrotated launches on the main display are handled.
        if (screen.isEmpty || screen.left != 0 || screen.top != 0 || screen.width() >= screen.height()) return
        // Only the first opening surface decides whether the scene runs; its task must be on the
        // default display with no rotation change.
        val surfaces = content.get(owner) as? Array<*> ?: return
        val mainSurface = surfaces.firstOrNull() ?: return
        val task = taskInfo.get(mainSurface) as? RunningTaskInfo ?: return
        if (taskDisplay.getInt(task) != Display.DEFAULT_DISPLAY || rotation.getInt(mainSurface) != Surface.ROTATION_0) return
        val transaction = stockTransaction.get(owner) as? SurfaceControl.Transaction ?: return
        val timing = alphaAnimator.get(owner) as? android.animation.ValueAnimator ?: return
        // The leash is null when the surface is not exactly fullscreen; the flight still runs and
        // placeAppSurface then skips it.
        val captured = mainSurface.fullscreenLeash(screen)
        // The wallpaper leash is kept only if it is the very object held in the controller's
        // wallpaper-leash field.
        val captured_wallpaper = (wallpapers.get(owner) as? Array<*>)
            ?.firstOrNull()
            ?.fullscreenLeash(screen)
            ?.takeIf { it === wallpaperLeash.get(owner) }
        // Any earlier flight on this thread is finished first, so it can restore its surfaces
        // before new ones are captured.
        frames.get()?.finish()
        val flight = Flight(owner, set, transaction, timing, screen, captured, captured_wallpaper, generation)
        frames.set(flight)
        set.addListener(flight)
        if (!reported) {
            reported = true
            HookEntry.log("APP_UNLOCK_SCENE arms=${surfaces.size} content=${captured != null} wallpaper=${captured_wallpaper != null}")
        }
    }

    /**
     * Returns the leash only when the target has no rotation change, both bounds equal the screen,
     * and the position is (0,0) or not a Point; an invalid leash yields null.
     */
    private fun Any.fullscreenLeash(screen: Rect): SurfaceControl? =
        takeIf {
            rotation.getInt(it) == Surface.ROTATION_0 &&
                bounds.get(it) == screen &&
                localBounds.get(it) == screen
        }?.takeUnless {
            (position.get(it) as? Point)?.let { point -> point.x != 0 || point.y != 0 } == true
        }?.let {
            (leash.get(it) as? SurfaceControl)?.takeIf(SurfaceControl::isValid)
        }

    private inner class Flight(
        val owner: Any,
        private val set: AnimatorSet,
        val transaction: SurfaceControl.Transaction,
        private val alpha: android.animation.ValueAnimator,
        private val screen: Rect,
        private val content: SurfaceControl?,
        private val wallpaper: SurfaceControl?,
        private val generation: UnlockLogicRuntime.Generation,
    ) : AnimatorListenerAdapter() {
        /**
         * The frame is reused on every update, and progress starts at -1 so the first update
         * always runs.
         */
        private val frame = UnlockAppFrame()
        private var progress = -1f
        private var touched = false
        private var outgoing: SurfaceControl? = null

        /**
         * The fraction is play time over duration, clamped to 0..1: 150 ms of 300 ms gives 0.5. A
         * repeated fraction returns early, so a frame is never rewritten with the same values.
         */
        fun update() {
            if (alpha.duration <= 0L) return
            val fraction = (alpha.currentPlayTime.toFloat() / alpha.duration).coerceIn(0f, 1f)
            if (progress == fraction) return
            val keyguard = this@AppUnlockScene.keyguard.get(owner) as? SurfaceControl
            // Tracks the first valid keyguard surface; if the controller switches to another one,
            // the old one is reset to (0,0) and dropped, and the new one is picked up on the next
            // update.
            outgoing = outgoing ?: keyguard?.takeIf(SurfaceControl::isValid)
            outgoing?.takeIf { it !== keyguard && it.isValid }?.also {
                transaction.setPosition(it, 0f, 0f)
                outgoing = null
            }
            // An out-of-range frame from the preferred logic is rejected and the fallback is used instead.
            val pick = generation.preferred
            val valid = try {
                pick.appFrame(fraction, frame)
                check(frame.valid())
                true
            } catch (throwable: RuntimeException) {
                // A failure in the fallback is rethrown because nothing is left to fall back to.
                if (pick === generation.fallback) throw throwable
                UnlockLogicRuntime.reject(generation, throwable)
                false
            } catch (throwable: LinkageError) {
                if (pick === generation.fallback) throw throwable
                UnlockLogicRuntime.reject(generation, throwable)
                false
            }
            if (!valid) {
                // After a rejection the fallback stays preferred for this generation, so later
                // frames skip the failing logic.
                generation.preferred = generation.fallback
                generation.fallback.appFrame(fraction, frame)
                check(frame.valid())
            }
            if (keyguard === outgoing && keyguard != null && keyguard.isValid) {
                // The keyguard rises by lift times the screen height: with a 2400 px screen and
                // lift 0.5 it sits at y = -1200, and at fraction 1 it returns to 0.
                transaction.setPosition(keyguard, 0f, if (fraction == 1f) 0f else -screen.height() * frame.lift)
            }
            // At fraction 1, zoom and drop become 0, so the last frame leaves the surfaces at
            // scale 1 and the origin.
            content.placeAppSurface(transaction, screen, frame.zoom.takeUnless { fraction == 1f } ?: 0f, frame.drop.takeUnless { fraction == 1f } ?: 0f)
            wallpaper.placeAppSurface(transaction, screen, frame.wallpaperZoom.takeUnless { fraction == 1f } ?: 0f, 0f)
            progress = fraction
            // Records whether surfaces were left mid-animation; finish restores only in that case.
            touched = fraction < 1f
        }

        private fun UnlockAppFrame.valid() = lift in 0f..1f &&
            drop in -0.25f..0.25f &&
            zoom in 0f..0.4f &&
            wallpaperZoom in 0f..0.4f

        override fun onAnimationCancel(animation: Animator) = finish()

        override fun onAnimationEnd(animation: Animator) = finish()

        fun finish() {
            // Only the thread's current flight restores, so a cancel followed by an end, or a
            // replaced flight, does nothing.
            if (frames.get() !== this) return
            frames.remove()
            set.removeListener(this)
            // No reset is needed when the last frame was final or the controller has moved to
            // another transaction.
            if (!touched || stockTransaction.get(owner) !== transaction) return
            try {
                // The reset goes through its own transaction, applied at once and then closed,
                // instead of the controller's transaction.
                SurfaceControl.Transaction().use { reset ->
                    outgoing?.takeIf(SurfaceControl::isValid)?.let { reset.setPosition(it, 0f, 0f) }
                    content.placeAppSurface(reset, screen, 0f, 0f)
                    wallpaper.placeAppSurface(reset, screen, 0f, 0f)
                    reset.apply()
                }
            } catch (throwable: RuntimeException) {
                HookEntry.log("APP_UNLOCK_SCENE_RESTORE ${throwable.javaClass.simpleName}")
            }
        }
    }

    /**
     * Scales by 1 + radial from the top-left corner, then shifts so the growth is centred: width
     * 1080, height 2400, radial 0.2, drop 0 gives scale 1.2, x = -108, y = -240.
     */
    private fun SurfaceControl?.placeAppSurface(
        transaction: SurfaceControl.Transaction,
        screen: Rect,
        radialDuplication: Float,
        heightDuplication: Float,
    ) {
        takeIf { it?.isValid == true }?.let {
            val scale = 1f + radialDuplication
            transaction.setScale(it, scale, scale)
            transaction.setPosition(
                it,
                -radialDuplication * screen.width() / 2f,
                screen.height() * (heightDuplication - radialDuplication / 2f),
            )
        }
    }

    private fun install() {
        // Type checks run before hooking, so a changed signature fails inside the companion
        // install instead of during the animation.
        check(apply.returnType == Void.TYPE)
        check(alphaAnimator.type == android.animation.ValueAnimator::class.java)
        check(stockTransaction.type == SurfaceControl.Transaction::class.java)
        check(leash.type == SurfaceControl::class.java && keyguard.type == SurfaceControl::class.java)
        ModernHook.hookMethod(apply, object : ModernHook.Callback() {
            // Updates only when this call's receiver is the flight's owner, the owner still holds
            // the captured transaction, and an alpha change is pending.
            override fun beforeHookedMethod(param: ModernHook.Param) {
                val live = frames.get() ?: return
                if (
                    live.owner === param.thisObject &&
                    stockTransaction.get(live.owner) === live.transaction &&
                    willApply(live.owner)
                ) {
                    live.update()
                }
            }
        })
    }

    /**
     * True when either requested alpha is non-negative and differs from its current value; a
     * negative request is ignored.
     */
    private fun willApply(owner: Any): Boolean {
        val target = requestedAlpha.getFloat(owner)
        val keyguardTarget = requestedKeyguardAlpha.getFloat(owner)
        return target >= 0f && target != currentAlpha.getFloat(owner) ||
            keyguardTarget >= 0f && keyguardTarget != currentKeyguardAlpha.getFloat(owner)
    }

    companion object {
        /**
         * Any Exception or LinkageError, from a missing class or field or a failed check, is
         * logged by its simple name and gives null.
         */
        fun install(controller: Class<*>, loader: ClassLoader, app: Application): AppUnlockScene? = try {
            AppUnlockScene(
                controller,
                ModernHook.findClass("com.android.wm.shell.shared.compat.AnimatedSurface", loader),
                app,
            ).also(AppUnlockScene::install)
        } catch (e: Exception) {
            HookEntry.log("APP_UNLOCK_SCENE_UNAVAILABLE ${e.javaClass.simpleName}")
            null
        } catch (e: LinkageError) {
            HookEntry.log("APP_UNLOCK_SCENE_UNAVAILABLE ${e.javaClass.simpleName}")
            null
        }

        /**
         * Searches the class and then each superclass, and uses the first declaration found after
         * making it accessible; when no class declares it, throws NoSuchFieldException with the
         * name.
         */
        private fun Class<*>.field(name: String): Field = generateSequence(this) { it.superclass }
            .firstNotNullOfOrNull {
                try {
                    it.getDeclaredField(name)
                } catch (missing: NoSuchFieldException) {
                    null
                }
            }?.also { it.isAccessible = true } ?: throw NoSuchFieldException(name)
    }
}
