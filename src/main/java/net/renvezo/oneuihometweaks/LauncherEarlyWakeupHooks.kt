/*
 * On the matching SDK, display build and launcher version, hooks onAnimationEnd of the overlay
 * blur end listener named below. After the listener's original code runs, the hook invokes apply
 * on the transaction held by the listener's SurfaceTransaction field. The field and methods are
 * resolved by reflection up front and checked for the expected types, so a mismatch aborts install
 * with a log line instead of hooking.
 */
package net.renvezo.oneuihometweaks

import android.animation.Animator
import android.app.Application
import android.os.Build
import net.renvezo.oneuihometweaks.compat.DexSymbols
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredMethod

internal object LauncherEarlyWakeupHooks {
    /**
     * This binary name has $-separated nested parts; it must match exactly, or findClass fails and
     * install only logs.
     */
    private const val OVERLAY_BLUR_END_LISTENER =
        "com.honeyspace.gesture.recentsanimation.LeashUpdater\$leashOverLayBlurAnimation\$lambda\$0\$1\$\$inlined\$doOnEnd\$1"

    fun install(app: Application, loader: ClassLoader?) {
        val sdk = Build.VERSION.SDK_INT
        if (sdk != 37 || !HookCompatibility.matchesClockBuild(sdk, Build.DISPLAY)) return
        try {
            val version = app.packageManager.getPackageInfo(app.packageName, 0).longVersionCode
            if (HookCompatibility.matchesLauncherVersion(sdk, version)) installListener(loader)
        } catch (error: Exception) {
            HookEntry.log("LAUNCHER_EARLY_WAKEUP_UNAVAILABLE ${error.javaClass.simpleName}")
        }
    }

    private fun installListener(loader: ClassLoader?) {
        val listenerClass = DexSymbols.findClass(OVERLAY_BLUR_END_LISTENER, loader)
        val transactionClass = DexSymbols.findClass("com.honeyspace.transition.utils.SurfaceTransaction", loader)
        // single throws unless exactly one declared field has the SurfaceTransaction type, which
        // aborts install.
        val transactionField = listenerClass.declaredFields
            .single { it.type == transactionClass }
            .apply { isAccessible = true }
        val getTransaction = transactionClass.compatibleDeclaredMethod("getTransaction")
            .apply { isAccessible = true }
        val transactionClientClass = getTransaction.returnType
        val apply = transactionClientClass.compatibleDeclaredMethod("apply").apply { isAccessible = true }
        val onAnimationEnd = listenerClass.compatibleDeclaredMethod("onAnimationEnd", Animator::class.java)

        check(Animator.AnimatorListener::class.java.isAssignableFrom(listenerClass))
        check(apply.returnType == Void.TYPE && onAnimationEnd.returnType == Void.TYPE)

        ModernHook.aroundMethod(onAnimationEnd) { chain ->
            val listener = chain.thisObject ?: return@aroundMethod chain.proceed()
            // Grab the transaction before the original listener runs, then apply it right after.
            val transaction = try {
                transactionField.get(listener)?.let { getTransaction.invoke(it) }
            } catch (_: ReflectiveOperationException) {
                // A reflective failure here only skips the extra apply; the original listener
                // still runs.
                null
            }
            val result = chain.proceed()
            if (transaction != null) {
                try {
                    apply.invoke(transaction)
                } catch (error: ReflectiveOperationException) {
                    // An apply failure is logged, and the original result is still returned.
                    HookEntry.log("LAUNCHER_EARLY_WAKEUP_END_UNAVAILABLE ${error.javaClass.simpleName}")
                }
            }
            result
        }
        HookEntry.log("LAUNCHER_EARLY_WAKEUP_END_READY")
    }
}
