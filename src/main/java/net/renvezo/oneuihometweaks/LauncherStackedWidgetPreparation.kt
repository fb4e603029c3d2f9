/*
 * Hooks one launcher adapter method on a matched platform and launcher build. For widget items
 * whose holder view is still detached and unlaid, it re-invokes that method with its trailing
 * boolean forced to true, inside a Trace section when tracing is on. install first checks the SDK
 * level, build string and launcher version. It then resolves the classes, methods and fields by
 * reflection and validates field types and deoptimization before registering the single hook. Any
 * setup exception is logged and leaves this hook uninstalled.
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

internal object LauncherStackedWidgetPreparation {

    fun install(app: Application, loader: ClassLoader) {
        val supported = Build.VERSION.SDK_INT == 37 &&
            HookCompatibility.matchesClockBuild(Build.VERSION.SDK_INT, Build.DISPLAY)
        if (!supported) return

        try {
            val packageInfo = app.packageManager.getPackageInfo(app.packageName, 0)
            if (
                !HookCompatibility.matchesLauncherVersion(
                    Build.VERSION.SDK_INT,
                    packageInfo.longVersionCode
                )
            ) {
                return
            }

            val adapter = DexSymbols.findClass("be.i", loader)
            val controller = DexSymbols.findClass("be.a", loader)
            val item = DexSymbols.findClass("yd.e", loader)
            val widgetInfo = DexSymbols.findClass(
                "com.honeyspace.ui.common.widget.HoneyAppWidgetProviderInfo",
                loader
            )
            val viewHolder = DexSymbols.findClass(
                "androidx.recyclerview.widget.RecyclerView\$ViewHolder",
                loader
            )
            val bindViewHolder = compatibleDeclaredMethod(
                adapter, "bindViewHolder",
                viewHolder, Int::class.javaPrimitiveType!!
            )
            val querySetup = compatibleDeclaredMethod(
                adapter, "f",
                item, controller, widgetInfo,
                Boolean::class.javaPrimitiveType!!
            )
            val boundView = compatibleDeclaredField(item, "b").apply {
                isAccessible = true
            }
            val kind = compatibleDeclaredField(item, "c").apply {
                isAccessible = true
            }
            val itemView = compatibleDeclaredField(viewHolder, "itemView").apply {
                isAccessible = true
            }
            val adapterFlag = compatibleDeclaredField(adapter, "f").apply {
                isAccessible = true
            }
            // These checks make setup fail, with a log line, if the fields lack the expected
            // types; this happens before any hook is registered.
            check(
                boundView.type == android.view.View::class.java &&
                    kind.type.isEnum &&
                    itemView.type == android.view.View::class.java
            )
            check(adapterFlag.type == Boolean::class.javaPrimitiveType)
            // bindViewHolder must be deoptimized so that its calls reach the hooked method;
            // otherwise setup stops here.
            check(ModernHook.deoptimize(bindViewHolder)) {
                "Stack binding may inline widget preparation"
            }
            val main = Looper.getMainLooper()
            ModernHook.aroundMethod(querySetup) { chain ->
                val arguments = chain.args
                // Only main-thread calls whose last argument is false and whose third argument is
                // null are candidates. All others run with their original arguments.
                if (
                    Looper.myLooper() != main ||
                    arguments[3] != false ||
                    arguments[2] != null
                ) {
                    return@aroundMethod chain.proceed()
                }

                val adapterInstance = chain.thisObject ?: return@aroundMethod chain.proceed()
                // A call proceeds unchanged when the adapter's boolean field is already true.
                if (adapterFlag.getBoolean(adapterInstance)) {
                    return@aroundMethod chain.proceed()
                }
                val source = arguments[0] ?: return@aroundMethod chain.proceed()
                // The safe cast makes a null or non-View itemView fall back to the original call.
                val view = itemView.get(arguments[1]) as? View
                    ?: return@aroundMethod chain.proceed()
                // Only widgets whose holder view is still detached and unbound are prepared off the main thread.
                if (
                    view.isAttachedToWindow ||
                    view.isLaidOut ||
                    boundView.get(source) != null ||
                    (kind.get(source) as? Enum<*>)?.name != "WIDGET"
                ) {
                    return@aroundMethod chain.proceed()
                }

                // Trace state is read once, so endSection runs only when beginSection did, even if
                // tracing toggles during the call.
                val traced = Trace.isEnabled()
                if (traced) Trace.beginSection("OneUI stack widget prepare on stock worker")
                try {
                    // Keeps the first three arguments and replaces the last with true. For
                    // example, (item, holder, null, false) becomes (item, holder, null, true).
                    return@aroundMethod chain.proceed(arrayOf(arguments[0], arguments[1], arguments[2], true))
                } finally {
                    if (traced) Trace.endSection()
                }
            }
            HookEntry.log("LAUNCHER_STACK_WIDGET_PREPARATION_READY")
        } catch (t: Exception) {
            // Setup failures, including failed checks, are logged with the exception type and
            // message.
            HookEntry.log(
                "LAUNCHER_STACK_WIDGET_PREPARATION_UNAVAILABLE " +
                    "${t.javaClass.simpleName}: ${t.message}"
            )
        }
    }
}
