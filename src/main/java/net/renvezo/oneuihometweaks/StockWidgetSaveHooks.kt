/*
 * Replaces an immediate saveGroupStateAsync call with a delayed empty message on the service's
 * mSaveStateHandler. This happens only when the save comes from a launcher updateAppWidgetOptions
 * call that carries just size changes. The options hook stores the service and bundle in a
 * thread-local for the length of that call. The save hook checks that the same service is being
 * saved under its lock, then posts a message whose what is the group id, unless one is already
 * waiting; every other save runs unchanged.
 */
package net.renvezo.oneuihometweaks

import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Trace

import net.renvezo.oneuihometweaks.compat.DexSymbols
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredField
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredMethod

object StockWidgetSaveHooks {
    private const val LAUNCHER = "com.sec.android.app.launcher"
    /**
     * Delay in milliseconds before the posted message is due. For example, size updates for group
     * 2 arriving at 0, 10 and 20 ms leave one message, due at 32 ms.
     */
    private const val SAVE_WINDOW_MS = 32L

    fun install(loader: ClassLoader) {
        if (Build.VERSION.SDK_INT != 37 || !HookCompatibility.matchesClockBuild(37, Build.DISPLAY)) return
        val handles = mutableListOf<ModernHook.Handle>()
        try {
            val service = DexSymbols.findClass("com.android.server.appwidget.AppWidgetServiceImpl", false, loader)
            val save = service.compatibleDeclaredMethod("saveGroupStateAsync", Int::class.javaPrimitiveType)
            val optionsChange = service.compatibleDeclaredMethod(
                "updateAppWidgetOptions", String::class.java, Int::class.javaPrimitiveType, Bundle::class.java,
            )
            val lock = service.compatibleDeclaredField("mLock").apply { isAccessible = true }
            val stateHandler = service.compatibleDeclaredField("mSaveStateHandler").apply { isAccessible = true }
            check(ModernHook.deoptimize(optionsChange)) { "Widget size updates may inline the save request" }

            val launcherOptionsWrite = ThreadLocal<LauncherUpdate>()
            handles += ModernHook.aroundMethod(save) { chain ->
                val service = chain.thisObject ?: return@aroundMethod chain.proceed()
                val update = launcherOptionsWrite.get() ?: return@aroundMethod chain.proceed()
                if (update.service !== service) return@aroundMethod chain.proceed()
                val lockOwner = lock.get(service) ?: return@aroundMethod chain.proceed()
                if (!java.lang.Thread.holdsLock(lockOwner)) return@aroundMethod chain.proceed()
                val options = update.options
                // Saves are deferred only for bundles that contain appWidgetSizes and none of the
                // other three keys, and the update flag counts only when true. A bundle with sizes
                // plus appWidgetCategory, for instance, is saved at once.
                if (!options.containsKey("appWidgetSizes") || options.containsKey("appWidgetCategory") ||
                    options.containsKey("appWidgetRestoreCompleted") ||
                    options.getBoolean("android.appwidget.action.APPWIDGET_UPDATE", false)) {
                    return@aroundMethod chain.proceed()
                }
                val handler = stateHandler.get(service) as? Handler ?: return@aroundMethod chain.proceed()
                val groupId = chain.args[0] as Int
                // hasMessages matches any waiting message whose what equals the group id, so the
                // request joins it without extending its delay; if posting fails, the original
                // save runs.
                val joined = handler.hasMessages(groupId)
                if (!joined && !handler.sendEmptyMessageDelayed(groupId, SAVE_WINDOW_MS)) {
                    return@aroundMethod chain.proceed()
                }
                mark(if (joined) "OneUI widget size save joined" else "OneUI widget size save queued")
                null
            }
            handles += ModernHook.aroundMethod(optionsChange) { chain ->
                val service = chain.thisObject ?: return@aroundMethod chain.proceed()
                val options = chain.args[2] as? Bundle ?: return@aroundMethod chain.proceed()
                if (chain.args[0] != LAUNCHER || launcherOptionsWrite.get() != null) return@aroundMethod chain.proceed()
                launcherOptionsWrite.set(LauncherUpdate(service, options))
                try {
                    chain.proceed()
                } finally {
                    launcherOptionsWrite.remove()
                }
            }
            HookEntry.log("STOCK_WIDGET_SIZE_SAVE_READY")
        } catch (e: Exception) {
            handles.asReversed().forEach { it.unhook() }
            HookEntry.log("STOCK_WIDGET_SIZE_SAVE_UNAVAILABLE ${e.javaClass.simpleName}: ${e.message}")
        }
    }

    private fun mark(name: String) {
        if (!Trace.isEnabled()) return
        Trace.beginSection(name)
        Trace.endSection()
    }

    /**
     * Pairs the service instance with the options bundle of the launcher call in progress, so the
     * save hook can compare the instance and read the keys.
     */
    private class LauncherUpdate(val service: Any, val options: Bundle)
}
