/*
 * Empties the blur animator's visibleChildViews after each start(ViewGroup, ...) call, while the
 * original start runs unchanged and its result is passed back. Setup resolves the method and field
 * by reflection and logs either ready or unavailable.
 */
package net.renvezo.oneuihometweaks

import android.app.Application
import android.os.Build
import android.view.ViewGroup
import net.renvezo.oneuihometweaks.compat.DexSymbols
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredField

/**
 * After BlurAnimator.start(ViewGroup, ...) returns, replaces the animator's recorded
 * visibleChildViews with an empty list, so no child views are kept for the per-icon blur.
 */
object LauncherTransitionIconBlur {
    fun install(app: Application, loader: ClassLoader) {
        val sdk = Build.VERSION.SDK_INT
        if (sdk != 37 || !HookCompatibility.matchesClockBuild(sdk, Build.DISPLAY)) return
        try {
            val version =
                app.packageManager.getPackageInfo(app.packageName, 0).longVersionCode
            if (!HookCompatibility.matchesLauncherVersion(sdk, version)) return
            val animatorClass = DexSymbols.findClass(
                "com.honeyspace.transition.anim.BlurAnimator",
                loader,
            )
            // single throws unless exactly one start method takes three parameters with a
            // ViewGroup first; that exception is logged as unavailable.
            val start = animatorClass.declaredMethods.single { method ->
                method.name == "start" &&
                    method.parameterTypes.size == 3 &&
                    method.parameterTypes[0] == ViewGroup::class.java
            }
            val syncedChildren = animatorClass.compatibleDeclaredField("visibleChildViews")
            syncedChildren.isAccessible = true
            // Guards the later set: the field's declared type must accept an ArrayList.
            check(List::class.java.isAssignableFrom(syncedChildren.type))

            ModernHook.aroundMethod(start) { chain ->
                val result = chain.proceed()
                // A fresh list is created on every call, so no list is shared between animators; a
                // null receiver is skipped.
                chain.thisObject?.let { syncedChildren.set(it, ArrayList<Any?>()) }
                result
            }
            HookEntry.log("LAUNCHER_SKIP_ICON_BLUR_READY")
        } catch (t: Exception) {
            HookEntry.log("LAUNCHER_SKIP_ICON_BLUR_UNAVAILABLE ${t.javaClass.simpleName}: ${t.message}")
        }
    }
}
