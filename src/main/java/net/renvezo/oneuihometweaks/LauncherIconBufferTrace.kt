/*
 * Adds system-trace markers around the launcher's floating icon open and close animation, and
 * renders each traced background drawable offscreen. The public install checks the SDK, display
 * build and launcher version, then hooks three PlayerImpl methods found by reflection. The
 * setupViews hook registers each player in a weak map with a numbered Observation. The apply hook
 * reads that map to mark the first animation frame. The background-lambda hook hands the view's
 * drawable to observeLayer, which copies it and renders it at 160×160 on a single worker thread.
 */
package net.renvezo.oneuihometweaks

import android.app.Application
import android.graphics.BlendMode
import android.graphics.Color
import android.graphics.HardwareBufferRenderer
import android.graphics.RenderNode
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.hardware.HardwareBuffer
import android.hardware.SyncFence
import android.os.Build
import android.os.Looper
import android.os.Trace
import android.view.View
import android.view.ViewGroup
import java.time.Duration
import java.util.WeakHashMap
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import net.renvezo.oneuihometweaks.compat.DexSymbols
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredMethod

object LauncherIconBufferTrace {
    /**
     * Edge length in pixels of both the copied drawable's bounds and the offscreen HardwareBuffer,
     * so the drawing fills the buffer exactly.
     */
    private const val BUFFER_SIZE = 160

    fun install(app: Application, loader: ClassLoader) {
        // Any mismatch returns silently, with no hooks and no log.
        if (Build.VERSION.SDK_INT != 37 ||
            !HookCompatibility.matchesClockBuild(Build.VERSION.SDK_INT, Build.DISPLAY)) return
        try {
            val version = app.packageManager.getPackageInfo(app.packageName, 0).longVersionCode
            if (!HookCompatibility.matchesLauncherVersion(Build.VERSION.SDK_INT, version)) return
            install(loader)
        } catch (e: Exception) {
            // Lookup failures in the private install, including the single() match below, surface
            // here as a log line instead of crashing the host.
            HookEntry.log("LAUNCHER_ICON_BUFFER_UNAVAILABLE ${e.javaClass.simpleName}: ${e.message}")
        }
    }

    private fun install(loader: ClassLoader) {
        val playerClass = DexSymbols.findClass("com.honeyspace.transition.anim.floating.PlayerImpl", loader)
        val setupClass = DexSymbols.findClass("com.honeyspace.transition.anim.floating.entity.SetupData", loader)
        val getContainerView = playerClass.compatibleDeclaredMethod("getContainerView").apply { isAccessible = true }
        val isForwardWindow = playerClass.compatibleDeclaredMethod("isForward").apply { isAccessible = true }
        val isForwardSetup = setupClass.compatibleDeclaredMethod("isForward").apply { isAccessible = true }
        val setupViews = playerClass.compatibleDeclaredMethod("setupViews", setupClass, View::class.java)
        val apply = playerClass.compatibleDeclaredMethod("apply", Float::class.javaPrimitiveType)
        // Fails early when the foreground setup method is missing.
        playerClass.compatibleDeclaredMethod(
            "setupForegroundView", View::class.java, Drawable::class.java
        )
        // Match the compiler-generated lambda by name and parameter shape.
        val setupBackground = playerClass.declaredMethods.single {
            // single() throws when zero or several methods match this shape, so an ambiguous
            // lambda aborts installation.
            it.name == "setupBackgroundView\$lambda\$0\$1" &&
                it.parameterCount == 4 &&
                it.parameterTypes[1] == View::class.java &&
                it.parameterTypes[3] == playerClass
        }

        val mainThread = Looper.getMainLooper()
        // Weak keys let finished players be collected; the map is only touched from hooks that
        // first check for the main looper.
        val trackedPlayers = WeakHashMap<Any, Observation>()
        // One thread, so offscreen renders run one at a time in submission order.
        val observer = Executors.newSingleThreadExecutor { Thread(it, "HomeIconBufferTrace") }
        // Caps pending renders at two; extra layers are skipped, not queued.
        val asyncSlots = Semaphore(2)
        val geometryTracer: LauncherIconGeometry? = null
        // Only changed on the main thread, so a plain var suffices; e.g. the third forward setup
        // yields the label "OneUI icon open 3".
        var observationCount = 0
        val handles = mutableListOf<ModernHook.Handle>()
        try {
            handles += ModernHook.aroundMethod(setupViews) { chain ->
                if (Looper.myLooper() != mainThread || !Trace.isEnabled()) chain.proceed()
                else {
                    val forward = isForwardSetup(chain.args[0]) == true
                    val name = "OneUI icon ${if (forward) "open" else "close"} ${++observationCount}"
                    chain.thisObject?.let { trackedPlayers[it] = Observation(name, observationCount) }
                    Trace.beginSection("$name setup")
                    try { chain.proceed() } finally { Trace.endSection() }
                }
            }
            handles += ModernHook.aroundMethod(apply) { chain ->
                val player = chain.thisObject
                if (player == null || Looper.myLooper() != mainThread || !Trace.isEnabled()) chain.proceed() else {
                    val observation = trackedPlayers[player]
                        ?: geometryTracer?.let {
                            val forward = isForwardWindow(player) == true
                            val name = "OneUI icon ${if (forward) "open" else "close"} ${++observationCount}"
                            Observation(name, observationCount).also { trackedPlayers[player] = it }
                        }
                    // firstFrame makes this marker fire once per observation, not on every apply
                    // call.
                    if (observation != null && !observation.firstFrame) {
                        observation.firstFrame = true
                        val container = getContainerView(player) as? ViewGroup
                        // Reads the backgrounds of the first two container children by class name,
                        // falling back to "none", e.g. "first frame none/none".
                        val phone = container?.getChildAt(0)?.background?.javaClass?.simpleName ?: "none"
                        val monet = container?.getChildAt(1)?.background?.javaClass?.simpleName ?: "none"
                        Trace.beginSection("${observation.label} first frame $phone/$monet")
                        Trace.endSection()
                    }
                    val result = chain.proceed()
                    if (geometryTracer != null && observation != null && observation.geometryFrames < 90) {
                        val container = getContainerView(player) as? ViewGroup
                        if (container != null) geometryTracer.trace(
                            observation.id, ++observation.geometryFrames, container
                        )
                    }
                    result
                }
            }
            handles += ModernHook.aroundMethod(setupBackground) { chain ->
                val result = chain.proceed()
                // Argument positions follow the shape matched above: index 1 is the View, index 3
                // the player.
                val player = chain.args[3]
                val view = chain.args[1] as? View
                if (player != null && view != null && Looper.myLooper() == mainThread && Trace.isEnabled()) {
                    // Only players already registered by the setupViews hook are observed.
                    trackedPlayers[player]?.let { observeLayer(it, view, "background", asyncSlots, observer) }
                }
                result
            }
            HookEntry.log("LAUNCHER_ICON_BUFFER_TRACE_READY deoptimized=0")
            // Stops the worker when this hook generation is retired; later submissions are
            // rejected and handled in observeLayer.
            ModernHook.onGenerationRetired { observer.shutdown() }
        } catch (e: Exception) {
            // Rolls back hooks already installed, newest first, before rethrowing.
            handles.asReversed().forEach { it.unhook() }
            observer.shutdown()
            throw e
        }
    }

    private fun observeLayer(
        player: Observation,
        view: View,
        role: String,
        asyncSlots: Semaphore,
        observer: Executor
    ) {
        val drawable = view.background ?: return
        val prefix = "${player.label} $role ${drawable.javaClass.simpleName}"
        Trace.beginSection("$prefix source")
        try {
            // Animatable drawables are skipped before a slot is taken, so this return needs no
            // release.
            val isStatic = drawable !is Animatable
            if (!isStatic || !asyncSlots.tryAcquire()) return
            val draw = try {
                // Re-inflate the current drawable state instead of capturing a shared mutable Drawable.
                drawable.constantState?.newDrawable(view.resources, view.context.theme)
                    ?.mutate()
                    ?.apply {
                        // Copies state, level, direction and alpha so the copy draws the same
                        // appearance as the live drawable, without sharing its state array.
                        state = drawable.state.copyOf()
                        level = drawable.level
                        layoutDirection = drawable.layoutDirection
                        alpha = drawable.alpha
                        setBounds(0, 0, BUFFER_SIZE, BUFFER_SIZE)
                    }
            } catch (_: RuntimeException) {
                null
            } ?: run {
                asyncSlots.release()
                return
            }
            // If inflation returned the live instance itself, it is not drawn on the worker.
            if (draw === drawable) { asyncSlots.release(); return }
            // The async section starts here on the main thread and is ended with the same name and
            // cookie on every exit: worker success, worker exception, or rejection.
            Trace.beginAsyncSection("$prefix prepare", player.id)
            try {
                observer.execute {
                    try {
                        val ready = drawAndAwait(draw)
                        if (ready) {
                            Trace.beginSection("$prefix ready")
                            Trace.endSection()
                        }
                    } catch (e: Exception) {
                        HookEntry.log("LAUNCHER_ICON_BUFFER_DRAW ${e.javaClass.simpleName}")
                    } finally {
                        Trace.endAsyncSection("$prefix prepare", player.id)
                        asyncSlots.release()
                    }
                }
            } catch (_: RejectedExecutionException) {
                // Rejection happens once the observer is shut down; the section and slot are
                // closed here since the task never runs.
                Trace.endAsyncSection("$prefix prepare", player.id)
                asyncSlots.release()
            }
        } finally {
            // Closes the "source" section on every path, including the early returns.
            Trace.endSection()
        }
    }

    private fun drawAndAwait(drawable: Drawable): Boolean {
        val node = RenderNode("Home icon diagnostic layer").apply {
            setPosition(0, 0, BUFFER_SIZE, BUFFER_SIZE)
        }
        node.beginRecording().let { canvas ->
            try {
                // Clears the recording to transparent so only the drawable's pixels are rendered.
                canvas.drawColor(Color.TRANSPARENT, BlendMode.CLEAR)
                drawable.draw(canvas)
            } finally {
                node.endRecording()
            }
        }
        try {
            return HardwareBuffer.create(
                BUFFER_SIZE,
                BUFFER_SIZE,
                HardwareBuffer.RGBA_8888,
                1,
                HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE or HardwareBuffer.USAGE_GPU_COLOR_OUTPUT or
                    HardwareBuffer.USAGE_COMPOSER_OVERLAY
            ).use { buffer ->
                HardwareBufferRenderer(buffer).use { renderer ->
                    renderer.setContentRoot(node)
                    val completion = CompletableFuture<SyncFence>()
                    // Runnable::run runs the callback directly on the thread that delivers the
                    // result.
                    renderer.obtainRenderRequest().draw(Runnable::run) { result ->
                        val fence = result.fence
                        // On failure the fence is closed and the future fails, which get()
                        // rethrows as an exception.
                        if (result.status != HardwareBufferRenderer.RenderResult.SUCCESS) {
                            fence.close()
                            completion.completeExceptionally(
                                IllegalStateException("GPU result ${result.status}")
                            )
                        } else if (!completion.complete(fence)) {
                            fence.close()
                        }
                    }
                    val fence = try {
                        // Waits at most 250 ms for the callback; with the fence wait below, one
                        // render blocks the worker for up to about 500 ms.
                        completion.get(250, TimeUnit.MILLISECONDS)
                    } catch (e: Exception) {
                        // A late SyncFence must not escape the call boundary.
                        if (!completion.cancel(false) && !completion.isCompletedExceptionally) {
                            completion.getNow(null)?.close()
                        }
                        throw e
                    }
                    // An invalid fence counts as ready; otherwise the result is whether the GPU
                    // signalled within 250 ms. use() closes the fence either way.
                    return fence.use { !it.isValid || it.await(Duration.ofMillis(250)) }
                }
            }
        } finally {
            // Frees the recorded display list whether rendering succeeded or threw.
            node.discardDisplayList()
        }
    }

    /**
     * Per-player trace state; id doubles as the async-section cookie.
     */
    private class Observation(val label: String, val id: Int) {
        /**
         * Set after the first apply call so later frames skip the first-frame marker.
         */
        var firstFrame = false
        var geometryFrames = 0
    }
}
