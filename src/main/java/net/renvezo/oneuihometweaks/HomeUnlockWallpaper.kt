/*
 * Drives a launcher wallpaper animator through reflection so that a close animation plays on
 * unlock, with its zoom taken from unlock logic. The companion install resolves and checks the
 * animator members, then hooks every animator constructor to remember the latest instance weakly
 * and hooks startWallpaperAnimation. play requests closeStart on that instance and records a
 * Flight. The start hook rewrites the start scale, duration and interpolator from the time already
 * elapsed. finish runs on timeout, on detach or from stop, and cancels the request only if the
 * animator still holds it. Hooks must be installed before play can find an animator.
 */
package net.renvezo.oneuihometweaks

import android.animation.ValueAnimator
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.animation.Interpolator
import java.lang.ref.WeakReference
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.lang.reflect.Proxy
import net.renvezo.oneuihometweaks.UnlockLogicRuntime.Generation
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredMethod

internal class HomeUnlockWallpaper private constructor(
    private val animatorClass: Class<*>,
    private val callbackType: Class<*>,
) {
    /**
     * closeStart returns the pending-start object that later serves as this request's token, and
     * cancel is resolved on that returned type.
     */
    private val close: Method = animatorClass.compatibleDeclaredMethod(
        "closeStart",
        Rect::class.java,
        Boolean::class.javaPrimitiveType,
        Boolean::class.javaPrimitiveType,
        Boolean::class.javaPrimitiveType,
        callbackType,
        Boolean::class.javaPrimitiveType,
    )
    private val start: Method = animatorClass.compatibleDeclaredMethod("startWallpaperAnimation", Boolean::class.javaPrimitiveType)
    private val end: Method = animatorClass.compatibleDeclaredMethod("end")
    private val open = animatorClass.getDeclaredField("isOpen").apply { isAccessible = true }
    private val pending = animatorClass.getDeclaredField("currentRequest").apply { isAccessible = true }
    private val runner = animatorClass.getDeclaredField("runner").apply { isAccessible = true }
    private val running = animatorClass.getDeclaredField("runningAnim").apply { isAccessible = true }
    private val finalScale = animatorClass.floatField("finalValue")
    private val initialScale = animatorClass.floatField("startValue")
    private val maxScale = animatorClass.floatField("maxScale")
    private val duration = animatorClass.getDeclaredField("finalDuration").apply { isAccessible = true }
    private val interpolator = animatorClass.getDeclaredField("finalInterpolator").apply { isAccessible = true }
    private val cancel = close.returnType.compatibleDeclaredMethod("cancel")

    // Verify the reflected members match the expected animator layout before using them.
    init {
        // Any mismatch throws IllegalStateException, which the companion install turns into a null
        // result.
        check(close.returnType.name == animatorClass.name + "\$PendingStart")
        check(listOf(start, end, cancel).all { it.returnType == Void.TYPE })
        check(listOf(close, start, end, cancel).none { Modifier.isStatic(it.modifiers) })
        check(open.type == Boolean::class.javaPrimitiveType)
        check(pending.type.name == animatorClass.name + "\$StartRequest")
        check(runner.type.name == "android.view.IRemoteAnimationRunner")
        check(running.type == ValueAnimator::class.java)
        check(duration.type == Long::class.javaPrimitiveType && interpolator.type == Interpolator::class.java)
        check(
            listOf(open, pending, runner, running, finalScale, initialScale, maxScale, duration, interpolator)
                .none { Modifier.isStatic(it.modifiers) }
        )
    }

    // Callback stand-in whose invoke() returns the target's Unit instance.
    private val noOp = Proxy.newProxyInstance(callbackType.classLoader, arrayOf(callbackType)) { _, method, _ ->
        if (method.name == "invoke") unit else null
    }
    /**
     * unit is declared after noOp, but the proxy reads it only when invoked, so it is set by then.
     */
    private val unit = Class.forName("kotlin.Unit", false, callbackType.classLoader).getField("INSTANCE").get(null)
    private val main = Handler(Looper.getMainLooper())

    /**
     * Written by the constructor hook and read by play; the weak reference lets a discarded
     * animator be collected.
     */
    @Volatile private var available: WeakReference<Any>? = null
    /**
     * Holds at most one in-progress request, and identity comparisons against it decide which hook
     * calls and cleanups apply.
     */
    private var flight: Flight? = null
    private var reported = false
    /**
     * Once set, play returns at once for the life of this object.
     */
    private var failed = false

    fun play(root: View, generation: Generation = UnlockLogicRuntime.capture()) {
        if (failed) {
            return
        }
        try {
            val animator = available?.get() ?: return
            // Skips when the view is not laid out yet, or when the animator already has a running
            // animation or a remote runner.
            if (root.width <= 0 || root.height <= 0 || running.get(animator) != null || runner.get(animator) != null) {
                return
            }
            if (flight != null) {
                return
            }
            val bounds = Rect()
            if (!root.rootView.getGlobalVisibleRect(bounds) || bounds.isEmpty) {
                return
            }
            // startedAt is the base for the elapsed time the start hook subtracts from the
            // duration.
            val next = Flight(animator, root, SystemClock.uptimeMillis(), generation)
            flight = next
            try {
                root.addOnAttachStateChangeListener(next)
                // startWallpaperAnimation may run inside this call before token is assigned, which
                // is why requesting is still true here.
                next.token = close.invoke(animator, bounds, true, false, true, noOp, true)
                // Forces cleanup if neither detach nor stop comes first, for example 400 ms plus
                // 350 ms gives 750 ms.
                main.postDelayed(next, next.duration + CLEANUP_MARGIN_MS)
            } finally {
                // From here on, hooks accept a call only when the animator's current request is
                // this token.
                next.requesting = false
            }
        } catch (error: Exception) {
            // stop runs before failed is set, so the flight recorded above is still cleaned up.
            stop()
            failed = true
            HookEntry.log("HOME_UNLOCK_WALLPAPER_UNAVAILABLE ${error.javaClass.simpleName}")
        }
    }

    fun stop() {
        flight?.let(::finish)
    }

    /**
     * Both the timeout runnable and the detach listener call this, and the identity check makes a
     * second call do nothing.
     */
    private fun finish(request: Flight) {
        if (flight !== request) {
            return
        }
        flight = null
        main.removeCallbacks(request)
        request.root.removeOnAttachStateChangeListener(request)
        val pendingToken = request.token ?: return
        try {
            // Cancels only if no newer request replaced ours and the animator is not open;
            // otherwise the animator is left alone.
            if (pending.get(request.animator) === pendingToken && !open.getBoolean(request.animator)) {
                cancel.invoke(pendingToken)
                val current = request.animation
                // Ends the running animation only if it is the one this flight captured.
                if (current != null && running.get(request.animator) === current) {
                    end.invoke(request.animator)
                }
            }
        } catch (error: Exception) {
            HookEntry.log("HOME_UNLOCK_WALLPAPER_CLEANUP ${error.javaClass.simpleName}")
        }
    }

    private fun install() {
        check(callbackType.isInterface && close.returnType.isInterface)
        check(cancel.returnType == Void.TYPE && start.returnType == Void.TYPE && end.returnType == Void.TYPE)
        check(close.returnType.isAssignableFrom(pending.type))
        check(duration.type == Long::class.javaPrimitiveType && interpolator.type == Interpolator::class.java)
        check(running.type == ValueAnimator::class.java && open.type == Boolean::class.javaPrimitiveType)
        // Installation fails unless deoptimizing the start method reports success.
        check(ModernHook.deoptimize(start))

        val constructors = ModernHook.hookAllConstructors(animatorClass, object : ModernHook.Callback() {
            override fun afterHookedMethod(param: ModernHook.Param) {
                if (!param.hasThrowable()) {
                    // Only constructors that completed without throwing replace the recorded
                    // animator.
                    available = WeakReference(param.thisObject)
                }
            }
        })
        try {
            ModernHook.hookMethod(start, object : ModernHook.Callback() {
                override fun beforeHookedMethod(param: ModernHook.Param) {
                    val request = flight ?: return
                    val animator = param.thisObject
                    // Ignores calls with a false argument, calls on another animator, calls for a
                    // stale request, calls with a final value other than 1, or calls made while an
                    // animation already runs.
                    if (param.args[0] != true || animator !== request.animator ||
                        !request.requesting && pending.get(animator) !== request.token ||
                        finalScale.getFloat(animator) != 1f ||
                        running.get(animator) != null
                    ) {
                        return
                    }

                    // Clamped to the flight duration, for example 150 ms after start with a 400 ms
                    // duration gives 150.
                    val elapsed = (SystemClock.uptimeMillis() - request.startedAt).coerceIn(0L, request.duration)
                    val generation = request.generation
                    val logic = generation.preferred
                    fun scaleFor(logic: UnlockLogicV1): Float {
                        val zoom = logic.wallpaperZoom()
                        check(zoom in 0f..0.3f)
                        // With zoom 0.2 and a progress of 0.25, the scale is 0.2 times 0.75 plus
                        // 1, which is 1.15, then it falls toward 1 as progress nears 1.
                        return zoom * (1f - validFraction(logic.wallpaperProgress(elapsed.toFloat() / request.duration))) + 1f
                    }

                    val scale = try {
                        scaleFor(logic)
                    } catch (error: RuntimeException) {
                        // On a failure of the preferred logic, it is rejected and replaced by the
                        // fallback; a failure of the fallback itself propagates.
                        if (logic === generation.fallback) throw error
                        UnlockLogicRuntime.reject(generation, error)
                        generation.preferred = generation.fallback
                        scaleFor(generation.fallback)
                    } catch (error: LinkageError) {
                        if (logic === generation.fallback) throw error
                        UnlockLogicRuntime.reject(generation, error)
                        generation.preferred = generation.fallback
                        scaleFor(generation.fallback)
                    }
                    // The start and max scales both get the mid-flight scale, so the animation
                    // resumes from where the unlock has reached.
                    initialScale.setFloat(animator, scale)
                    maxScale.setFloat(animator, scale)
                    // Only the remaining time is used, for example 400 minus 150 gives 250 ms, and
                    // never less than 1 ms.
                    duration.setLong(animator, (request.duration - elapsed).coerceAtLeast(1L))
                    interpolator.set(animator, Interpolator { input ->
                        val activeLogic = generation.preferred
                        try {
                            return@Interpolator validFraction(activeLogic.wallpaperProgress(input))
                        } catch (error: RuntimeException) {
                            if (activeLogic === generation.fallback) throw error
                            UnlockLogicRuntime.reject(generation, error)
                        } catch (error: LinkageError) {
                            if (activeLogic === generation.fallback) throw error
                            UnlockLogicRuntime.reject(generation, error)
                        }
                        generation.preferred = generation.fallback
                        validFraction(generation.fallback.wallpaperProgress(input))
                    })
                    // The after hook checks this flag to confirm the before hook rewrote this
                    // start.
                    request.started = true
                    // Logs only the first started flight for the life of this object.
                    if (!reported) {
                        reported = true
                        HookEntry.log("HOME_UNLOCK_WALLPAPER_STARTED elapsed=${elapsed}ms")
                    }
                }

                override fun afterHookedMethod(param: ModernHook.Param) {
                    val request = flight ?: return
                    if (param.hasThrowable() || param.args[0] != true || !request.started ||
                        param.thisObject !== request.animator ||
                        (!request.requesting && pending.get(request.animator) !== request.token)
                    ) {
                        return
                    }
                    // Captured so finish can end this exact animator and nothing started later.
                    request.animation = running.get(request.animator) as? ValueAnimator
                }
            })
        } catch (error: Throwable) {
            // If the method hook fails, the constructor hooks are removed before the error
            // propagates.
            constructors.forEach { it.unhook() }
            throw error
        }
    }

    /**
     * Acts as both the timeout runnable and the detach listener, and each path ends the flight
     * through finish.
     */
    private inner class Flight(
        val animator: Any,
        val root: View,
        val startedAt: Long,
        val generation: Generation,
    ) : Runnable, View.OnAttachStateChangeListener {
        /**
         * Taken from the generation with argument 1 and the range 80L..700L.
         */
        val duration: Long = generation.duration(1, 80L..700L)
        var token: Any? = null
        var animation: ValueAnimator? = null
        var started = false
        /**
         * True only while closeStart is being invoked in play.
         */
        var requesting = true

        override fun run() {
            finish(this)
        }

        override fun onViewAttachedToWindow(view: View) = Unit

        override fun onViewDetachedFromWindow(view: View) {
            finish(this)
        }
    }

    companion object {
        private const val CLEANUP_MARGIN_MS = 350L

        /**
         * Returns null and logs the error class when resolution, a check or hooking fails with an
         * Exception or a LinkageError.
         */
        fun install(loader: ClassLoader): HomeUnlockWallpaper? {
            return try {
                HomeUnlockWallpaper(
                    ModernHook.findClass("com.honeyspace.transition.anim.WallpaperAnimator", loader),
                    ModernHook.findClass("kotlin.jvm.functions.Function0", loader),
                ).also(HomeUnlockWallpaper::install)
            } catch (error: Exception) {
                HookEntry.log("HOME_UNLOCK_WALLPAPER_UNAVAILABLE ${error.javaClass.simpleName}")
                null
            } catch (error: LinkageError) {
                HookEntry.log("HOME_UNLOCK_WALLPAPER_UNAVAILABLE ${error.javaClass.simpleName}")
                null
            }
        }

        /**
         * Resolves a declared primitive float field, makes it accessible, and throws
         * IllegalStateException on any other type.
         */
        private fun Class<*>.floatField(name: String): Field {
            val field = getDeclaredField(name)
            check(field.type == Float::class.javaPrimitiveType)
            field.isAccessible = true
            return field
        }
    }
}
