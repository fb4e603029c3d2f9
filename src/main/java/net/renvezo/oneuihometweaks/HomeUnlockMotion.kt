/*
 * Retimes the launcher's unlock animation and runs a reveal on it. install checks the device,
 * binds the controller and listener classes and hooks two methods. A before-hook on the
 * controller's play method stretches calls that use the 200 ms duration and records a Pending
 * entry for the root view. An after-hook on the listener's onAnimationStart takes that entry and
 * starts a HomeUnlockReveal. The enabled flag, the pending map and the single active reveal are
 * shared between both hooks, and configure and idleForHotReload read them.
 */
package net.renvezo.oneuihometweaks

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.os.Build
import android.os.Looper
import android.os.SystemClock
import android.view.View
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.util.WeakHashMap
import net.renvezo.oneuihometweaks.compat.DexRuntimeCache

internal class HomeUnlockMotion {
    companion object {
        const val KEY = "home_unlock_motion"
        const val DEFAULT_ENABLED = true
        /**
         * Only play calls that pass exactly this duration are retimed; all others run unchanged.
         */
        private const val SAMSUNG_DURATION = 200L

        fun discover(apk: String): Map<String, String?> =
            DexRuntimeCache.query(apk, "home-unlock-motion-v2", HomeUnlockDiscovery::resolve)

        fun usesLauncherOnly(): Boolean = Build.VERSION.SDK_INT < 37

        /**
         * Requires an SDK level below 38 and a manufacturer string equal to "samsung", ignoring
         * case.
         */
        fun supportsDevice(): Boolean =
            Build.VERSION.SDK_INT < 38 && Build.MANUFACTURER.equals("samsung", ignoreCase = true)
    }

    @Volatile
    private var enabled = false
    /**
     * Keyed weakly by root view. The play hook fills it and the start hook removes entries.
     */
    private val pending = WeakHashMap<View, Pending>()
    /**
     * Holds at most one reveal. Starting a new reveal finishes the previous one first.
     */
    private var active: HomeUnlockReveal? = null
    /**
     * Makes sure the STARTED line is logged only once per instance.
     */
    private var reported = false
    private var wallpaper: HomeUnlockWallpaper? = null
    private var stockWallpaper: Android16UnlockWallpaper? = null

    /**
     * Expired entries are purged first, so a play call with no matching start cannot block
     * idleness. A missing stock wallpaper counts as idle.
     */
    internal fun idleForHotReload(): Boolean {
        val now = SystemClock.uptimeMillis()
        pending.values.removeAll { it.expires <= now }
        return active == null && pending.isEmpty() && stockWallpaper?.idle() != false
    }

    /**
     * Logs only when the value changes. Disabling drops pending entries, ends the current reveal
     * and stops the wallpaper, while enabling only lets the hooks act again.
     */
    fun configure(value: Boolean) {
        if (enabled != value) HookEntry.log("HOME_UNLOCK_MOTION_CONFIG enabled=$value")
        enabled = value
        if (!value) {
            pending.clear()
            active?.finish()
            wallpaper?.stop()
        }
    }

    /**
     * Returns false, after logging the error's class name, on unsupported devices or when binding
     * or hooking throws. SDK 36 adds the stock wallpaper helper, which reads the live flag, and
     * SDK 37 adds HomeUnlockWallpaper.
     */
    fun install(loader: ClassLoader, apk: String, proof: Map<String, String?>? = null): Boolean {
        if (!supportsDevice()) return false
        return try {
            installHooks(loader, apk, proof)
            when (Build.VERSION.SDK_INT) {
                36 -> stockWallpaper = Android16UnlockWallpaper.install(loader) { enabled }
                37 -> wallpaper = HomeUnlockWallpaper.install(loader)
            }
            HookEntry.log("HOME_UNLOCK_MOTION_READY")
            true
        } catch (t: Exception) {
            HookEntry.log("HOME_UNLOCK_MOTION_UNAVAILABLE " + t.javaClass.simpleName)
            false
        } catch (t: LinkageError) {
            HookEntry.log("HOME_UNLOCK_MOTION_UNAVAILABLE " + t.javaClass.simpleName)
            false
        }
    }

    private fun installHooks(loader: ClassLoader, apk: String, proof: Map<String, String?>?) {
        // Names from the known launcher build; rediscovered from the APK when they fail to bind.
        val stock = mapOf(
            "controller" to "v5.t",
            "listener" to "v5.q",
            "start" to "e",
            "root" to "c",
        )
        // Proof names are used when given, and a failed proof bind is not retried. Otherwise the
        // stock names are tried, then names discovered from the APK.
        val bindings = proof?.let { bind(loader, it) }
            ?: runCatching { bind(loader, stock) }
                .getOrElse { bind(loader, discover(apk)) }
        val play = bindings.play
        // The start hook goes in first, and is removed again if the play hook fails, so hooks are
        // never left half installed.
        val start = ModernHook.hookMethod(bindings.start, StartHook(this, bindings.root, play))
        try {
            if (play != null) ModernHook.hookMethod(play, object : ModernHook.Callback() {
                override fun beforeHookedMethod(param: ModernHook.Param) {
                    if (!enabled || Looper.myLooper() != Looper.getMainLooper()) return
                    // args[1] is a boxed Long, so it must equal 200L exactly.
                    if (param.args[1] != SAMSUNG_DURATION) return
                    val source = param.args[2] as Long
                    if (source < 0) return
                    val root = param.args[0] as? View ?: return
                    if (!eligible(root) || !ValueAnimator.areAnimatorsEnabled()) return
                    val generation = UnlockLogicRuntime.capture()
                    // The captured generation picks the duration, with 100..850 ms passed as its
                    // range.
                    val duration = generation.duration(0, 100L..850L)
                    // Entries not picked up by the start hook expire after 4 seconds.
                    pending[root] = Pending(generation, duration, SystemClock.uptimeMillis() + 4000)
                    // Replacing the argument makes the stock method animate for the new duration.
                    param.args[1] = duration
                }
            })
        } catch (t: Throwable) {
            start.unhook()
            throw t
        }
    }

    /**
     * Each check throws IllegalStateException on mismatch, which makes installHooks fall back to
     * the next name set. The classes must come from this loader, the controller must extend the
     * unlock-controller Stub, the listener must be an AnimatorListenerAdapter, and root must be a
     * non-static View field.
     */
    private fun bind(loader: ClassLoader, names: Map<String, String?>): Bindings {
        val controller = Class.forName(names.value("controller"), false, loader)
        val listener = Class.forName(names.value("listener"), false, loader)
        check(controller.classLoader === loader && listener.classLoader === loader)
        check(controller.superclass?.name ==
            "com.android.systemui.shared.system.smartspace.ILauncherUnlockAnimationController\$Stub")
        check(AnimatorListenerAdapter::class.java.isAssignableFrom(listener))
        val root = listener.getDeclaredField(names.value("root")).apply { isAccessible = true }
        check(root.type == View::class.java && !Modifier.isStatic(root.modifiers))
        // The key must exist but may be null. In that case there is no play method, and only
        // onAnimationStart is hooked.
        check(names.containsKey("start"))
        val play = names["start"]?.let {
            controller.getDeclaredMethod(
                it,
                View::class.java,
                Long::class.javaPrimitiveType,
                Long::class.javaPrimitiveType,
            )
        }
        val start = listener.getDeclaredMethod(
            "onAnimationStart",
            Animator::class.java,
            Boolean::class.javaPrimitiveType,
        )
        listOfNotNull(play, start).forEach { method ->
            check(method.returnType == Void.TYPE && !Modifier.isStatic(method.modifiers))
        }
        return Bindings(play, start, root)
    }

    /**
     * Throws IllegalStateException when the name is absent or null.
     */
    private fun Map<String, String?>.value(name: String): String = checkNotNull(this[name])

    /**
     * Only views that are attached and shown on display 0 qualify.
     */
    internal fun eligible(root: View): Boolean =
        root.isAttachedToWindow && root.display?.displayId == 0

    private data class Bindings(val play: Method?, val start: Method, val root: Field)

    internal data class Pending(
        val generation: UnlockLogicRuntime.Generation,
        val duration: Long,
        val expires: Long,
    )

    /**
     * Runs after the stock listener's onAnimationStart: the root read from the listener takes its
     * unexpired pending entry and a reveal is started on the animator. Without a play method there
     * is no retimed entry, and the reveal follows the animator's own duration.
     */
    private class StartHook(
        private val motion: HomeUnlockMotion,
        private val root: Field,
        private val play: Method?,
    ) : ModernHook.Callback() {
        /**
         * An entry recorded at 1000 ms expires at 5000 ms. A start at 5000 does not use it, and
         * falls back to a fresh entry only when there is no play method.
         */
        override fun afterHookedMethod(param: ModernHook.Param) {
            if (!motion.enabled || Looper.myLooper() != Looper.getMainLooper()) return
            try {
                val view = root.get(param.thisObject) as? View ?: return
                val animator = param.args[0] as? ValueAnimator ?: return
                val now = SystemClock.uptimeMillis()
                val entry = motion.pending.remove(view)?.takeIf { it.expires > now }
                    ?: if (play == null && motion.eligible(view)) {
                        Pending(UnlockLogicRuntime.capture(), animator.duration, now)
                    } else return
                motion.active?.finish()
                val reveal = HomeUnlockReveal(view, animator, entry.generation) {
                    // The identity check stops a late callback from an older reveal from clearing
                    // a newer one.
                    if (motion.active === it) motion.active = null
                }
                motion.active = reveal
                reveal.start()
                if (!motion.reported) {
                    motion.reported = true
                    HookEntry.log("HOME_UNLOCK_MOTION_STARTED ${reveal.description}")
                }
            } catch (t: Exception) {
                HookEntry.log("HOME_UNLOCK_MOTION_START_FAILED ${t.javaClass.simpleName}")
            }
        }
    }
}
