/*
 * Wraps selected One UI Home launcher methods with Android Trace sections and counters, reached
 * through reflective hooks, so blur, widget drawing, recents handoff and floating transition
 * frames show up in system traces. install runs once per class loader and sets up three
 * independent groups of hooks, so one group failing does not stop the others. Every hook calls
 * chain.proceed exactly once, so the launcher's own result or exception passes through. The blur
 * hooks share a main-thread flag that nests filter and render-effect sections inside the applyBlur
 * section.
 */
package net.renvezo.oneuihometweaks

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.RenderEffect
import android.os.Build
import android.os.Looper
import android.os.Trace
import android.view.View
import android.view.ViewGroup
import io.github.libxposed.api.XposedInterface
import java.lang.reflect.Method
import net.renvezo.oneuihometweaks.compat.DexSymbols
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredField
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredMethod

/**
 * Adds Trace sections and counters around One UI Home blur, widget draw,
 * recents handoff and floating animation calls.
 *
 * The hooks only observe; every hooked call proceeds unchanged.
 */
internal object LauncherPerformanceTrace {
    /**
     * Installs every hook group for the given launcher class loader; the blur and widget hooks
     * share one try, while the handoff and floating groups catch their own exceptions.
     */
    fun install(loader: ClassLoader) {
        // Returns without hooking anything unless the device is on SDK 37 and HookCompatibility
        // accepts the build display string.
        if (Build.VERSION.SDK_INT != 37 ||
            !HookCompatibility.matchesClockBuild(37, Build.DISPLAY)
        ) return

        // Hooks in this block are installed in order, so an exception partway leaves the earlier
        // ones active and skips the rest, including the READY log.
        try {
            val blurAnimator = DexSymbols.findClass(
                "com.honeyspace.transition.anim.BlurAnimator",
                loader
            )
            val progressType = DexSymbols.findClass(
                "com.honeyspace.sdk.transition.entity.ProgressState\$Type",
                loader
            )
            traceBlurFilter(
                loader,
                blurAnimator.compatibleDeclaredMethod(
                    "applyBlur",
                    Float::class.javaPrimitiveType!!,
                    progressType,
                    Boolean::class.javaPrimitiveType!!
                )
            )
            trace(blurAnimator.compatibleDeclaredMethod("reset")) { "OneUI home BlurAnimator.reset" }
            // The section title carries the widget's size at draw time, so large and small widget
            // draws can be told apart in the trace.
            trace(
                DexSymbols.findClass(
                    "com.honeyspace.ui.common.widget.HoneyAppWidgetHostView",
                    loader
                ).compatibleDeclaredMethod("draw", Canvas::class.java)
            ) { chain ->
                val view = chain.thisObject as View
                "OneUI home widget draw ${view.width}x${view.height}"
            }
            HookEntry.log("LAUNCHER_PERF_TRACE_READY")
        } catch (e: Exception) {
            HookEntry.log("LAUNCHER_PERF_TRACE_UNAVAILABLE ${e.javaClass.simpleName}")
        }

        // Called outside the try above, so these groups are still attempted when blur or widget
        // lookup fails.
        trackRecentsHandoff(loader)
        traceFloatingFrames(loader)
    }

    /**
     * Hooks the floating player's per-frame apply so each frame records branch flags, five output
     * values and a visibility mask of the overlay's children.
     */
    private fun traceFloatingFrames(loader: ClassLoader) {
        try {
            val playerImpl = DexSymbols.findClass(
                "com.honeyspace.transition.anim.floating.PlayerImpl",
                false,
                loader
            )
            val apply = playerImpl.compatibleDeclaredMethod(
                "apply",
                Float::class.javaPrimitiveType!!
            )
            // Accessors are resolved and made accessible once at install time, so the per-frame
            // hook only invokes them.
            val isOpen = playerImpl.compatibleDeclaredMethod("isForward").apply { isAccessible = true }
            val getContainer = playerImpl.compatibleDeclaredMethod("getContainerView").apply { isAccessible = true }
            val getThumbnail = playerImpl.compatibleDeclaredMethod("getOriginalView").apply { isAccessible = true }
            val widgetView = playerImpl.compatibleDeclaredField("containerWidgetView").apply { isAccessible = true }
            val outputData = playerImpl.compatibleDeclaredField("outputData").apply { isAccessible = true }
            val getterNames = listOf(
                "PositionProgress",
                "WindowAlpha",
                "ContainerAlpha",
                "BgAlpha",
                "FgAlpha"
            )
            // Getters are looked up on the declared type of outputData, and the list keeps the
            // same order as counters, so index i pairs a getter with its counter name.
            val getters = getterNames.map {
                outputData.type.compatibleDeclaredMethod("get$it").apply { isAccessible = true }
            }
            val counters = getterNames.map { "OneUI floating $it x1000" }

            ModernHook.aroundMethod(apply) { chain ->
                if (!Trace.isEnabled()) return@aroundMethod chain.proceed()
                val player = chain.thisObject ?: return@aroundMethod chain.proceed()
                val currentOutput = outputData.get(player) ?: return@aroundMethod chain.proceed()
                val container = getContainer.invoke(player) as? ViewGroup
                val thumbnail = getThumbnail.invoke(player) as? View
                val opening = isOpen.invoke(player) == true
                val orientation = thumbnail?.resources?.configuration?.orientation ?: 0
                // Bit layout: 1 opening, 2 container, 4 original view, 8 widget view, orientation from bit 4
                val state = (if (container != null) 2 else 0) or
                    (if (opening) 1 else 0) or
                    (if (thumbnail != null) 4 else 0) or
                    (if (widgetView.get(player) is View) 8 else 0) or
                    (orientation shl 4)
                // Example: opening, container and thumbnail present, no widget view, orientation 2
                // gives 1|2|4|0|(2 shl 4) = 39.
                Trace.setCounter("OneUI floating branches", state.toLong())
                for (i in getters.indices) {
                    // Counters take a long, so each float is scaled by 1000 and truncated; 0.5
                    // becomes 500 and anything under 0.001 becomes 0.
                    Trace.setCounter(
                        counters[i],
                        ((getters[i].invoke(currentOutput) as Float) * 1000f).toLong()
                    )
                }
                // The mask below is built after the original apply has run, so it reflects the
                // state that frame left behind.
                val result = traceCall(
                    chain,
                    if (opening) "OneUI floating open draw" else "OneUI floating close draw"
                )
                // One bit per visible child (first 32), bit 32 for a container background
                var visibleMask = 0L
                // Example: a shown container with alpha above 0 whose children 0 and 2 are visible
                // and that has a background gives 1 + 4 + 2^32.
                if (container?.isShown == true && container.alpha > 0f) {
                    // Capping at 32 keeps child bits in 0..31, leaving bit 32 for the background.
                    val childCount = minOf(container.childCount, 32)
                    for (i in 0 until childCount) {
                        val child = container.getChildAt(i)
                        if (child.visibility == View.VISIBLE && child.alpha > 0f) {
                            visibleMask = visibleMask or (1L shl i)
                        }
                    }
                    if (container.background != null) visibleMask = visibleMask or (1L shl 32)
                }
                Trace.setCounter("OneUI floating visible overlay children", visibleMask)
                result
            }

            // Marks when a surface transaction is scheduled, so it can be lined up with the
            // following launcher draw.
            trace(
                DexSymbols.findClass(
                    "com.honeyspace.transition.utils.SurfaceTransactionApplier",
                    false,
                    loader
                ).compatibleDeclaredMethod(
                    "scheduleApply",
                    DexSymbols.findClass(
                        "com.honeyspace.transition.utils.SurfaceTransaction",
                        false,
                        loader
                    )
                )
            ) { "OneUI send with next Launcher draw" }
            HookEntry.log("LAUNCHER_PERF_FLOATING_READY")
        } catch (e: Exception) {
            HookEntry.log("LAUNCHER_PERF_FLOATING_UNAVAILABLE ${e.javaClass.simpleName}: ${e.message}")
        }
    }

    /**
     * Adds sections around the overlay window add and remove calls and the RecentsActivity pause
     * and stop callbacks.
     */
    private fun trackRecentsHandoff(loader: ClassLoader) {
        try {
            val leashOverlay = DexSymbols.findClass(
                "com.honeyspace.gesture.overlaywindow.LeashOverlayWindowImpl",
                loader
            )
            val recentsActivity = DexSymbols.findClass(
                "com.android.quickstep.RecentsActivity",
                loader
            )
            // All four methods are resolved before the forEach, so one missing method leaves none
            // of them hooked.
            listOf(
                leashOverlay.compatibleDeclaredMethod("addGestureTaskOverlay") to "LeashOverlayWindow.addGestureTaskOverlay",
                leashOverlay.compatibleDeclaredMethod("removeOverlayWindow") to "LeashOverlayWindow.removeOverlayWindow",
                recentsActivity.compatibleDeclaredMethod("onPause") to "RecentsActivity.onPause",
                recentsActivity.compatibleDeclaredMethod("onStop") to "RecentsActivity.onStop"
            ).forEach { (method, label) ->
                trace(method) { "OneUI home $label" }
            }
            HookEntry.log("LAUNCHER_PERF_HANDOFF_READY")
        } catch (e: Exception) {
            HookEntry.log("LAUNCHER_PERF_HANDOFF_UNAVAILABLE ${e.javaClass.simpleName}")
        }
    }

    /**
     * Traces applyBlur and, only while it runs on the main thread, the render-effect and
     * filter-build calls it makes, then reports how many filters were built.
     */
    private fun traceBlurFilter(loader: ClassLoader, applyBlur: Method) {
        val renderEffectImageFilter = DexSymbols.findClass(
            "com.samsung.android.graphics.RenderEffectImageFilter",
            loader
        )
        val build = renderEffectImageFilter.compatibleDeclaredMethod(
            "build",
            Int::class.javaPrimitiveType!!,
            Int::class.javaPrimitiveType!!
        )
        // previewPhase, filterBuilds and visibleRect are captured by all three hooks; every read
        // and write sits behind the main-looper check, so they are touched from a single thread.
        val mainLooper = Looper.getMainLooper()
        var previewPhase = false
        var filterBuilds = 0
        val visibleRect = Rect()

        ModernHook.aroundMethod(
            View::class.java.compatibleDeclaredMethod("setRenderEffect", RenderEffect::class.java)
        ) { chain ->
            if (Looper.myLooper() == mainLooper && previewPhase) {
                val view = chain.thisObject as? View ?: return@aroundMethod chain.proceed()
                // Views narrower than 1000 pixels pass through untraced, leaving only large blur
                // targets in the trace.
                if (view.width < 1000) return@aroundMethod chain.proceed()
                // visibleRect is reused between calls; isShown is checked first so hidden views
                // skip the global rect computation.
                val visible = view.isShown && view.getGlobalVisibleRect(visibleRect)
                val offscreenLabel = when {
                    visible -> "visible"
                    (view.parent as? ViewGroup)?.clipChildren == true -> "offscreen clipped"
                    else -> "offscreen unclipped"
                }
                // Example: a non-null effect on an attached, hardware-accelerated view that is not
                // shown gives 1|2|4 = 7.
                val state = (if (chain.args[0] != null) 1 else 0) or
                    (if (view.isAttachedToWindow) 2 else 0) or
                    (if (view.isHardwareAccelerated) 4 else 0) or
                    (if (view.isShown) 8 else 0)
                traceCall(
                    chain,
                    "OneUI home blur target $offscreenLabel $state ${view.javaClass.simpleName} ${view.width}x${view.height}"
                )
            } else chain.proceed()
        }

        ModernHook.aroundMethod(build) { chain ->
            if (Looper.myLooper() == mainLooper && previewPhase) {
                // The count rises before the width filter, so narrow builds are counted even
                // though they get no section.
                filterBuilds++
                val width = chain.args[0] as Int
                if (width < 1000) return@aroundMethod chain.proceed()
                val height = chain.args[1]
                return@aroundMethod traceCall(
                    chain,
                    "OneUI home widget-sized blur ${width}x$height"
                )
            }
            chain.proceed()
        }

        ModernHook.aroundMethod(applyBlur) { chain ->
            if (Looper.myLooper() == mainLooper &&
                Trace.isEnabled() &&
                !previewPhase
            ) {
                // Setting the flag inside the guard means a nested applyBlur on the same thread is
                // not traced again and cannot reset the count mid-call.
                previewPhase = true
                filterBuilds = 0
                try {
                    traceCall(chain, "OneUI home BlurAnimator.applyBlur ${chain.args[1]}")
                } finally {
                    // Cleared in finally so an exception from applyBlur cannot leave later
                    // setRenderEffect and build calls being traced.
                    previewPhase = false
                    Trace.setCounter("OneUI home blur filter builds", filterBuilds.toLong())
                }
            } else chain.proceed()
        }
    }

    /**
     * Hooks a method with a section whose title is built per call, and only when tracing is on, so
     * titles are not built otherwise.
     */
    private fun trace(
        method: Method,
        title: (XposedInterface.Chain) -> String
    ) {
        ModernHook.aroundMethod(method) { chain ->
            if (!Trace.isEnabled()) return@aroundMethod chain.proceed()
            traceCall(chain, title(chain))
        }
    }

    /**
     * Ends the section in finally so begin and end stay paired on the calling thread even when the
     * original method throws, and returns the original result unchanged.
     */
    private fun traceCall(chain: XposedInterface.Chain, title: String): Any? {
        Trace.beginSection(title)
        return try {
            chain.proceed()
        } finally {
            Trace.endSection()
        }
    }
}
