/*
 * Hooks Android framework and SystemUI methods through the libxposed-based ModernHook layer to
 * emit systrace sections and log lines about notification shade work: layer updates, panel
 * cleanup, composition and slow power-manager queries. install returns at once unless the SDK
 * level and build display string match, then sets up four independent trackers, each in its own
 * try/catch, so a lookup failure disables only that tracker and logs its tag. Most hooks run their
 * extra work only when tracing is enabled and the call is on the main looper, and close every
 * section in a finally block. Layer tracking keeps per-RenderNode state in a WeakHashMap so that
 * it reports only changes, and capped counters bound how much gets logged.
 */
package net.renvezo.oneuihometweaks

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.RenderNode
import android.os.Build
import android.os.Looper
import android.os.SystemClock
import android.os.Trace
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import io.github.libxposed.api.XposedInterface
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.util.WeakHashMap
import java.util.function.Supplier
import net.renvezo.oneuihometweaks.compat.DexSymbols
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredField
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredMethod

internal object ShadePerformanceTrace {
    fun install(loader: ClassLoader) {
        // Nothing below runs unless HookCompatibility accepts both the SDK level and the build
        // display string, so no hook is installed on other builds.
        if (!HookCompatibility.matchesClockBuild(Build.VERSION.SDK_INT, Build.DISPLAY)) {
            return
        }
        // Each tracker has its own try so that a missing class or member stops only that tracker;
        // only the exception's simple class name reaches the log.
        try {
            // With labelLayers false, no render-node relabeling is installed, reports are capped
            // at 36, and layer logging does not require tracing to be enabled.
            trackLayers(loader, labelLayers = false)
        } catch (e: Exception) {
            HookEntry.log("SHADE_PERF_LAYERS_UNAVAILABLE ${e.javaClass.simpleName}")
        }
        try {
            trackPanelCleanup(loader)
        } catch (e: Exception) {
            HookEntry.log("SHADE_PERF_CLEANUP_UNAVAILABLE ${e.javaClass.simpleName}")
        }
        try {
            enableCompositionSlices(loader)
        } catch (e: Exception) {
            HookEntry.log("SHADE_PERF_COMPOSE_UNAVAILABLE ${e.javaClass.simpleName}")
        }
        try {
            trackSlowPowerQueries(loader)
        } catch (e: Exception) {
            HookEntry.log("SHADE_PERF_POWER_UNAVAILABLE ${e.javaClass.simpleName}")
        }
    }

    /**
     * Hooks the call method of the animator's static ON_END caller object, through which end
     * callbacks are delivered: args[0] is the listener and args[1] the animator. Only
     * ValueAnimator ends on the main looper get a section, named after the listener class.
     */
    private fun trackAnimationEndListeners(loader: ClassLoader) {
        val traysDispatch = DexSymbols.findClass("android.animation.Animator\$AnimatorCaller", loader)
        val onEnd = compatibleDeclaredField(traysDispatch, "ON_END").get(null) ?: error("Required value was null.")
        val onEndCall =
            compatibleDeclaredMethod(onEnd.javaClass, "call", Any::class.java, Any::class.java, Boolean::class.java)
        val mainLooper = Looper.getMainLooper()
        ModernHook.aroundMethod(onEndCall) { chain ->
            if (
                Looper.myLooper() != mainLooper || !Trace.isEnabled() ||
                chain.args[1] !is ValueAnimator
            ) {
                return@aroundMethod chain.proceed()
            }
            val listener = chain.args[0] ?: return@aroundMethod chain.proceed()
            // Drops the SystemUI package prefix and keeps at most 96 characters, so
            // "com.android.systemui.shade.Foo$1" becomes "shade.Foo$1".
            val className = listener.javaClass.name.removePrefix("com.android.systemui.").take(96)
            Trace.beginSection("OneUI shade animation end $className")
            try {
                chain.proceed()
            } finally {
                Trace.endSection()
            }
        }
        HookEntry.log("SHADE_PERF_ANIMATOR_END_READY")
    }

    /**
     * Wraps relayoutWindow for the shade's ViewRootImpl in a section that records the requested
     * visibility argument and whether the surface was valid beforehand. destroySurface and
     * destroyHardwareRenderer get plain sections filtered to the same root.
     */
    private fun trackShadeSurface(loader: ClassLoader) {
        val viewRoot = DexSymbols.findClass("android.view.ViewRootImpl", loader)
        val shadeWindow = DexSymbols.findClass("com.android.systemui.shade.NotificationShadeWindowView", loader)
        val view = compatibleDeclaredField(viewRoot, "mView")
        val surface = compatibleDeclaredField(viewRoot, "mSurface")
        val params = compatibleDeclaredField(viewRoot, "mWindowAttributes")

        ModernHook.aroundMethod(
            compatibleDeclaredMethod(
                viewRoot,
                "relayoutWindow",
                WindowManager.LayoutParams::class.java,
                Int::class.java,
                Boolean::class.java,
            ),
        ) { chain ->
            if (!Trace.isEnabled()) {
                return@aroundMethod chain.proceed()
            }
            val root = chain.thisObject ?: return@aroundMethod chain.proceed()
            if (!root.isNotificationShade(shadeWindow, view, params)) {
                return@aroundMethod chain.proceed()
            }
            // Surface validity is sampled before and after proceed, so the trace shows whether
            // this relayout created or dropped the shade surface.
            val before = (surface.get(root) as? Surface)?.isValid == true
            Trace.beginSection("OneUI shade relayout visibility=${chain.args[1]} validBefore=$before")
            try {
                val result = chain.proceed()
                val after = (surface.get(root) as? Surface)?.isValid == true
                // An immediately closed nested section acts as a marker carrying the result; the
                // outer section still closes in finally if relayout throws.
                Trace.beginSection("OneUI shade relayout returned $result validAfter=$after")
                Trace.endSection()
                result
            } finally {
                Trace.endSection()
            }
        }
        trace(compatibleDeclaredMethod(viewRoot, "destroySurface"), "ShadeWindow.destroySurface") { chain ->
            chain.thisObject?.isNotificationShade(shadeWindow, view, params) == true
        }
        trace(
            compatibleDeclaredMethod(viewRoot, "destroyHardwareRenderer"),
            "ShadeWindow.destroyHardwareRenderer",
        ) { chain ->
            chain.thisObject?.isNotificationShade(shadeWindow, view, params) == true
        }
        HookEntry.log("SHADE_PERF_SURFACE_READY")
    }

    /**
     * A root counts as the shade if its root view is an instance of the shade window class or if
     * its window title is "NotificationShade". The title check still matches when mView is null or
     * of another class.
     */
    private fun Any.isNotificationShade(
        shadeWindow: Class<*>,
        view: Field,
        params: Field,
    ): Boolean {
        if (shadeWindow.isInstance(view.get(this))) {
            return true
        }
        return (params.get(this) as? WindowManager.LayoutParams)?.title?.toString() == "NotificationShade"
    }

    private fun trackGraphicsTrim(loader: ClassLoader) {
        val windowManagerGlobal = DexSymbols.findClass("android.view.WindowManagerGlobal", loader)
        // Each trimMemory call gets a section with the trim level and the short class name of the
        // first recognized caller on the stack.
        ModernHook.aroundMethod(
            compatibleDeclaredMethod(windowManagerGlobal, "trimMemory", Int::class.java),
        ) { chain ->
            if (!Trace.isEnabled()) {
                return@aroundMethod chain.proceed()
            }
            // Name the first known caller that requested the trim.
            val caller = Thread.currentThread().stackTrace.firstOrNull { frame ->
                (frame.className == "android.app.ActivityThread" && frame.methodName == "handleTrimMemory") ||
                    frame.className == "com.android.systemui.shade.ShadeControllerImpl" ||
                    frame.className.startsWith("com.android.systemui.keyguard.ResourceTrimmer")
            }?.className?.substringAfterLast('.') ?: "other"
            // For example, a level-40 trim reached through ActivityThread.handleTrimMemory is
            // named "... graphics trim 40 ActivityThread"; with no matching frame the suffix is
            // "other".
            Trace.beginSection("OneUI graphics trim ${chain.args[0]} $caller")
            try {
                chain.proceed()
            } finally {
                Trace.endSection()
            }
        }
        val shadeController = DexSymbols.findClass("com.android.systemui.shade.ShadeControllerImpl", loader)
        // A section for makeExpandedInvisible sits in the same trace, next to the trim sections.
        trace(compatibleDeclaredMethod(shadeController, "makeExpandedInvisible"), "ShadeController.makeExpandedInvisible")
        HookEntry.log("SHADE_PERF_GRAPHICS_TRIM_READY")
    }

    private fun trackQuickPanelComposition(loader: ClassLoader) {
        val composer = DexSymbols.findClass("androidx.compose.runtime.Composer", loader)
        val composableTargets = listOf(
            "com.android.systemui.samsung.quicksetting.ui.panel.SecQuickPanelSceneKt" to "QuickPanelSceneMain",
            "com.android.systemui.samsung.quicksetting.ui.SecQuickSettingSceneKt" to "SecQuickSettingSceneMain",
            "com.android.systemui.samsung.quicksetting.ui.panel.QuickSettingTilePanelKt" to "QuickSettingTilePanel",
            "com.android.systemui.samsung.quicksetting.ui.panel.SecQuickSettingHeaderKt" to "HeaderContainer",
        )
        // single requires exactly one void method with that name and a Composer parameter; zero or
        // several matches throw and abort this tracker.
        val composables = composableTargets.map { (owner, name) ->
            DexSymbols.findClass(owner, loader).declaredMethods.single {
                it.name == name && composer in it.parameterTypes && it.returnType == Void.TYPE
            }
        }
        val quickTileClass = DexSymbols.findClass(
            "com.android.systemui.samsung.quicksetting.domain.model.items.QuickTile",
            loader,
        )
        val tileSpec = compatibleDeclaredField(quickTileClass, "spec")
        // The QuickTile composable is matched by shape: eight parameters, the tile model at index
        // 2 and the Composer at index 5.
        val quickTile = DexSymbols.findClass(
            "com.android.systemui.samsung.quicksetting.ui.tiles.QuickTileKt",
            loader,
        ).declaredMethods.single {
            it.name == "QuickTile" &&
                it.parameterCount == 8 &&
                it.parameterTypes[2] == quickTileClass &&
                it.parameterTypes[5] == composer &&
                it.returnType == Void.TYPE
        }
        val mainLooper = Looper.getMainLooper()
        composables.forEach { method ->
            trace(method, "Compose ${method.name}") { Looper.myLooper() == mainLooper }
        }
        ModernHook.aroundMethod(quickTile) { chain ->
            if (Looper.myLooper() != mainLooper || !Trace.isEnabled()) {
                return@aroundMethod chain.proceed()
            }
            // Only short plain specs are shown; anything else is reported as "custom".
            val spec = (tileSpec.get(chain.args[2]) as? String)
                ?.takeIf { it.length in 1..48 && it.all { char -> char.isLetterOrDigit() || char == '_' || char == '-' } }
                ?: "custom"
            // For example, spec "wifi" yields "... QuickTile wifi", while a spec such as
            // "custom(pkg/.Svc)" fails the character check and is shown as "custom".
            Trace.beginSection("OneUI shade Compose QuickTile $spec")
            try {
                chain.proceed()
            } finally {
                Trace.endSection()
            }
        }
        HookEntry.log("SHADE_PERF_COMPOSE_PATHS_READY")
    }

    /**
     * Times main-thread isInteractiveForDisplay binder calls and logs each one that takes 2.5 ms
     * or longer, together with up to nine filtered caller frames.
     */
    private fun trackSlowPowerQueries(loader: ClassLoader) {
        val isInteractive = compatibleDeclaredMethod(
            DexSymbols.findClass("android.os.IPowerManager\$Stub\$Proxy", loader),
            "isInteractiveForDisplay",
            Int::class.java,
        )
        val mainLooper = Looper.getMainLooper()
        // Shared by every call of the hook. It is read and changed only on the main looper, and it
        // drops by one per slow call only, so at most ten slow calls are ever logged while fast
        // calls cost nothing.
        var reports = 10
        ModernHook.aroundMethod(isInteractive) { chain ->
            if (Looper.myLooper() != mainLooper || !Trace.isEnabled() || reports == 0) {
                return@aroundMethod chain.proceed()
            }
            val started = SystemClock.elapsedRealtimeNanos()
            // Timing happens in finally, so a call that throws is still measured and its exception
            // still propagates.
            try {
                chain.proceed()
            } finally {
                // Nanoseconds divided by 1000 give microseconds. For example, 3,100,000 ns gives
                // 3100 µs, which reaches the 2500 µs threshold.
                val elapsedMicros = (SystemClock.elapsedRealtimeNanos() - started) / 1_000L
                if (elapsedMicros >= 2_500L) {
                    reports--
                    val stack = Thread.currentThread().stackTrace
                        .asSequence()
                        .filter { frame ->
                            frame.className.startsWith("com.android.systemui.") ||
                                frame.className.startsWith("android.view.") ||
                                frame.className.startsWith("net.renvezo.galaxybar.") ||
                                frame.className.startsWith("net.renvezo.galaxyglass.")
                        }
                        .take(9)
                        .joinToString(" <- ") { "${it.className}.${it.methodName}" }
                    // Frames are listed innermost first and joined with " <- ", keeping only
                    // SystemUI, android.view and the module's own packages.
                    HookEntry.log("SHADE_PERF_POWER_CALL duration_us=$elapsedMicros callers=$stack")
                }
            }
        }
    }

    /**
     * Turns on Compose composition slices by placing a tracer in ComposerKt's static
     * compositionTracer field, but only if the field is empty. check throws IllegalStateException
     * when the field's type is not the expected SystemUI tracer class, and install catches and
     * logs it.
     */
    private fun enableCompositionSlices(loader: ClassLoader) {
        val tracerField = compatibleDeclaredField(
            DexSymbols.findClass("androidx.compose.runtime.ComposerKt", loader),
            "compositionTracer",
        )
        check(tracerField.type.name == "com.android.systemui.compose.CompositionSlicesTracing\$enable\$1")
        if (tracerField.get(null) == null) {
            tracerField.set(null, tracerField.type.getDeclaredConstructor().newInstance())
        }
        HookEntry.log("SHADE_PERF_COMPOSE_TRACE_READY")
    }

    /**
     * After each successful main-thread updateDisplayList, reports near-full-screen layers backed
     * by GraphicsLayerV29 whenever their size or compositing flag changes. Each report carries the
     * RenderNode unique id, a label, the size, the compositing flag and, when the draw block is
     * NodeCoordinator's lambda, the layout node identity, the layer block class and the measure
     * policy class.
     */
    private fun trackLayers(loader: ClassLoader, labelLayers: Boolean) {
        val ownerLayerClass = DexSymbols.findClass("androidx.compose.ui.platform.GraphicsLayerOwnerLayer", loader)
        val graphicsLayerRef = compatibleDeclaredField(ownerLayerClass, "graphicsLayer")
        val ownerView = compatibleDeclaredField(ownerLayerClass, "ownerView")
        val boundsSize = compatibleDeclaredField(ownerLayerClass, "size")
        val drawBlock = compatibleDeclaredField(ownerLayerClass, "drawBlock")
        val phase = compatibleDeclaredField(graphicsLayerRef.type, "impl")
        val graphicsLayerV29 = DexSymbols.findClass("androidx.compose.ui.graphics.layer.GraphicsLayerV29", loader)
        val ownedRenderNode = compatibleDeclaredField(graphicsLayerV29, "renderNode")
        val nodeCoordinatorClass = DexSymbols.findClass("androidx.compose.ui.node.NodeCoordinator", loader)
        val drawBlockListener = DexSymbols.findClass("androidx.compose.ui.node.NodeCoordinator\$drawBlock\$1", loader)
        // The coordinator is read from the field captured by the draw-block lambda; single
        // requires exactly one field of type NodeCoordinator.
        val coordinatorField = drawBlockListener.declaredFields.single { it.type == nodeCoordinatorClass }
            .apply { isAccessible = true }
        val layerBlock = compatibleDeclaredField(nodeCoordinatorClass, "layerBlock")
        val layoutNode = compatibleDeclaredField(nodeCoordinatorClass, "layoutNode")
        val measurePolicy = compatibleDeclaredField(layoutNode.type, "measurePolicy")
        val updateDisplayList = compatibleDeclaredMethod(ownerLayerClass, "updateDisplayList")
        val labelsByNode: Map<RenderNode, String>
        val reportLimit: Int
        // Labeling mode also requires tracing to be enabled for reports and allows 180 of them;
        // the plain mode allows 36.
        if (labelLayers) {
            labelsByNode = labelComposeRenderNodes(graphicsLayerV29, loader)
            reportLimit = 180
        } else {
            labelsByNode = emptyMap()
            reportLimit = 36
        }
        // Increases only after a report is emitted, so updates that change nothing do not use up
        // the limit.
        var reportCount = 0
        // Weak keys let render nodes that are no longer referenced leave the map without explicit
        // removal.
        val subjectToState = WeakHashMap<RenderNode, LayerState>()
        ModernHook.hookMethod(
            updateDisplayList,
            object : ModernHook.Callback() {
                override fun afterHookedMethod(param: ModernHook.Param) {
                    // Once the limit is reached or the original call threw, nothing is read or
                    // recorded.
                    if (reportCount >= reportLimit || param.hasThrowable()) {
                        return
                    }
                    if (Looper.myLooper() != Looper.getMainLooper() ||
                        (labelLayers && !Trace.isEnabled())
                    ) {
                        return
                    }
                    val layer = param.thisObject ?: return
                    // The packed size holds the width in the high 32 bits and the height in the low 32 bits.
                    val size = boundsSize.getLong(layer)
                    // For example, the packed value 0x0000043800000960 gives width 0x438 = 1080
                    // and height 0x960 = 2400.
                    val width = (size shr 32).toInt()
                    val height = size.toInt()
                    val view = ownerView.get(layer) as View
                    // On a 1080x2400 display, a layer passes only with width 1080 and a height
                    // from 1920 to 2400; shl 2 multiplies by four before the division by five.
                    val metrics = view.resources.displayMetrics
                    // Only full-width layers covering at least four fifths of the screen height are reported.
                    if (width != metrics.widthPixels || height !in (metrics.heightPixels shl 2) / 5..metrics.heightPixels) {
                        return
                    }
                    val implementation = phase.get(graphicsLayerRef.get(layer))
                    // Other layer implementations lack the renderNode field read below, so they
                    // are skipped.
                    if (!graphicsLayerV29.isInstance(implementation)) {
                        return
                    }
                    val renderNode = ownedRenderNode.get(implementation) as RenderNode
                    val compositing = renderNode.useCompositingLayer
                    val newState = LayerState(size, compositing)
                    // put returns the previous state, and data-class equality makes an unchanged
                    // size and flag return early. The first sighting and each change therefore
                    // report, and the map always holds the latest state.
                    if (subjectToState.put(renderNode, newState) == newState) {
                        return
                    }
                    val label = labelsByNode[renderNode] ?: "graphicsLayer"
                    val listener = drawBlock.get(layer)
                    // When the draw block is not the NodeCoordinator lambda, the coordinator and
                    // everything derived from it stay null and are logged as "null".
                    val coordinator = coordinatorField.takeIf { it.declaringClass.isInstance(listener) }?.get(listener)
                    val source = coordinator?.let { layerBlock.get(it) }?.javaClass?.name
                    val nodeFromCoordinator = coordinator?.let { layoutNode.get(it) }
                    val policy = nodeFromCoordinator?.let { measurePolicy.get(it) }?.javaClass?.name
                    // The identity hash in hex tells layout nodes apart across reports without
                    // calling their toString.
                    val nodeIdentity = nodeFromCoordinator?.let { System.identityHashCode(it).toString(16) }
                    if (Trace.isEnabled()) {
                        // A zero-length section places a marker with the layer details in the
                        // trace.
                        Trace.beginSection("Shade layer ${renderNode.uniqueId} $label ${width}x$height $compositing")
                        Trace.endSection()
                    }
                    HookEntry.log(
                        "SHADE_PERF_LAYER native=${renderNode.uniqueId} " +
                            "label=$label ${width}x$height compositing=$compositing " +
                            "layout=$nodeIdentity modifier=$source policy=$policy",
                    )
                    reportCount++
                }
            },
        )
        // The release hook exists only in labeling mode. It gives a section only to render nodes
        // the update hook recorded, and removing the entry means a node seen again reports afresh.
        if (labelLayers) {
            ModernHook.aroundMethod(compatibleDeclaredMethod(ownerLayerClass, "destroy")) { chain ->
                if (!Trace.isEnabled() || Looper.myLooper() != Looper.getMainLooper()) {
                    return@aroundMethod chain.proceed()
                }
                val implementation = phase.get(graphicsLayerRef.get(chain.thisObject))
                if (!graphicsLayerV29.isInstance(implementation)) {
                    return@aroundMethod chain.proceed()
                }
                val renderNode = ownedRenderNode.get(implementation) as RenderNode
                if (subjectToState.remove(renderNode) == null) {
                    return@aroundMethod chain.proceed()
                }
                val label = labelsByNode[renderNode] ?: "graphicsLayer"
                Trace.beginSection("Shade layer release ${renderNode.uniqueId} $label")
                try {
                    chain.proceed()
                } finally {
                    Trace.endSection()
                }
            }
        }
        HookEntry.log("SHADE_PERF_LAYER_TRACE_READY")
    }

    // Gives render nodes created while a GraphicsLayerV29 is constructed on the main thread a unique name.
    private fun labelComposeRenderNodes(
        graphicsLayerV29: Class<*>,
        loader: ClassLoader,
    ): Map<RenderNode, String> {
        val canvasHolder = DexSymbols.findClass("androidx.compose.ui.graphics.CanvasHolder", loader)
        val drawScope = DexSymbols.findClass("androidx.compose.ui.graphics.drawscope.CanvasDrawScope", loader)
        // The GraphicsLayerV29 constructor taking a long, a CanvasHolder and a CanvasDrawScope is
        // the one whose execution opens the labeling window.
        val constructor = graphicsLayerV29.getDeclaredConstructor(Long::class.java, canvasHolder, drawScope)
        val renderNodeConstructor = RenderNode::class.java.getDeclaredConstructor(String::class.java)
        val mainLooper = Looper.getMainLooper()
        val labelsByNode = WeakHashMap<RenderNode, String>()
        var labeledLayers = 0
        // These are captured by both hooks. canLabel is true only while that constructor runs on
        // the main looper, so only RenderNode("graphicsLayer") constructions inside it are
        // renamed.
        var canLabel = false
        val uncacheLabel = ModernHook.aroundMethod(renderNodeConstructor) { chain ->
            if (Looper.myLooper() != mainLooper || !canLabel || chain.args[0] != "graphicsLayer") {
                return@aroundMethod chain.proceed()
            }
            // The counter makes each name unique, so the third relabeled node ends in "-3";
            // proceed with the replaced argument passes the new name to the real constructor.
            val unique = "graphicsLayer-OneUI-${++labeledLayers}"
            val result = chain.proceed(arrayOf(unique))
            (chain.thisObject as? RenderNode)?.let { renderNode ->
                labelsByNode[renderNode] = unique
            }
            // The mapping is recorded after proceed, once thisObject is the constructed node.
            result
        }
        try {
            ModernHook.deoptimize(constructor)
            ModernHook.aroundMethod(constructor) { chain ->
                if (Looper.myLooper() != mainLooper || canLabel) {
                    return@aroundMethod chain.proceed()
                }
                canLabel = true
                try {
                    chain.proceed()
                } finally {
                    canLabel = false
                }
            }
        } catch (error: Exception) {
            // If deoptimizing or hooking the layer constructor fails, the RenderNode hook is
            // removed before rethrowing, so it is not left in place with nothing to set its flag.
            uncacheLabel.unhook()
            throw error
        }
        // Returns the live map, which keeps filling as layers are constructed; trackLayers holds
        // it by reference.
        return labelsByNode
    }

    /**
     * Puts sections named after each method around fling end and expansion finish on the panel
     * controller, temporary-view and swipe or scroll resets on the stack layout, and the row's
     * swipe-to-expand flag.
     */
    private fun trackPanelCleanup(loader: ClassLoader) {
        val panel = DexSymbols.findClass("com.android.systemui.shade.NotificationPanelViewController", loader)
        // javaPrimitiveType matches a primitive boolean parameter rather than the boxed Boolean
        // class.
        trace(panel, "onFlingEnd", Boolean::class.javaPrimitiveType!!)
        trace(panel, "notifyExpandingFinished")

        val stack = DexSymbols.findClass(
            "com.android.systemui.statusbar.notification.stack.NotificationStackScrollLayout",
            loader,
        )
        trace(stack, "clearTemporaryViewsInGroup", ViewGroup::class.java, String::class.java)
        trace(stack, "resetAllSwipeState")
        trace(stack, "resetScrollPosition")

        val row = DexSymbols.findClass("com.android.systemui.statusbar.notification.row.ExpandableNotificationRow", loader)
        trace(row, "setUserSwipingToExpandRow", Boolean::class.javaPrimitiveType!!)
    }

    /**
     * Traces the work-mode tile along several paths: the tile class, the quick tile model's state
     * flow, its composable, the policy label lookup, the mapper and icon loading. Each filter
     * keeps the sections to that tile.
     */
    private fun trackWorkTile(loader: ClassLoader) {
        val workTile = DexSymbols.findClass("com.android.systemui.qs.tiles.SWorkModeTile", loader)
        trace(compatibleDeclaredMethod(workTile, "getTileLabel"), "WorkMode.getTileLabel")
        trace(compatibleDeclaredMethod(workTile, "isAvailable"), "WorkMode.isAvailable")

        val quickTile = DexSymbols.findClass("com.android.systemui.samsung.quicksetting.domain.model.items.QuickTile", loader)
        val quickTileSpec = compatibleDeclaredField(quickTile, "spec")
        val quickTileTile = compatibleDeclaredField(quickTile, "tile")
        trace(
            compatibleDeclaredMethod(quickTile, "getTileStateFlow", String::class.java),
            "WorkMode.getTileStateFlow",
        ) { chain ->
            isWorkModeQuickTile(chain.thisObject, quickTileSpec, workTile, quickTileTile)
        }

        val composeKt = DexSymbols.findClass(
            "com.android.systemui.samsung.quicksetting.ui.tiles.QuickTileKt",
            loader,
        )
        val composeTile = composeKt.declaredMethods.single {
            it.name == "QuickTile" && it.parameterCount == 8 && it.parameterTypes[2] == quickTile
        }
        // Only the first matching composition logs the tile's implementation class.
        var loggedImplementation = false
        trace(composeTile, "WorkMode.compose") { chain ->
            if (!isWorkModeQuickTile(chain.args[2], quickTileSpec, workTile, quickTileTile)) {
                return@trace false
            }
            if (!loggedImplementation) {
                loggedImplementation = true
                HookEntry.log("SHADE_PERF_WORK_TILE_IMPL ${quickTileTile.get(chain.args[2])?.javaClass?.name}")
            }
            true
        }

        trace(
            compatibleDeclaredMethod(
                DexSymbols.findClass("com.android.systemui.qs.tileimpl.SQSTileImpl", loader),
                "isNonToggleTile",
            ),
            "WorkMode.isNonToggleTile",
        ) { chain -> workTile.isInstance(chain.thisObject) }
        trace(
            compatibleDeclaredMethod(
                DexSymbols.findClass("android.app.admin.DevicePolicyResourcesManager", loader),
                "getString",
                String::class.java,
                Supplier::class.java,
            ),
            "WorkMode.policyLabel",
        ) { chain -> chain.args[0] == "SystemUi.QS_WORK_PROFILE_LABEL" }

        val mapper = DexSymbols.findClass(
            "com.android.systemui.qs.tiles.impl.work.ui.mapper.WorkModeTileMapper",
            loader,
        )
        // single requires exactly one map method with two parameters on the mapper.
        trace(mapper.declaredMethods.single { it.name == "map" && it.parameterCount == 2 }, "WorkMode.map")

        // Resource ids of the work mode tile icons.
        val resourceIcon = DexSymbols.findClass("com.android.systemui.qs.tileimpl.QSTileImpl\$ResourceIcon", loader)
        val resId = compatibleDeclaredField(resourceIcon, "mResId")
        listOf("getDrawable", "getInvisibleDrawable").forEach { methodName ->
            trace(
                compatibleDeclaredMethod(resourceIcon, methodName, Context::class.java),
                "WorkMode.$methodName",
            ) { chain -> resId.getInt(chain.thisObject) == 0x7E08116C }
        }

        val drawableIcon = DexSymbols.findClass("com.android.systemui.qs.tileimpl.QSTileImpl\$DrawableIcon", loader)
        val drawableWithId = DexSymbols.findClass(
            "com.android.systemui.qs.tileimpl.QSTileImpl\$DrawableIconWithRes",
            loader,
        )
        val drawableId = compatibleDeclaredField(drawableWithId, "mId")
        listOf("getDrawable", "getInvisibleDrawable").forEach { methodName ->
            trace(
                compatibleDeclaredMethod(drawableIcon, methodName, Context::class.java),
                "WorkMode.loaded.$methodName",
            ) { chain ->
                drawableWithId.isInstance(chain.thisObject) &&
                    drawableId.getInt(chain.thisObject) in 0x7E080FEC..0x7E080FED
            }
        }
        HookEntry.log("SHADE_PERF_WORK_TILE_TRACE_READY")
    }

    /**
     * False for null. Otherwise true when the spec equals either "WorkMode" or "work", or when the
     * wrapped tile is an instance of the work tile class.
     */
    private fun isWorkModeQuickTile(
        quickTile: Any?,
        quickTileSpec: Field,
        workTile: Class<*>,
        quickTileTile: Field,
    ): Boolean =
        quickTile != null &&
            (
                quickTileSpec.get(quickTile) == "WorkMode" ||
                    quickTileSpec.get(quickTile) == "work" ||
                    workTile.isInstance(quickTileTile.get(quickTile))
                )

    /**
     * Resolves the method by name and parameter types and uses the bare method name as the section
     * suffix, so resetScrollPosition gets a section ending in "resetScrollPosition".
     */
    private fun trace(
        owner: Class<*>,
        methodName: String,
        vararg parameters: Class<*>,
    ) {
        trace(compatibleDeclaredMethod(owner, methodName, *parameters), methodName)
    }

    /**
     * include is evaluated only while tracing is enabled, and the default admits every call. The
     * section closes in finally, so a throwing method still leaves the trace balanced.
     */
    private fun trace(
        method: Method,
        name: String,
        include: (XposedInterface.Chain) -> Boolean = { true },
    ) {
        ModernHook.aroundMethod(method) { chain ->
            if (!Trace.isEnabled() || !include(chain)) {
                return@aroundMethod chain.proceed()
            }
            Trace.beginSection("OneUI shade $name")
            try {
                chain.proceed()
            } finally {
                Trace.endSection()
            }
        }
    }

    /**
     * dimensions is the packed width and height; data-class equality lets the layer hook spot a
     * repeated state with a single comparison.
     */
    private data class LayerState(val dimensions: Long, val compositing: Boolean)
}
