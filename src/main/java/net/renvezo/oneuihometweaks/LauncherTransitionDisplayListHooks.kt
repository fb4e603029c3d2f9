/*
 * Redirects one View.invalidate() per scheduled surface apply to the object that
 * View.getViewRootImpl returns. Three around-hooks share local state. The apply hook counts
 * nesting depth. The scheduleApply hook arms targetRoot with its holder's view only while that
 * depth is positive. The invalidate hook consumes the armed view on its first matching call. A
 * reflection failure at call time sets failed, after which every hook passes straight through.
 */
package net.renvezo.oneuihometweaks

import android.app.Application
import android.os.Build
import android.os.Looper
import android.os.Trace
import android.view.View
import net.renvezo.oneuihometweaks.compat.DexSymbols
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredField
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredMethod

/**
 * While PlayerImpl.apply() runs on the main thread, the View chosen by the nested scheduleApply()
 * call has its invalidate() redirected to its ViewRootImpl's invalidate(); all other invalidate()
 * callers keep their normal behavior. Reflection failures abort before any hook is installed, and
 * hooks already installed are removed if a later one fails.
 */
object LauncherTransitionDisplayListHooks {
    /**
     * Gates on SDK 37, then the clock-build check, then the launcher's version code. Any Exception
     * from these lookups or from install(loader) is logged, and the launcher keeps running without
     * the hooks.
     */
    fun install(app: Application, loader: ClassLoader) {
        val sdk = Build.VERSION.SDK_INT
        if (sdk != 37 || !HookCompatibility.matchesClockBuild(sdk, Build.DISPLAY)) return
        try {
            val version =
                app.packageManager.getPackageInfo(app.packageName, 0).longVersionCode
            if (!HookCompatibility.matchesLauncherVersion(sdk, version)) return
            install(loader)
        } catch (t: Exception) {
            HookEntry.log("LAUNCHER_TRANSITION_DISPLAY_LIST_UNAVAILABLE ${t.javaClass.simpleName}: ${t.message}")
        }
    }

    private fun install(loader: ClassLoader) {
        val playerApply = DexSymbols.findClass(
            "com.honeyspace.transition.anim.floating.PlayerImpl",
            loader,
        ).compatibleDeclaredMethod("apply", Float::class.javaPrimitiveType)
        val surfaceApplier = DexSymbols.findClass(
            "com.honeyspace.transition.utils.SurfaceTransactionApplier",
            loader,
        )
        val scheduleApply = surfaceApplier.compatibleDeclaredMethod(
            "scheduleApply",
            DexSymbols.findClass("com.honeyspace.transition.utils.SurfaceTransaction", loader),
        )
        val targetViewRootImpl = surfaceApplier.compatibleDeclaredField("targetViewRootImpl")
        targetViewRootImpl.isAccessible = true
        val holderClass = targetViewRootImpl.type
        val holderView = holderClass.compatibleDeclaredMethod("getView").apply { isAccessible = true }
        val getViewRootImpl =
            View::class.java.compatibleDeclaredMethod("getViewRootImpl").apply { isAccessible = true }
        val rootDisplayList = getViewRootImpl.returnType
        val rootInvalidate = rootDisplayList.compatibleDeclaredMethod("invalidate").apply {
            isAccessible = true
        }
        val viewInvalidate = View::class.java.compatibleDeclaredMethod("invalidate")
        // check throws IllegalStateException when deoptimize reports false, which aborts before
        // any hook is installed; the outer install logs it as unavailable.
        check(ModernHook.deoptimize(scheduleApply)) { "scheduleApply may inline View.invalidate()" }
        val mainThread = Looper.getMainLooper()
        // Captured by all three hooks and changed only on the main thread; failed is never reset
        // once set.
        var applyDepth = 0
        var targetRoot: View? = null
        var failed = false
        val handles = mutableListOf<ModernHook.Handle>()
        try {
            handles += ModernHook.aroundMethod(viewInvalidate) { chain ->
                val root = targetRoot
                if (root != null && chain.thisObject === root &&
                    Looper.myLooper() === mainThread && !failed
                ) {
                    // Disarming before the redirect means only the first invalidate() on the
                    // target within one scheduleApply call is redirected. A null getViewRootImpl
                    // result falls back to the normal invalidate.
                    targetRoot = null
                    val displayList = getViewRootImpl.invoke(root) ?: return@aroundMethod chain.proceed()
                    val traced = Trace.isEnabled()
                    if (traced) Trace.beginSection("OneUI floating reuse root display list")
                    try {
                        rootInvalidate.invoke(displayList)
                    } catch (e: ReflectiveOperationException) {
                        failed = true
                        HookEntry.log("LAUNCHER_TRANSITION_DISPLAY_LIST_FALLBACK ${e.javaClass.simpleName}")
                        chain.proceed()
                    } finally {
                        if (traced) Trace.endSection()
                    }
                } else {
                    chain.proceed()
                }
            }
            handles += ModernHook.aroundMethod(scheduleApply) { chain ->
                if (Looper.myLooper() !== mainThread || applyDepth <= 0 || failed || targetRoot != null) {
                    return@aroundMethod chain.proceed()
                }
                val candidate =
                    holderView.invoke(targetViewRootImpl.get(chain.thisObject)) as? View
                // as? View turns a non-View result into null. Software-rendered or detached views
                // are left to the normal path.
                if (candidate == null || !candidate.isHardwareAccelerated || !candidate.isAttachedToWindow) {
                    return@aroundMethod chain.proceed()
                }
                targetRoot = candidate
                try {
                    chain.proceed()
                } finally {
                    targetRoot = null
                }
            }
            handles += ModernHook.aroundMethod(playerApply) { chain ->
                if (Looper.myLooper() !== mainThread || failed) return@aroundMethod chain.proceed()
                // A counter rather than a flag, so nested apply calls keep it positive until the
                // outermost one returns; finally rebalances it on exceptions.
                applyDepth++
                try {
                    chain.proceed()
                } finally {
                    applyDepth--
                }
            }
        } catch (e: Exception) {
            // Removes the hooks already installed, newest first, then rethrows so the outer
            // install logs the failure.
            handles.asReversed().forEach { it.unhook() }
            throw e
        }
        HookEntry.log("LAUNCHER_TRANSITION_DISPLAY_LIST_READY")
    }
}
