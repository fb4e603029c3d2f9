/*
 * Trims the hardware renderer's caches after the launcher's home activity has stayed hidden for a
 * while. Lifecycle calls maintain a weak set of started activities and a weak reference to the
 * last resumed home. When the set empties, a trim is posted on the main handler after
 * HIDDEN_DELAY_MS, and any later start cancels it. The posted task rechecks all conditions before
 * calling HardwareRenderer.trimCaches with CACHE_TRIM_ALL through reflection.
 */
package net.renvezo.oneuihometweaks

import android.app.Activity
import android.os.Handler
import android.os.Trace
import android.view.View

import java.lang.ref.WeakReference
import java.util.Collections
import java.util.WeakHashMap

import net.renvezo.oneuihometweaks.compat.DexSymbols
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredField
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredMethod

internal class LauncherGraphicsTrim private constructor(
    private val main: Handler,
    private val transitionsIdle: () -> Boolean,
    private val trimResources: () -> Unit,
) {
    private var home: WeakReference<Activity> = WeakReference(null)
    private val started = Collections.newSetFromMap(WeakHashMap<Activity, Boolean>())
    private var enabled = false
    /**
     * Cleared after a reflective failure while trimming; nothing sets it back, so trimming stays
     * off for this instance.
     */
    private var available = true
    private val trim = Runnable {
        val activity = home.get() ?: return@Runnable
        val decorView = activity.window?.peekDecorView() ?: return@Runnable
        if (!enabled || !available) return@Runnable
        // The delay can leave state stale, so the trim also skips if an activity has started, the
        // home window is visible again or transitions are busy.
        if (!started.isEmpty() || decorView.windowVisibility == View.VISIBLE || !transitionsIdle()) return@Runnable
        val tracing = Trace.isEnabled()
        if (tracing) Trace.beginSection("OneUI Home hidden graphics trim")
        try {
            trimResources()
            HookEntry.log("LAUNCHER_HIDDEN_GRAPHICS_TRIM")
        } catch (failure: ReflectiveOperationException) {
            available = false
            HookEntry.log("LAUNCHER_GRAPHICS_TRIM_FAILED ${failure.javaClass.simpleName}")
        } finally {
            if (tracing) Trace.endSection()
        }
    }

    fun resumedHome(activity: Activity) {
        home = WeakReference(activity)
        started(activity)
    }

    fun started(activity: Activity) {
        // Only an activity's first start cancels a pending trim; home stopped at 0 s would trim at
        // 12 s, but another activity starting at 5 s removes the callback.
        if (started.add(activity)) main.removeCallbacks(trim)
    }

    fun stopped(activity: Activity) {
        if (!started.remove(activity)) return
        scheduleIfHidden()
    }

    fun setEnabled(value: Boolean) {
        if (enabled == value) return
        enabled = value
        if (value) scheduleIfHidden()
        else main.removeCallbacks(trim)
    }

    private fun scheduleIfHidden() {
        if (!enabled || !available || !started.isEmpty() || home.get() == null) return
        main.postDelayed(trim, HIDDEN_DELAY_MS)
    }

    fun destroyed(activity: Activity) {
        started.remove(activity)
        // Destroying another activity only drops it from the set; destroying the home also forgets
        // it and cancels any pending trim.
        if (home.get() !== activity) return
        home.clear()
        main.removeCallbacks(trim)
    }

    fun close() {
        main.removeCallbacks(trim)
        started.clear()
        home.clear()
    }

    companion object {
        const val KEY = "home_graphics_trim"
        private const val HIDDEN_DELAY_MS = 12_000L

        fun create(
            main: Handler,
            loader: ClassLoader?,
            transitionsIdle: () -> Boolean,
        ): LauncherGraphicsTrim? = try {
            // Any missing class, method or field makes create log and return null instead of an
            // instance that cannot trim.
            val renderer = DexSymbols.findClass("android.graphics.HardwareRenderer", loader = loader)
            val trim = renderer.compatibleDeclaredMethod("trimCaches", Integer.TYPE)
            val trimAll = renderer.compatibleDeclaredField("CACHE_TRIM_ALL").getInt(null)
            LauncherGraphicsTrim(main, transitionsIdle) { trim.invoke(null, trimAll) }
        } catch (failure: Exception) {
            HookEntry.log("LAUNCHER_GRAPHICS_TRIM_UNAVAILABLE ${failure.javaClass.simpleName}")
            null
        }
    }
}
