/*
 * On the matching SDK, display build and launcher version, hooks getFocusedDisplay on the class
 * checked to implement DisplayHelper. When the system reports exactly one display and it is the
 * default one, the hook returns the built-in display instead of running the original lookup. The
 * display id list comes from the hidden DisplayManagerGlobal instance through its mDm field, which
 * is resolved once at install time.
 */
package net.renvezo.oneuihometweaks

import android.app.Application
import android.os.Build
import android.os.Looper
import android.view.Display
import net.renvezo.oneuihometweaks.compat.DexSymbols
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredMethod

internal object LauncherFocusedDisplayHooks {
    fun install(app: Application, loader: ClassLoader) {
        val sdk = Build.VERSION.SDK_INT
        if (sdk != 37 || !HookCompatibility.matchesClockBuild(sdk, Build.DISPLAY)) return
        try {
            val version = app.packageManager.getPackageInfo(app.packageName, 0).longVersionCode
            if (HookCompatibility.matchesLauncherVersion(sdk, version)) install(loader)
        } catch (error: Exception) {
            HookEntry.log("LAUNCHER_SINGLE_DISPLAY_FOCUS_UNAVAILABLE ${error.javaClass.simpleName}")
        }
    }

    private fun install(loader: ClassLoader) {
        val displayHelperClass = DexSymbols.findClass("com.honeyspace.common.interfaces.DisplayHelper", loader)
        val implClass = DexSymbols.findClass("a6.d0", loader)
        val getFocusedDisplay = implClass.compatibleDeclaredMethod("getFocusedDisplay")
        val getBuiltInDisplay = implClass.compatibleDeclaredMethod("getBuiltInDisplay")
        check(displayHelperClass.isAssignableFrom(implClass))
        check(
            getFocusedDisplay.returnType == Display::class.java &&
                getBuiltInDisplay.returnType == Display::class.java
        )

        val globalClass = Class.forName("android.hardware.display.DisplayManagerGlobal")
        val global = globalClass.getMethod("getInstance").invoke(null)
        val displayManagerField = globalClass.getDeclaredField("mDm")
            .apply { isAccessible = true }
        // checkNotNull throws IllegalStateException when mDm is unset; the outer install catches
        // and logs it.
        val displayManager = checkNotNull(displayManagerField.get(global))
        val getDisplayIds = displayManagerField.type
            .getMethod("getDisplayIds", Boolean::class.javaPrimitiveType)
        check(getDisplayIds.returnType == IntArray::class.java)

        val mainLooper = Looper.getMainLooper()
        // With only the built-in display present, report it as the focused one.
        ModernHook.aroundMethod(getFocusedDisplay) { chain ->
            val instance = chain.thisObject
            // Calls made off the main thread or without a receiver use the original method.
            if (Looper.myLooper() != mainLooper || instance == null) chain.proceed()
            else {
                val builtInDisplay = try {
                    val displayIds = getDisplayIds.invoke(displayManager, true) as? IntArray
                    // For example, ids [0] pick the built-in display, while [0, 2] or an empty
                    // array fall back to the original.
                    if (displayIds != null && displayIds.size == 1 && displayIds[0] == Display.DEFAULT_DISPLAY) {
                        (getBuiltInDisplay.invoke(instance) as? Display)
                            ?.takeIf { it.displayId == Display.DEFAULT_DISPLAY }
                    } else {
                        null
                    }
                } catch (_: ReflectiveOperationException) {
                    null
                } catch (_: RuntimeException) {
                    null
                }
                builtInDisplay ?: chain.proceed()
            }
        }
        HookEntry.log("LAUNCHER_SINGLE_DISPLAY_FOCUS_READY")
    }
}
