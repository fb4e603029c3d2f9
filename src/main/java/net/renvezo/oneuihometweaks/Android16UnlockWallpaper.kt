/*
 * Hooks the launcher wallpaper animator's start method through ModernHook. When the wallpaper is
 * appearing, tune briefly overwrites the start value, duration and interpolator fields, runs the
 * stock method, then puts the stock values back. An AtomicInteger counts tunings in flight,
 * including animators still running with the tuned interpolator, and idle() reads that count. Zoom
 * and progress come from an UnlockLogicRuntime generation, whose preferred logic is swapped for
 * its fallback on the first failure. Construction checks every reflected member, so a mismatched
 * class throws instead of being hooked.
 */
package net.renvezo.oneuihometweaks

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.view.animation.Interpolator
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.util.concurrent.atomic.AtomicInteger

/**
 * Retunes the launcher's stock wallpaper animation when the wallpaper appears, using the
 * unlock logic's zoom, duration and progress curve, and restores the stock values afterwards.
 */
internal class Android16UnlockWallpaper private constructor(type: Class<*>) {

    /**
     * The init block requires this to be a non-static void method taking one boolean.
     */
    private val start: Method = type.getDeclaredMethod(
        "startWallpaperAnimation",
        Boolean::class.javaPrimitiveType,
    )
    private val opened = field(type, "isOpen", Boolean::class.javaPrimitiveType!!)
    private val ended = field(type, "ended", Boolean::class.javaPrimitiveType!!)
    private val running = field(type, "runningAnim", ValueAnimator::class.java)
    /**
     * Fields passed writable=true are written during tuning, so field() also rejects them if they
     * are final.
     */
    private val from = field(type, "startValue", Float::class.javaPrimitiveType!!, true)
    private val to = field(type, "finalValue", Float::class.javaPrimitiveType!!)
    private val duration = field(type, "finalDuration", Long::class.javaPrimitiveType!!, true)
    private val interpolator = field(type, "finalInterpolator", Interpolator::class.java, true)
    /**
     * Raised before the stock call. Lowered in tune's finally block, or later by a listener once
     * the tuned animator ends.
     */
    private val active = AtomicInteger()

    init {
        check(start.returnType == Void.TYPE && !Modifier.isStatic(start.modifiers))
    }

    /**
     * True only when no tuned call is running and no tuned animator is still animating.
     */
    fun idle(): Boolean = active.get() == 0

    private fun install(enabled: () -> Boolean) {
        // A failed deoptimize throws here, which the companion install catches and turns into
        // null.
        check(ModernHook.deoptimize(start))
        ModernHook.aroundMethod(start) { chain ->
            val wallpaper = chain.thisObject
            // Only an argument that is exactly true counts as appearing. A false or missing
            // argument, a disabled setting, or system-disabled animators all run the stock method
            // untouched.
            val appears = chain.args.firstOrNull() == true
            if (wallpaper == null || !appears || !enabled() || !ValueAnimator.areAnimatorsEnabled()) {
                chain.proceed()
            } else {
                tune(wallpaper) { chain.proceed() }
            }
        }
    }

    private fun tune(wallpaper: Any, call: () -> Any?): Any? {
        // Tuning applies only to a closed, not-ended wallpaper with no running animator whose
        // target value is exactly 1f; anything else runs stock.
        if (
            opened.getBoolean(wallpaper) ||
            ended.getBoolean(wallpaper) ||
            running.get(wallpaper) != null ||
            to.getFloat(wallpaper) != 1f
        ) {
            return call()
        }
        val stockDuration = duration.getLong(wallpaper)
        if (stockDuration <= 0L) return call()

        val stockFrom = from.getFloat(wallpaper)
        val stockInterpolator = interpolator.get(wallpaper)
        val generation = UnlockLogicRuntime.capture()
        // A failing preferred logic is rejected and replaced by the fallback.
        val zoomLogic = generation.preferred
        // If the fallback itself throws, the error leaves the hook uncaught, because there is
        // nothing further to fall back to.
        val measuredZoom = try {
            zoomLogic.wallpaperZoom()
        } catch (error: RuntimeException) {
            if (zoomLogic === generation.fallback) throw error
            UnlockLogicRuntime.reject(generation, error)
            generation.preferred = generation.fallback
            generation.fallback.wallpaperZoom()
        } catch (error: LinkageError) {
            if (zoomLogic === generation.fallback) throw error
            UnlockLogicRuntime.reject(generation, error)
            generation.preferred = generation.fallback
            generation.fallback.wallpaperZoom()
        }
        // A zoom outside 0 to 0.3 runs stock. For example, 0.12 passes and becomes a start value
        // of 1.12, which animates down to finalValue 1.
        if (measuredZoom !in 0f..0.3f) return call()

        val accelerated = measuredZoom + 1f
        // The tuned duration is requested from the generation with index 1 and bounds 80L..700L.
        val accelerator = generation.duration(1, 80L..700L)
        // Runs per frame and rereads preferred each time, so a rejection during the animation
        // moves the later frames onto the fallback.
        val tuned = Interpolator { input ->
            val progressLogic = generation.preferred
            try {
                validFraction(progressLogic.wallpaperProgress(input))
            } catch (error: RuntimeException) {
                if (progressLogic === generation.fallback) throw error
                UnlockLogicRuntime.reject(generation, error)
                generation.preferred = generation.fallback
                validFraction(generation.fallback.wallpaperProgress(input))
            } catch (error: LinkageError) {
                if (progressLogic === generation.fallback) throw error
                UnlockLogicRuntime.reject(generation, error)
                generation.preferred = generation.fallback
                validFraction(generation.fallback.wallpaperProgress(input))
            }
        }
        // Counted before any field is written, so idle() is already false while the stock method
        // runs.
        active.incrementAndGet()
        try {
            from.setFloat(wallpaper, accelerated)
            duration.setLong(wallpaper, accelerator)
            interpolator.set(wallpaper, tuned)
            return call()
        } finally {
            var listener: Animator.AnimatorListener? = null
            try {
                // Each value is restored only if the interpolator is still the tuned one and the
                // value still equals what tune wrote. This keeps any changes the stock method
                // made.
                val stillTuned = interpolator.get(wallpaper) === tuned
                if (stillTuned && from.getFloat(wallpaper) == accelerated) from.setFloat(wallpaper, stockFrom)
                if (stillTuned && duration.getLong(wallpaper) == accelerator) duration.setLong(wallpaper, stockDuration)
                if (stillTuned) interpolator.set(wallpaper, stockInterpolator)

                // If the stock method started an animator using the tuned interpolator, the count
                // stays raised until that animator ends. The listener then removes itself.
                val animator = running.get(wallpaper) as? ValueAnimator
                if (animator != null && animator.isStarted && animator.interpolator === tuned) {
                    val tracker = object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(ended: Animator) {
                            ended.removeListener(this)
                            active.decrementAndGet()
                        }
                    }
                    animator.addListener(tracker)
                    listener = tracker
                }
            } finally {
                // The inner finally lowers the count even if restoring throws, unless a listener
                // has taken over that job.
                if (listener == null) active.decrementAndGet()
            }
        }
    }

    /**
     * Looks up a declared field and requires the exact type and a non-static field, plus non-final
     * if writable. It then makes the field accessible; any mismatch throws.
     */
    private fun field(type: Class<*>, name: String, expected: Class<*>, writable: Boolean = false): Field =
        type.getDeclaredField(name).apply {
            check(
                this.type == expected &&
                    !Modifier.isStatic(modifiers) &&
                    (!writable || !Modifier.isFinal(modifiers)),
            )
            isAccessible = true
        }

    companion object {
        fun install(loader: ClassLoader, enabled: () -> Boolean): Android16UnlockWallpaper? =
            runCatching {
                val type = Class.forName("com.honeyspace.transition.anim.WallpaperAnimator", false, loader)
                // The class must be defined by this loader itself and not merely be visible
                // through a parent.
                check(type.classLoader === loader)
                Android16UnlockWallpaper(type).also { it.install(enabled) }
            }.onFailure {
                // On any failure it logs the exception class name and returns null, leaving the
                // stock animation unhooked.
                HookEntry.log("HOME_UNLOCK_STOCK_WALLPAPER_UNAVAILABLE ${it.javaClass.simpleName}")
            }.getOrNull()
    }
}
