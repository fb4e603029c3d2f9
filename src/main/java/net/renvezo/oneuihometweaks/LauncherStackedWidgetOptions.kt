/*
 * Hooks the launcher's widget size updates and widget binding on one matched platform and launcher
 * build. It adds Trace sections around these calls and, in some size updates, answers the first
 * widget options read with an empty bundle. The public install checks the SDK level, build string
 * and launcher version, then logs and gives up on any exception. The size-update hooks set the
 * shared `current` record, which the options read and write hooks match by widget id. The host
 * bind hook sets `binding`, which the platform bind and label hooks check. Both are only set on
 * the main looper and are cleared in finally blocks.
 */
package net.renvezo.oneuihometweaks

import android.app.Application
import android.appwidget.AppWidgetHostView
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Point
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.os.Trace
import android.util.Size

import net.renvezo.oneuihometweaks.compat.DexSymbols
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredMethod

internal object LauncherStackedWidgetOptions {

    /**
     * One pending options read for widget `id`. The first matching getAppWidgetOptions call
     * returns Bundle.EMPTY and clears skipOnce, so any later read in the same update reaches the
     * real manager.
     */
    private class OptionsRead(
        val id: Int,
        var skipOnce: Boolean
    )

    fun install(app: Application, loader: ClassLoader) {
        val supported = Build.VERSION.SDK_INT == 37 &&
                HookCompatibility.matchesClockBuild(Build.VERSION.SDK_INT, Build.DISPLAY)
        if (!supported) return

        try {
            val packageInfo = app.packageManager.getPackageInfo(app.packageName, 0)
            if (!HookCompatibility.matchesLauncherVersion(
                    Build.VERSION.SDK_INT,
                    packageInfo.longVersionCode
                )
            ) {
                return
            }
            // Lookups, the deoptimize check and hook registration all throw on failure, and the
            // catch below turns that into a log line so the launcher runs without these hooks.
            install(loader)
        } catch (t: Exception) {
            HookEntry.log(
                "LAUNCHER_STACK_WIDGET_OPTIONS_UNAVAILABLE " +
                    "${t.javaClass.simpleName}: ${t.message}"
            )
        }
    }

    private fun install(loader: ClassLoader) {
        val widgetCondition = DexSymbols.findClass(
            "com.honeyspace.common.data.widget.WidgetCondition", loader
        )
        val isWidgetStandardized = compatibleDeclaredMethod(
            widgetCondition, "isStandardized"
        ).apply { isAccessible = true }

        val widgetSizeUtil = DexSymbols.findClass(
            "com.honeyspace.ui.common.widget.WidgetSizeUtilImpl", loader
        )

        val updateWidgetSizeRangesTypes = arrayOf<Class<*>>(
            Int::class.javaPrimitiveType!!,
            Context::class.java,
            Point::class.java,
            Point::class.java,
            Size::class.java,
            Boolean::class.javaPrimitiveType!!,
            widgetCondition,
            Int::class.javaPrimitiveType!!,
            Boolean::class.javaPrimitiveType!!
        )
        val updateWidgetSizeRanges9 = compatibleDeclaredMethod(
            widgetSizeUtil,
            "updateWidgetSizeRanges",
            *updateWidgetSizeRangesTypes
        )

        // The 10-argument variant takes one extra trailing boolean.
        val updateWidgetSizeRanges10 = compatibleDeclaredMethod(
            widgetSizeUtil,
            "updateWidgetSizeRanges",
            *updateWidgetSizeRangesTypes,
            Boolean::class.javaPrimitiveType!!
        )
        val honeyHost = DexSymbols.findClass(
            "com.honeyspace.ui.common.widget.HoneyAppWidgetHostView", loader
        )
        val honeySetAppWidget = compatibleDeclaredMethod(
            honeyHost, "setAppWidget",
            Int::class.javaPrimitiveType!!, AppWidgetProviderInfo::class.java
        )
        val platformSetAppWidget = compatibleDeclaredMethod(
            AppWidgetHostView::class.java, "setAppWidget",
            Int::class.javaPrimitiveType!!, AppWidgetProviderInfo::class.java
        )
        val getAppWidgetOptions = compatibleDeclaredMethod(
            AppWidgetManager::class.java, "getAppWidgetOptions",
            Int::class.javaPrimitiveType!!
        )
        val updateAppWidgetOptions = compatibleDeclaredMethod(
            AppWidgetManager::class.java, "updateAppWidgetOptions",
            Int::class.javaPrimitiveType!!, Bundle::class.java
        )
        val loadLabel = compatibleDeclaredMethod(
            AppWidgetProviderInfo::class.java, "loadLabel",
            PackageManager::class.java
        )

        // Hooks are registered only if deoptimize reports success. Otherwise check throws
        // IllegalStateException before any hook exists, and the public install logs it.
        check(ModernHook.deoptimize(updateWidgetSizeRanges10)) {
            "Widget sizing may inline the options read"
        }
        val main = Looper.getMainLooper()
        // Set by the outermost size update for its duration and read by the options read and write
        // hooks to match the widget id.
        var current: OptionsRead? = null
        // True while the launcher host's setAppWidget runs on the main thread, so only platform
        // bind and label calls nested inside it get traced.
        var binding = false
        val handles = ArrayList<ModernHook.Handle>()
        try {
            // Only the outermost host bind on the main thread with tracing on sets the flag. The
            // finally resets it even if the bind throws, so a failed bind cannot leave later label
            // loads traced.
            handles += ModernHook.aroundMethod(honeySetAppWidget) { chain ->
                if (!Trace.isEnabled() || binding || Looper.myLooper() != main) {
                    return@aroundMethod chain.proceed()
                }
                binding = true
                try {
                    return@aroundMethod chain.proceed()
                } finally {
                    binding = false
                }
            }
            for ((method, section) in listOf(
                platformSetAppWidget to "OneUI widget platform bind",
                loadLabel to "OneUI widget load label"
            )) {
                // Platform setAppWidget and loadLabel get their own section only while the host
                // bind above is running on the main thread.
                handles += ModernHook.aroundMethod(method) { chain ->
                    if (!binding || Looper.myLooper() != main) {
                        return@aroundMethod chain.proceed()
                    }
                    return@aroundMethod trace(section) { chain.proceed() }
                }
            }
            for (method in listOf(updateWidgetSizeRanges9, updateWidgetSizeRanges10)) {
                // Only the 10-argument overload has the trailing boolean at args[9] that the empty
                // test reads. The 9-argument overload never skips a read and is hooked for tracing
                // only.
                val supportsReuse = method === updateWidgetSizeRanges10
                val section = if (supportsReuse) {
                    "OneUI widget size update 10"
                } else "OneUI widget size update 9"
                // Nested updates and updates off the main thread proceed without replacing
                // current, so the outermost update owns the record.
                handles += ModernHook.aroundMethod(method) { chain ->
                    if (current != null || Looper.myLooper() != main) {
                        return@aroundMethod chain.proceed()
                    }
                    val arguments = chain.args
                    val id = arguments[0] as Int
                    // Ids of zero or below get no record, so their options reads are neither
                    // traced nor skipped.
                    if (id <= 0) return@aroundMethod chain.proceed()
                    // Whether the first options read during this update can be answered with an empty bundle.
                    val empty = supportsReuse && (
                        arguments[8] == true || (
                            arguments[5] == true &&
                                arguments[9] == true &&
                                isWidgetStandardized.invoke(arguments[6]) == true
                        )
                    )
                    // With tracing off, a record is only worth creating if a read can be skipped.
                    // For example, a 9-argument update with tracing off proceeds directly.
                    if (!empty && !Trace.isEnabled()) return@aroundMethod chain.proceed()
                    // Example: a 10-argument update for id 7 with args[8] false, args[5] true,
                    // args[9] true and a standardized condition gets skipOnce true, even with
                    // tracing off.
                    current = OptionsRead(id, empty)
                    try {
                        return@aroundMethod trace(section) { chain.proceed() }
                    } finally {
                        current = null
                    }
                }
            }
            handles += ModernHook.aroundMethod(getAppWidgetOptions) { chain ->
                val active = current ?: return@aroundMethod chain.proceed()
                // Reads for a different widget, or from another thread, reach the manager
                // unchanged even while an update is active.
                if (Looper.myLooper() != main || chain.args[0] != active.id) {
                    return@aroundMethod chain.proceed()
                }
                // Only the first matching read is replaced. For example, two reads for id 7 in one
                // such update return Bundle.EMPTY and then the real options.
                if (active.skipOnce) {
                    active.skipOnce = false
                    return@aroundMethod trace("OneUI widget omit unused options read") {
                        Bundle.EMPTY
                    }
                }
                return@aroundMethod trace("OneUI widget read options") {
                    chain.proceed()
                }
            }
            // A write is wrapped only when it targets the widget whose update is running. When
            // current is null, null never equals the Int id, so the write proceeds.
            handles += ModernHook.aroundMethod(updateAppWidgetOptions) { chain ->
                if (
                    current?.id != chain.args[0] ||
                        Looper.myLooper() != main
                ) {
                    return@aroundMethod chain.proceed()
                }
                return@aroundMethod trace("OneUI widget send options") {
                    chain.proceed()
                }
            }
        } catch (t: Exception) {
            // Unhooks whatever was registered, newest first, so a registration that throws leaves
            // no partial set. The rethrow reaches the public install's catch.
            handles.asReversed().forEach(ModernHook.Handle::unhook)
            throw t
        }
        HookEntry.log("LAUNCHER_STACK_WIDGET_OPTIONS_READY")
    }

    /**
     * Opens a section only when tracing is enabled and closes it in finally, so a throwing call
     * still ends its section.
     */
    private inline fun <T> trace(name: String, call: () -> T): T {
        if (!Trace.isEnabled()) return call()
        Trace.beginSection(name)
        try {
            return call()
        } finally {
            Trace.endSection()
        }
    }
}
