/*
 * Caches the back-gesture arrow Path so that repeated sizes skip recomputing it, on one exact
 * system UI build only. install gates on SDK 37, a matching display build and package version 37,
 * and logs instead of failing when the hook can't be set. installHook checks the panel classes,
 * field and method by reflection, deoptimizes both onDraw methods, then wraps the arrow-path
 * calculator.
 */
package net.renvezo.oneuihometweaks

import android.app.Application
import android.graphics.Canvas
import android.graphics.Path
import android.os.Build
import java.lang.reflect.Modifier
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredMethod

internal object BackGestureArrowHooks {
    private const val BACK_PANEL = "com.android.systemui.navigationbar.gestural.BackPanel"
    private const val SAMSUNG_BACK_PANEL = "com.android.systemui.navigationbar.gestural.SamsungBackPanel"
    /**
     * The method's compiled name carries a module suffix, so the lookup must use the full string.
     */
    private const val ARROW_PATH_METHOD =
        "calculateArrowPath" + "\$frameworks__base__packages__SystemUI__android_common__SystemUI_core"

    fun install(app: Application, loader: ClassLoader?) {
        if (Build.VERSION.SDK_INT < 37 ||
            !HookCompatibility.matchesClockBuild(37, Build.DISPLAY) ||
            Build.VERSION.SDK_INT != 37 ||
            app.packageName != "com.android.systemui"
        ) return
        try {
            val packageInfo = app.packageManager.getPackageInfo(app.packageName, 0)
            if (packageInfo.longVersionCode != 37L) return
            installHook(loader)
        } catch (error: Exception) {
            HookEntry.log("STOCK_BACK_ARROW_PATH_CACHE_UNAVAILABLE ${error.javaClass.simpleName}")
        } catch (error: LinkageError) {
            HookEntry.log("STOCK_BACK_ARROW_PATH_CACHE_UNAVAILABLE ${error.javaClass.simpleName}")
        }
    }

    private fun installHook(loader: ClassLoader?) {
        val owner = ModernHook.findClass(BACK_PANEL, loader)
        val samsung = ModernHook.findClass(SAMSUNG_BACK_PANEL, loader)
        // Each check throws IllegalStateException on a mismatch, which install catches and logs.
        check(samsung.superclass == owner)
        val arrowPath = owner.getDeclaredField("arrowPath").apply { isAccessible = true }
        check(arrowPath.type == Path::class.java)
        check(Modifier.isFinal(arrowPath.modifiers))
        check(!Modifier.isStatic(arrowPath.modifiers))
        val calculator = owner.compatibleDeclaredMethod(
            ARROW_PATH_METHOD,
            Float::class.javaPrimitiveType!!,
            Float::class.javaPrimitiveType!!
        )
        check(calculator.returnType == Path::class.java)
        check(Modifier.isFinal(calculator.modifiers))
        check(!Modifier.isStatic(calculator.modifiers))
        listOf(owner, samsung).forEach { type ->
            val onDraw = type.compatibleDeclaredMethod("onDraw", Canvas::class.java)
            // onDraw in both classes must return void and be deoptimized, so its calls reach the
            // hooked calculator rather than compiled-in code.
            check(onDraw.returnType == Void.TYPE && ModernHook.deoptimize(onDraw))
        }
        // One state per thread, replaced whenever a different panel instance calls the calculator.
        val active = ThreadLocal<ArrowPathState?>()
        ModernHook.aroundMethod(calculator) { chain ->
            val panel = chain.thisObject ?: return@aroundMethod chain.proceed()
            // Only exact instances of the two checked classes are cached; any other subclass runs
            // unchanged.
            if (panel.javaClass != owner && panel.javaClass != samsung) return@aroundMethod chain.proceed()
            var state = active.get()
            if (state == null || state.owner.get() !== panel) {
                val field = arrowPath.get(panel) as? Path ?: return@aroundMethod chain.proceed()
                state = ArrowPathState(panel, field).also { active.set(it) }
            }
            val width = chain.args[0] as Float
            val height = chain.args[1] as Float
            // A null from unchangedPath means the size differs, so the original runs and its
            // result is recorded.
            state.unchangedPath(width, height) ?: chain.proceed().also { path ->
                state.record(width, height, path)
            }
        }
        HookEntry.log("STOCK_BACK_ARROW_PATH_CACHE_READY")
    }
}
