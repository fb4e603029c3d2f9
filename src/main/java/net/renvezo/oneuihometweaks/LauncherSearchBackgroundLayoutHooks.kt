/*
 * Installs hooks in a launcher's search bar host so that its blur and dim background image views
 * can be placed during the host's own layout, and so that layout requests made while that layout
 * is running can be dropped instead of adding another pass. The public install checks the SDK
 * level, the display build and the app's version code before doing anything. The private install
 * resolves every reflective target, deoptimizes three methods, then registers around-hooks that
 * share three captured variables. On the main thread, the widget-layout hook records the host in
 * frameRef, and updateBackgroundParam uses that host to build a placement. The
 * requestLayoutDuringLayout hook then checks placementRef and layoutRef to decide whether to drop
 * a request.
 */
package net.renvezo.oneuihometweaks

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.Rect
import android.os.Build
import android.os.Looper
import android.os.Trace
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import net.renvezo.oneuihometweaks.compat.DexSymbols
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredField
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredMethod

object LauncherSearchBackgroundLayoutHooks {

    /**
     * True only when the spec's mode is EXACTLY, its size equals the current laid-out size, and
     * that size is positive. For example, EXACTLY 300 with a width of 300 gives true, while a
     * width of 0, or AT_MOST 300, gives false.
     */
    private fun measuredExactly(spec: Int, laidOutSize: Int): Boolean =
        laidOutSize > 0 &&
            View.MeasureSpec.getMode(spec) == View.MeasureSpec.EXACTLY &&
            View.MeasureSpec.getSize(spec) == laidOutSize

    /**
     * Emits an empty trace section only when tracing is enabled, so that a dropped request or a
     * local placement appears as a named marker in a system trace.
     */
    private fun mark(name: String) {
        if (Trace.isEnabled()) {
            Trace.beginSection(name)
            Trace.endSection()
        }
    }

    /**
     * Returns silently unless the SDK level, the display build and this package's long version
     * code all pass the HookCompatibility checks. Any exception from the package lookup or from
     * hooking is logged with its class and message, not rethrown, so the launcher keeps running
     * without the hooks.
     */
    fun install(app: Application, loader: ClassLoader) {
        val sdk = Build.VERSION.SDK_INT
        if (sdk != 37 || !HookCompatibility.matchesClockBuild(sdk, Build.DISPLAY)) return
        try {
            val openBuild = app.packageManager
                .getPackageInfo(app.packageName, 0)
                .longVersionCode
            if (!HookCompatibility.matchesLauncherVersion(sdk, openBuild)) return
            install(loader)
        } catch (e: Exception) {
            HookEntry.log("LAUNCHER_SEARCH_BACKGROUND_LAYOUT_UNAVAILABLE " + e.javaClass.simpleName + ": " + e.message)
        }
    }

    /**
     * Every class, field and method is resolved before any hook is registered, so a missing member
     * throws before any behaviour has changed.
     */
    private fun install(loader: ClassLoader) {
        val hostClass = DexSymbols.findClass("com.honeyspace.ui.common.widget.QSBHostViewContainer", loader)
        val blurClass = DexSymbols.findClass("com.honeyspace.ui.common.qsb.QSBBlurBackground", loader)
        val dimClass = DexSymbols.findClass("com.honeyspace.ui.common.qsb.QSBDimBackground", loader)
        val backgroundViewField = hostClass.compatibleDeclaredField("backgroundView")
            .apply { isAccessible = true }
        val dimBackgroundViewField = hostClass.compatibleDeclaredField("dimBackgroundView")
            .apply { isAccessible = true }
        val updateBorderMethod = hostClass.compatibleDeclaredMethod(
            "updateBorder",
            Float::class.javaPrimitiveType
        )
        val layoutAppWidgetMethod = hostClass.compatibleDeclaredMethod("onLayoutAppWidget")
        val updateBackgroundParamMethod = hostClass.compatibleDeclaredMethod(
            "updateBackgroundParam",
            View::class.java,
            Rect::class.java
        )
        val setImageBitmapMethod = blurClass.compatibleDeclaredMethod(
            "setImageBitmap",
            Bitmap::class.java
        )
        val updateColorMethod = dimClass.compatibleDeclaredMethod(
            "updateColor",
            Boolean::class.javaPrimitiveType,
            Boolean::class.javaPrimitiveType,
            Int::class.javaObjectType
        )
        val viewRootImplClass = Class.forName("android.view.ViewRootImpl")
        val requestLayoutDuringLayoutMethod = viewRootImplClass.compatibleDeclaredMethod(
            "requestLayoutDuringLayout",
            View::class.java
        )
        val requestLayoutMethod = View::class.java.compatibleDeclaredMethod("requestLayout")
        // These are View's cached last measure specs. They are read on each updateBackgroundParam
        // call to confirm that the host's last measurement still matches its current size.
        val oldWidthMeasureField = View::class.java
            .compatibleDeclaredField("mOldWidthMeasureSpec")
            .apply { isAccessible = true }
        val oldHeightMeasureField = View::class.java
            .compatibleDeclaredField("mOldHeightMeasureSpec")
            .apply { isAccessible = true }
        // These padding getters include foreground padding; they are used to compute the host's
        // content rectangle for a placement.
        val paddingLeftMethod = FrameLayout::class.java
            .compatibleDeclaredMethod("getPaddingLeftWithForeground")
            .apply { isAccessible = true }
        val paddingTopMethod = FrameLayout::class.java
            .compatibleDeclaredMethod("getPaddingTopWithForeground")
            .apply { isAccessible = true }
        val paddingRightMethod = FrameLayout::class.java
            .compatibleDeclaredMethod("getPaddingRightWithForeground")
            .apply { isAccessible = true }
        val paddingBottomMethod = FrameLayout::class.java
            .compatibleDeclaredMethod("getPaddingBottomWithForeground")
            .apply { isAccessible = true }
        val updateBlurMethod = hostClass.compatibleDeclaredMethod(
            "updateBlur",
            Point::class.java,
            Boolean::class.javaPrimitiveType,
            Boolean::class.javaPrimitiveType
        )
        // Callers must not inline the hooked sites, or the hooks would be bypassed.
        if (!ModernHook.deoptimize(requestLayoutMethod)) {
            throw IllegalStateException("View may inline requestLayoutDuringLayout")
        }
        if (!ModernHook.deoptimize(layoutAppWidgetMethod)) {
            throw IllegalStateException("Widget callback may inline background placement")
        }
        if (!ModernHook.deoptimize(updateBlurMethod)) {
            throw IllegalStateException("Blur update may inline background placement")
        }

        // These are shared by the hook lambdas and are read or written only on the main looper.
        // Each is non-null only while one original call is proceeding, and each is cleared once
        // that call ends.
        var layoutRef: SearchBackgroundLayout? = null
        var frameRef: FrameLayout? = null
        var placementRef: SearchBackgroundPlacement? = null
        val mainLooper = Looper.getMainLooper()

        val handles = mutableListOf<ModernHook.Handle>()
        try {
            // Swallows layout requests issued during layout that are handled locally.
            handles.add(
                ModernHook.aroundMethod(requestLayoutDuringLayoutMethod) { chain ->
                    if (Looper.myLooper() != mainLooper) return@aroundMethod chain.proceed()
                    val view = chain.args[0]
                    val placement = placementRef
                    // A placement that claims the view is checked first. Returning false without
                    // proceeding means the original requestLayoutDuringLayout never runs for that
                    // view.
                    if (placement != null && placement.handlesRequest(view)) return@aroundMethod false
                    val layout = layoutRef
                    // Otherwise, a request for the view of the active SearchBackgroundLayout is
                    // dropped while canKeepLayout still returns true, and a trace marker is left.
                    if (layout != null && view === layout.view && layout.canKeepLayout()) {
                        mark(layout.traceName)
                        return@aroundMethod false
                    }
                    chain.proceed()
                }
            )
            handles.add(
                ModernHook.aroundMethod(layoutAppWidgetMethod) { chain ->
                    val host = chain.thisObject as? FrameLayout
                    // Only an outer onLayoutAppWidget call, on the main thread, while the host is
                    // in layout, records the host. A nested call sees that frameRef is already set
                    // and passes through.
                    if (
                        host == null ||
                        Looper.myLooper() != mainLooper ||
                        frameRef != null ||
                        !host.isInLayout
                    ) {
                        return@aroundMethod chain.proceed()
                    }
                    frameRef = host
                    // The finally block clears frameRef even if the original call throws, so that
                    // an updateBackgroundParam call outside this window is not placed locally.
                    try {
                        chain.proceed()
                    } finally {
                        frameRef = null
                    }
                }
            )
            handles.add(
                ModernHook.aroundMethod(updateBackgroundParamMethod) { chain ->
                    val host = frameRef
                    // A local placement needs all of the following: the call comes from inside the
                    // recorded layout of the same host, it runs on the main thread, no placement
                    // is already active, and both last measure specs are exact and match the
                    // current size.
                    if (
                        host == null ||
                        chain.thisObject !== host ||
                        Looper.myLooper() != mainLooper ||
                        placementRef != null ||
                        !measuredExactly(oldWidthMeasureField.getInt(host), host.width) ||
                        !measuredExactly(oldHeightMeasureField.getInt(host), host.height)
                    ) {
                        return@aroundMethod chain.proceed()
                    }
                    val view = chain.args[0] as? ImageView ?: return@aroundMethod chain.proceed()
                    // Only the host's own backgroundView or dimBackgroundView qualify, compared by
                    // identity.
                    if (
                        view !== backgroundViewField.get(host) &&
                        view !== dimBackgroundViewField.get(host)
                    ) {
                        return@aroundMethod chain.proceed()
                    }
                    val outBounds = chain.args[1] as? Rect ?: return@aroundMethod chain.proceed()
                    // For example, a 400x100 host with padding 8, 4, 8, 4 gives Rect(8, 4, 392,
                    // 96).
                    val contentBounds = Rect(
                        paddingLeftMethod.invoke(host) as Int,
                        paddingTopMethod.invoke(host) as Int,
                        host.width - (paddingRightMethod.invoke(host) as Int),
                        host.height - (paddingBottomMethod.invoke(host) as Int)
                    )
                    val placement = SearchBackgroundPlacement.create(
                        host,
                        view,
                        outBounds.width(),
                        outBounds.height(),
                        contentBounds
                    ) ?: return@aroundMethod chain.proceed()
                    // placementRef stays set while the original updateBackgroundParam runs, so
                    // that the view's requestLayoutDuringLayout calls reach
                    // placement.handlesRequest.
                    placementRef = placement
                    val result = try {
                        chain.proceed()
                    } catch (t: Throwable) {
                        placementRef = null
                        if (placement.skippedRequest) view.requestLayout()
                        throw t
                    }
                    placementRef = null
                    // When no request was skipped, the original result is returned untouched and
                    // nothing is applied.
                    if (!placement.skippedRequest) return@aroundMethod result

                    // If apply returns false or throws a RuntimeException, requestLayout is
                    // reissued for the view that was swallowed, so the fallback is an ordinary
                    // layout pass.
                    val applied = try {
                        placement.apply()
                    } catch (e: RuntimeException) {
                        HookEntry.log("LAUNCHER_SEARCH_BACKGROUND_LAYOUT_FALLBACK " + e.javaClass.simpleName)
                        false
                    }
                    if (applied) {
                        mark("OneUI search background laid out locally")
                    } else {
                        view.requestLayout()
                    }
                    result
                }
            )
            // One hook body serves the host's updateBorder, the blur view's setImageBitmap and the
            // dim view's updateColor, each paired with its own trace name.
            for ((method, traceName) in listOf(
                updateBorderMethod to "OneUI search border retained layout",
                setImageBitmapMethod to "OneUI search bitmap retained layout",
                updateColorMethod to "OneUI search dim retained layout"
            )) {
                handles.add(
                    ModernHook.aroundMethod(method) { chain ->
                        if (Looper.myLooper() != mainLooper || layoutRef != null) {
                            return@aroundMethod chain.proceed()
                        }
                        val receiver = chain.thisObject ?: return@aroundMethod chain.proceed()
                        // For updateBorder, the receiver is the host and the view comes from its
                        // backgroundView field. For the other two methods, the receiver is itself
                        // the view.
                        val view = if (method == updateBorderMethod) {
                            backgroundViewField.get(receiver) as? ImageView
                        } else {
                            receiver as? ImageView
                        } ?: return@aroundMethod chain.proceed()
                        // This is an exact class comparison, so subclasses of either background
                        // class pass through.
                        if (
                            view.javaClass != blurClass &&
                            view.javaClass != dimClass
                        ) {
                            return@aroundMethod chain.proceed()
                        }
                        if (view.parent?.javaClass != hostClass || !view.isInLayout) {
                            return@aroundMethod chain.proceed()
                        }
                        // layoutRef is set only if canKeepLayout returns true before the original
                        // call. Nested hooked calls see it set and pass through, and the finally
                        // block clears it.
                        val layout = SearchBackgroundLayout(view, traceName)
                        if (!layout.canKeepLayout()) return@aroundMethod chain.proceed()
                        layoutRef = layout
                        try {
                            chain.proceed()
                        } finally {
                            layoutRef = null
                        }
                    }
                )
            }
        } catch (e: Exception) {
            // Hooks already registered are removed in reverse order, and the error is then
            // rethrown for the public install to log.
            handles.asReversed().forEach { it.unhook() }
            throw e
        }
        HookEntry.log("LAUNCHER_SEARCH_BACKGROUND_LAYOUT_READY")
    }
}
