/*
 * Runs a copy of OneUI Home's closing spring on a worker thread, traces it beside the stock spring
 * and, when driving surfaces, takes over writing the closing window and icon surfaces. A closing
 * startSpring opens a CloseScope, and the spring start callback inside it calls launch. launch
 * creates the single active Trial and prepares the replay, the relayer playback and the window
 * calculator on the worker. On each stock frame the clock dispatch hook posts mirror to the
 * worker, and offer records a Reference built from the stock surfaces. compare checks the worker's
 * window against that Reference, and after two consecutive matches tryClaim passes the surfaces to
 * driveSurfaces, which submits them every vsync. Stock resets, cancels, target changes, failures
 * or the 3500 ms expiry call finish, which falls back through the handoff, detaches the observer
 * on the main thread and closes the playback on the worker.
 */
package net.renvezo.oneuihometweaks

import android.animation.ValueAnimator
import android.app.Application
import android.content.Context
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.os.Trace
import android.view.AttachedSurfaceControl
import android.view.Choreographer
import android.view.Display
import android.view.SurfaceControl
import android.view.View
import android.view.ViewGroup
import java.lang.ref.WeakReference
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import net.renvezo.oneuihometweaks.compat.DexSymbols
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredField
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredMethod

// Replays OneUI Home's closing spring on a worker thread and traces it against the
// stock animation. When created for closing surfaces it also drives the window and
// icon surfaces from the worker once the replay has matched the stock frames.
internal class LauncherSpringReplayProbe private constructor(
    loader: ClassLoader,
    private val onSurfacesRetired: ((Any) -> Unit)?,
) {
    /**
     * Returned by earlyTarget for a player; claimAtRelease uses the handoff to claim early, app as
     * the window surface to write, and window as the view passed to claimEarly.
     */
    class EarlyTarget(
        val handoff: LauncherDirectClosingFrames.Handoff,
        val app: SurfaceControl,
        val window: View,
    )

    /**
     * Supplied by the owner of this probe; claimAtRelease invokes it with the player, and a null
     * callback or a null result means no early claim is made.
     */
    var earlyTarget: ((Any) -> EarlyTarget?)? = null

    /**
     * True only for instances made by forClosingSurfaces; install passes null, so that instance
     * only traces and never touches surfaces.
     */
    private val drivesSurfaces = onSurfacesRetired != null
    /**
     * Main-thread handler: finish, detach and retire are posted here from other threads, and
     * onMain compares the current looper against its looper.
     */
    private val main = Handler(Looper.getMainLooper())
    private val replay = LauncherSpringReplay(loader)
    private val clock = LauncherSpringFrameClock(loader)
    /**
     * Present only when driving surfaces; preserveMidpoint and driveSurfaces return without doing
     * anything when it is null.
     */
    private val writer = if (drivesSurfaces) LauncherSurfaceFrameWriter() else null
    /**
     * Reflective handles on Choreographer getters; currentFrameTime reads the frame time, and the
     * clock dispatch hook reads the vsync id for relayed frame callbacks.
     */
    private val frameTime = Choreographer::class.java
        .compatibleDeclaredMethod("getFrameTimeNanos").apply { isAccessible = true }
    private val vsyncId = Choreographer::class.java
        .compatibleDeclaredMethod("getVsyncId").apply { isAccessible = true }
    /**
     * Worker handler and thread are created lazily by the first launch and cleared by retire;
     * while they are null, the hooks that post to the worker pass through.
     */
    private var executor: Handler? = null
    private var worker: HandlerThread? = null
    /**
     * Set once in installHooks; null when the geometry couldn't be built, which makes offer,
     * claimAtRelease and the tracking and apply hooks do nothing.
     */
    private var windowGeometry: LauncherWindowGeometry? = null
    /**
     * Reads a spring seed from the player and the stock animation; assigned only when driving
     * surfaces, so earlyStockFrame and offer find no seed otherwise.
     */
    private var readStockSeed: ((Any, Any) -> LauncherWindowGeometry.SpringSeed?)? = null
    /**
     * Non-null only while a closing startSpring call is proceeding; the spring start callback hook
     * launches a trial only while this is set.
     */
    private var followingClose: CloseScope? = null
    /**
     * Recorded by the setup hook for an iconless gesture close and consumed by the next
     * startSpring of the same player; reset, a new setup or retire clears it.
     */
    private var targetlessSetup: TargetlessClose? = null
    /**
     * Incremented once per launched trial and written as a trace counter, so stock and detached
     * samples of the same trial can be paired.
     */
    private var token = 0L
    /**
     * At most one trial exists at a time; finish clears this only if it still holds the trial
     * being finished, so a newer trial is left alone.
     */
    private var active: Trial? = null
    /**
     * Set once by retire; after that the startSpring, start callback and setup hooks pass straight
     * through.
     */
    private var retired = false

    private fun installHooks(loader: ClassLoader) {
        // Lookups before the try block throw straight to the caller; at that point no hook is
        // installed yet, so there is nothing to undo.
        val player = DexSymbols.findClass("com.honeyspace.transition.anim.floating.PlayerImpl", loader)
        val input = DexSymbols.findClass(
            "com.honeyspace.transition.anim.floating.entity.FloatingInputData",
            loader,
        )
        val handleStart = player.compatibleDeclaredMethod(
            "startSpring",
            input,
            DexSymbols.findClass("com.honeyspace.transition.anim.floating.entity.DesktopInputData", loader),
        )
        val forward = input.compatibleDeclaredMethod("isForward")
        val fromLock = input.compatibleDeclaredMethod("getStartFromLock")
        val fromExtraDisplay = input.compatibleDeclaredMethod("getStartFromExtraDisplay")
        val finalPosition = replay.animationType.compatibleDeclaredMethod(
            "animateToFinalPosition",
            Rect::class.java,
        )
        val getSpringRelayer = player.compatibleDeclaredMethod("getSpringRelayer")
        // Relayer support is optional: when it fails, the deliver and relayer hooks are skipped,
        // and launch then stops at the unsupported mark for any close that has a relayer.
        val relayerReplay = try {
            LauncherSpringRelayerReplay(getSpringRelayer.returnType, loader)
        } catch (throwable: Exception) {
            HookEntry.log("LAUNCHER_SPRING_RELAYER_UNAVAILABLE ${throwable.javaClass.simpleName}")
            null
        }
        // Geometry is optional; without it there is no window tracing, no tracking hook and no
        // calculator, and launch returns at its surface check when driving surfaces.
        val geometry = try {
            LauncherWindowGeometry(player, input)
        } catch (throwable: Exception) {
            HookEntry.log("LAUNCHER_SPRING_WINDOW_GEOMETRY_UNAVAILABLE ${throwable.javaClass.simpleName}")
            null
        }.also { windowGeometry = it }
        // The calculator needs geometry; a failure here leaves it null, which also blocks any
        // surface-driving launch.
        val calculator = geometry?.let {
            try {
                it.springCalculator(loader)
            } catch (throwable: Exception) {
                HookEntry.log("LAUNCHER_SPRING_CALCULATOR_UNAVAILABLE ${throwable.javaClass.simpleName}")
                null
            }
        }
        // The stock seed reader is only needed for surface driving; if it is missing, trials run
        // without a geometry seed.
        if (drivesSurfaces) {
            try {
                readStockSeed = calculator?.captureStockSeed(loader)
            } catch (throwable: Exception) {
                HookEntry.log("LAUNCHER_SPRING_GEOMETRY_SEED_UNAVAILABLE ${throwable.javaClass.simpleName}")
            }
        }
        // Collects every installed hook so that a failure later in the block can undo them in
        // reverse order.
        val handles = mutableListOf<ModernHook.Handle>()
        try {
            // The player lifecycle hooks exist only when driving surfaces; each of these calls
            // ends the trial for its player before the stock call runs.
            if (drivesSurfaces) {
                val getFinalRemoteTargets = player.compatibleDeclaredMethod(
                    "getFinalRemoteTargets",
                )
                val getUnfilteredApps = getFinalRemoteTargets.returnType
                    .compatibleDeclaredMethod("getUnfilteredApps")
                listOf(
                    player.compatibleDeclaredMethod("reset"),
                    player.compatibleDeclaredMethod("pauseAnimation"),
                    player.compatibleDeclaredMethod("cancelAnimation"),
                    player.compatibleDeclaredMethod("endAnimation"),
                    player.compatibleDeclaredMethod("finish"),
                    player.compatibleDeclaredMethod("setSpringRelayer", getSpringRelayer.returnType),
                    player.compatibleDeclaredMethod(
                        "targetsUpdate",
                        getFinalRemoteTargets.returnType,
                        Integer.TYPE,
                    ),
                    player.compatibleDeclaredMethod(
                        "swapAppTargets",
                        getUnfilteredApps.returnType,
                        Integer.TYPE,
                    ),
                ).forEach { method ->
                    handles += ModernHook.aroundMethod(method) { chain ->
                        val trial = active
                        // A reset on the main thread clears a pending targetless setup for the
                        // same player even when no trial is active.
                        val terminal = onMain() && method.name == "reset"
                        if (terminal && targetlessSetup?.player?.get() === chain.thisObject) {
                            targetlessSetup = null
                        }
                        // Only intercepts on the main thread, and only for the player that owns
                        // the active trial; any other call runs unchanged.
                        if (!onMain() || trial == null || trial.player.get() !== chain.thisObject) {
                            chain.proceed()
                        } else {
                            // Picks the handoff in the same order finish uses (rendering, then
                            // reference, then targetless) so that the stock call runs inside its
                            // target replacement.
                            val handoff = trial.rendering?.handoff
                                ?: trial.reference?.handoff
                                ?: trial.targetless?.handoff
                            finish(trial)
                            if (handoff == null) {
                                chain.proceed()
                            } else {
                                // The stock call runs inside the handoff's target replacement
                                // after finish has made the handoff fall back.
                                handoff.duringTargetReplacement { chain.proceed() }
                            }
                        }
                    }
                }
                // Both installers catch and log their own failures, so a missing targetless or
                // tracking hook doesn't undo the rest.
                installTargetlessSetup(player, loader, handles)
                geometry?.let { installTrackingUpdates(player, it, handles) }
            }
            relayerReplay?.let { current ->
                handles += ModernHook.aroundMethod(current.deliver) { chain ->
                    val trial = active
                    // A tick exists only after a clock dispatch on the clock's own handler with a
                    // relayer, so relayer deliveries before the first such frame pass through.
                    val tick = trial?.lastStockTick
                    if (!onMain() || trial == null || tick == null ||
                        trial.stockRelayer?.get() !== chain.args[0]
                    ) {
                        return@aroundMethod chain.proceed()
                    }
                    // Keeping the reference from before delivery shows whether offer built a new
                    // one while the relayer was delivering.
                    val previous = trial.reference
                    // Saved and restored rather than cleared, so a nested delivery leaves the
                    // outer flag intact; stockFrameTime and delayedStockVsync depend on this flag.
                    val wasDelivering = trial.deliveringRelayer
                    trial.deliveringRelayer = true
                    val result = try {
                        chain.proceed()
                    } finally {
                        trial.deliveringRelayer = wasDelivering
                    }
                    val current = trial.reference
                    // Posts a comparison only for a new reference stamped with this tick's frame
                    // time; compare itself still drops it unless the worker has mirrored that same
                    // frame.
                    if (active === trial && trial.rendering == null &&
                        current != null && current !== previous &&
                        current.frameNanos == tick.frameNanos
                    ) {
                        executor?.post { compare(trial, current) }
                    }
                    result
                }
                // Any stock mutation of the trial's relayer ends the trial, with one exception
                // handled below.
                val type = current.type
                listOf(
                    type.compatibleDeclaredMethod("reset", RectF::class.java, java.lang.Float.TYPE),
                    type.compatibleDeclaredMethod("setPosition", RectF::class.java, java.lang.Float.TYPE),
                    type.compatibleDeclaredMethod(
                        "animateToFinalPosition",
                        RectF::class.java,
                        java.lang.Float.TYPE,
                    ),
                    type.compatibleDeclaredMethod(
                        "stiffnessControl",
                        java.lang.Float.TYPE,
                        java.lang.Float.TYPE,
                        java.lang.Long.TYPE,
                    ),
                    type.compatibleDeclaredMethod("cancelStiffnessControl", java.lang.Float.TYPE),
                    type.compatibleDeclaredMethod("clear"),
                ).forEach { method ->
                    handles += ModernHook.aroundMethod(method) { chain ->
                        val trial = active
                        if (onMain() && trial != null &&
                            trial.stockRelayer?.get() === chain.thisObject
                        ) {
                            // animateToFinalPosition from inside a stock clock dispatch that
                            // already updated the stock spring keeps the trial running.
                            if (method.name == "animateToFinalPosition" &&
                                trial.dispatchingStockClock && trial.stockUpdated
                            ) {
                                return@aroundMethod chain.proceed()
                            }
                            // The same handoff choice and replacement wrapping as the player
                            // hooks, so surfaces fall back before the relayer changes.
                            val handoff = trial.rendering?.handoff
                                ?: trial.reference?.handoff
                                ?: trial.targetless?.handoff
                            finish(trial)
                            if (handoff == null) {
                                chain.proceed()
                            } else {
                                handoff.duringTargetReplacement { chain.proceed() }
                            }
                        } else {
                            chain.proceed()
                        }
                    }
                }
            }
            handles += ModernHook.aroundMethod(clock.dispatch) { chain ->
                val trial = active
                val executor = executor
                // After a claim without a relayer, dispatches no longer feed the trial; with a
                // relayer, tick bookkeeping continues because stockFrameTime and delayedStockVsync
                // still read lastStockTick.
                if (!onMain() || trial == null || executor == null || trial.cancelled.get() ||
                    (trial.rendering != null && trial.stockRelayer == null)
                ) {
                    return@aroundMethod chain.proceed()
                }
                // Null when not called inside a frame or when neither driving nor tracing; then no
                // tick is built and nothing is mirrored.
                val frameNanos = currentFrameTime()
                val dispatchTime = chain.args[0] as Long
                val relayed = trial.stockRelayer != null
                // With a stock relayer, only dispatches on the clock's own handler count
                // as frame callbacks.
                val frameCallback = !relayed || clock.isThreadHandler(chain.thisObject)
                // The vsync id is read only for relayed frame callbacks; every other tick carries
                // 0, which delayedStockVsync then returns.
                val tick = frameNanos?.let {
                    LauncherSpringFrameClock.StockTick(
                        it,
                        dispatchTime,
                        if (relayed && frameCallback) {
                            vsyncId.invoke(Choreographer.getInstance()) as Long
                        } else 0L,
                    )
                }
                // Only relayed frame-callback ticks are stored, so the deliver hook and
                // stockFrameTime see the frame that drove the relayer.
                if (relayed && frameCallback && tick != null) trial.lastStockTick = tick
                // Cleared before the stock runs; the observation's sample callback sets it when
                // the stock spring produces a sample in this dispatch.
                trial.stockUpdated = false
                // Saved and restored so nested dispatches don't lose the outer state, which the
                // animateToFinalPosition exception in the relayer hook reads.
                val previousDispatch = trial.dispatchingStockClock
                trial.dispatchingStockClock = frameCallback
                val result = try {
                    chain.proceed()
                } finally {
                    trial.dispatchingStockClock = previousDispatch
                }
                // The worker mirrors only frame callbacks that either have a relayer or actually
                // updated the stock spring, and only while the trial is still active and
                // unclaimed.
                if (active === trial && trial.rendering == null && tick != null &&
                    frameCallback && (relayed || trial.stockUpdated)
                ) {
                    val current = trial.reference
                    // Relayer paths compare from the relayer delivery instead.
                    val sample = if (relayed) {
                        null
                    } else {
                        current?.takeIf { it.frameNanos == frameNanos }
                    }
                    // mirror runs on the worker after the stock has processed the same tick, so
                    // both sides advance for one frame time.
                    executor.post { mirror(trial, tick, sample) }
                }
                result
            }
            handles += ModernHook.aroundMethod(handleStart) { chain ->
                val inputData = chain.args[0]
                val player = chain.thisObject
                // Without surface driving the probe only works while tracing is enabled; otherwise
                // startSpring runs untouched.
                if (!onMain() || retired || !(drivesSurfaces || Trace.isEnabled()) ||
                    inputData == null || player == null
                ) {
                    return@aroundMethod chain.proceed()
                }
                // When driving surfaces, any new spring start ends the previous trial, whichever
                // player owns it.
                if (drivesSurfaces) active?.let(::finish)
                val previous = followingClose
                // A close has no desktop input and reports not forward, not from lock and not from
                // an extra display; a null result from any getter fails its equality check and
                // disqualifies the close.
                val closes = chain.args[1] == null && forward.invoke(inputData) == false &&
                    fromLock.invoke(inputData) == false && fromExtraDisplay.invoke(inputData) == false
                // A targetless setup is consumed only by a start on the same player and is cleared
                // once taken.
                val targetless = targetlessSetup?.takeIf { it.player.get() === player }
                if (targetless != null) targetlessSetup = null
                followingClose = if (closes) {
                    CloseScope(player, inputData, targetless)
                } else {
                    null
                }
                // The previous scope is restored after the call, so a nested start leaves the
                // outer scope in place and nothing remains after the outermost call.
                try {
                    chain.proceed()
                } finally {
                    followingClose = previous
                }
            }
            // Here thisObject is the stock animation, passed to launch as the stock; the relayer
            // comes from the scope's player.
            handles += ModernHook.aroundMethod(replay.startCallback) { chain ->
                val player = chain.thisObject
                val scope = followingClose
                // ValueAnimator.areAnimatorsEnabled is false when the animator duration scale is
                // zero, and no trial is launched then.
                if (!retired && onMain() && scope != null && player != null &&
                    ValueAnimator.areAnimatorsEnabled()
                ) {
                    val window = chain.args[0] as? Context
                    val v = chain.args[1] as? PointF
                    if (window != null && v != null) {
                        launch(
                            player,
                            window,
                            v,
                            scope,
                            geometry,
                            calculator,
                            getSpringRelayer.invoke(scope.player),
                            relayerReplay,
                        )
                    }
                }
                // The stock start always proceeds, whether or not launch created a trial.
                chain.proceed()
            }

            // Traces the stock window on each apply of the trial's player, and only when the
            // trial's launch captured window geometry.
            if (geometry != null) {
                val apply = player.compatibleDeclaredMethod("apply", java.lang.Float.TYPE)
                handles += ModernHook.aroundMethod(apply) { chain ->
                    val player = chain.thisObject
                    val trial = active
                    if (Trace.isEnabled() && onMain() && player != null &&
                        trial != null && trial.player.get() === player && trial.recordWindow
                    ) {
                        geometry.readStock(player)?.let {
                            traceWindow(STOCK_WINDOW, trial.token, it)
                        }
                    }
                    chain.proceed()
                }
            }

            // Compares the new Rect with the float target edge by edge; for example, a target left
            // of 10.0 matches a Rect left of 10, and any differing edge ends the trial.
            handles += ModernHook.aroundMethod(finalPosition) { chain ->
                val trial = active
                if (onMain() && trial != null && trial.stock.get() === chain.thisObject) {
                    (chain.args[0] as? Rect)?.let { next ->
                        if (!trial.sameTarget(next)) {
                            mark("OneUI spring target changed")
                            finish(trial)
                        }
                    }
                }
                chain.proceed()
            }
            // Cancel, clear or end of the trial's stock animation ends the trial before the stock
            // call runs.
            listOf("cancel", "clear", "end").forEach { methodName ->
                val method = replay.animationType.compatibleDeclaredMethod(methodName)
                handles += ModernHook.aroundMethod(method) { chain ->
                    val trial = active
                    if (onMain() && trial != null && trial.stock.get() === chain.thisObject) {
                        finish(trial)
                    }
                    chain.proceed()
                }
            }
            // Retire must run on the main thread, because hooks and the trial state are read
            // there.
            ModernHook.onGenerationRetired {
                if (onMain()) retire() else main.post { retire() }
            }
        } catch (throwable: Exception) {
            // Undoes the hooks installed so far in reverse order, retires the instance and
            // rethrows to the caller.
            handles.asReversed().forEach { it.unhook() }
            retire()
            throw throwable
        }
        HookEntry.log("LAUNCHER_SPRING_REPLAY_READY")
    }

    // Republishes the stock tracking after Launcher's position listener has run.
    private fun installTrackingUpdates(
        player: Class<*>,
        geometry: LauncherWindowGeometry,
        handles: MutableList<ModernHook.Handle>,
    ) {
        // Hooks the position listener lambda named here; a lookup failure is logged and tracking
        // is then updated only when offer runs.
        try {
            val method = player.compatibleDeclaredMethod(
                "registerPositionListener\$lambda\$1",
                player,
                View::class.java,
                ViewGroup::class.java,
                Rect::class.java,
            )
            handles += ModernHook.aroundMethod(method) { chain ->
                val result = chain.proceed()
                val owner = chain.args[0]
                val trial = active
                // The lambda's first argument is the player, which must own the active trial.
                if (onMain() && trial != null && owner != null && trial.player.get() === owner) {
                    try {
                        publishStockTracking(trial, owner, geometry)
                    } catch (throwable: Exception) {
                        // A tracking read failure cancels the trial through fail instead of
                        // breaking the stock listener.
                        fail(trial, throwable)
                    }
                }
                result
            }
        } catch (throwable: Exception) {
            HookEntry.log("LAUNCHER_CLOSE_TRACKING_WATCH_UNAVAILABLE ${throwable.javaClass.simpleName}")
        }
    }

    /**
     * State captured at a closing startSpring: the player, its input data and any targetless setup
     * consumed for this close.
     */
    private class CloseScope(
        val player: Any,
        val input: Any,
        val targetless: TargetlessClose?,
    )

    /**
     * An icon surface with the worker's own projection copy and the stock icon position, used for
     * pair matching and for writing.
     */
    private class IconFrame(
        val surface: SurfaceControl,
        val projection: LauncherIconPlaneProjection,
        val actual: LauncherIconPlaneProjection.Position,
    )

    /**
     * An iconless close whose handoff, root and app are fixed at the first eligible window; the
     * worker writes the submitted fields under this object's monitor, and preserveMidpoint reads
     * them under the same monitor.
     */
    private class TargetlessClose(player: Any, screen: View) {
        val player = WeakReference(player)
        val screen = WeakReference(screen)
        var handoff: LauncherDirectClosingFrames.Handoff? = null
        var root: AttachedSurfaceControl? = null
        var app: SurfaceControl? = null
        var submittedFrame: LauncherWindowGeometry.Frame? = null
        var submittedVsync = 0L
    }

    /**
     * One stock frame as seen on the main thread: its frame time, when it was observed, its vsync,
     * the surfaces, the window, the tracking, optional seeds and the worker offer that can claim
     * it.
     */
    private class Reference(
        val frameNanos: Long,
        val observedNanos: Long,
        val vsync: Long,
        val handoff: LauncherDirectClosingFrames.Handoff,
        val app: SurfaceControl,
        val icon: IconFrame?,
        val window: LauncherWindowGeometry.Frame,
        val tracking: LauncherWindowGeometry.Tracking,
        val geometrySeed: LauncherWindowGeometry.SpringSeed?,
        val relayerSeed: LauncherSpringRelayerReplay.Snapshot?,
        val horizontalSeed: LauncherHorizontalSpringState.Snapshot?,
        val workerOffer: LauncherDirectClosingFrames.WorkerOffer?,
    )

    /**
     * One replay attempt. Most fields are written on the main thread or on the worker; cancelled
     * is atomic and the fields crossing threads without a lock are volatile.
     */
    private inner class Trial(
        val token: Long,
        player: Any,
        stock: Any,
        stockRelayer: Any?,
        val targetless: TargetlessClose?,
        val relayerReplay: LauncherSpringRelayerReplay?,
        val target: RectF,
        val recordWindow: Boolean,
    ) {
        /**
         * Weak references so a trial doesn't keep Launcher objects alive; a cleared reference
         * simply makes the identity checks fail.
         */
        val player = WeakReference(player)
        val stock = WeakReference(stock)
        val stockRelayer = stockRelayer?.let(::WeakReference)
        /**
         * Set by fail and finish; worker callbacks check it first, and once set it is never
         * cleared.
         */
        val cancelled = AtomicBoolean()
        /**
         * Posted with a 3500 ms delay by launch and removed by finish, so a trial that is never
         * ended otherwise still finishes.
         */
        val expire = Runnable { finish(this) }
        var observation: LauncherSpringReplay.Observation? = null
        var playback: LauncherSpringFrameClock.Playback? = null
        var relay: LauncherSpringRelayerReplay.Playback? = null
        var motion: LauncherSpringReplay.Motion? = null
        var calculator: LauncherWindowGeometry.Calculator? = null
        var projection: LauncherIconPlaneProjection? = null
        var sourceProjection: LauncherIconPlaneProjection? = null
        var geometrySeed: LauncherWindowGeometry.SpringSeed? = null
        /**
         * After one failed seed read, neither offer nor earlyStockFrame tries again.
         */
        var seedReadFailed = false
        var seedApplied = false
        var relayerSeedCaptured = false
        /**
         * Counts horizontal-state captures; the first happens with a relayer seed, then a
         * targetless close may retry until MAX_HORIZONTAL_SAMPLES.
         */
        var horizontalSamples = 0
        @Volatile var horizontalSynced = false
        var lastStockTick: LauncherSpringFrameClock.StockTick? = null
        var stockUpdated = false
        var deliveringRelayer = false
        var dispatchingStockClock = false
        /**
         * The latest worker window; mirror and the display callback clear it, so a non-null value
         * means a window computed since then.
         */
        var lastWindow: LauncherWindowGeometry.Frame? = null
        val lastBounds = RectF()
        var lastProgress = 0f
        /**
         * The stock frame time of the last mirrored tick; compare and tryClaim act only on a
         * reference with this exact frame time.
         */
        var workerFrameTime = 0L
        var workerFinished = false
        /**
         * The last matching reference and the number of consecutive matches on the same surfaces;
         * tryClaim needs at least two.
         */
        var matched: Reference? = null
        var matchCount = 0
        /**
         * The frame time of the last comparison, so the same or an older frame is never counted
         * twice.
         */
        var lastCompared = 0L
        /**
         * The latest stock frame, written on the main thread by offer and read by compare and
         * tryClaim on the worker.
         */
        @Volatile var reference: Reference? = null
        /**
         * Set once surfaces are claimed, by tryClaim or claimAtRelease; from then on mirror and
         * compare stop and the stock clock no longer feeds comparisons.
         */
        @Volatile var rendering: Reference? = null
        @Volatile var early = false
        @Volatile var earlyIcon: IconFrame? = null
        // Latest stock tracking, published from the main thread and read by the worker.
        @Volatile var liveTracking: LauncherWindowGeometry.Tracking? = null

        /**
         * The worker is done only when the replay has reported its end and any relay playback has
         * stopped running.
         */
        fun workerIsDone(): Boolean = workerFinished && relay?.isRunning() != true

        /**
         * Exact float equality against the integer edges, so any one-pixel change counts as a new
         * target.
         */
        fun sameTarget(next: Rect): Boolean = target.left == next.left.toFloat() &&
            target.top == next.top.toFloat() && target.right == next.right.toFloat() &&
            target.bottom == next.bottom.toFloat()
    }

    private fun launch(
        stock: Any,
        context: Context,
        velocity: PointF,
        scope: CloseScope,
        windowGeometry: LauncherWindowGeometry?,
        springCalculator: LauncherWindowGeometry.SpringCalculator?,
        stockRelayer: Any?,
        relayerReplay: LauncherSpringRelayerReplay?,
    ) {
        try {
            // A null snapshot returns before anything else, so a running trial is left untouched.
            val snapshot = replay.snapshot(stock, context, velocity) ?: return
            // The previous trial is finished only once the new one can be snapshotted.
            active?.let(::finish)
            // A geometry snapshot failure is logged; when driving surfaces, the check below then
            // stops the launch.
            val geometry = windowGeometry?.let {
                try {
                    it.snapshot(scope.player, scope.input)
                } catch (throwable: Exception) {
                    HookEntry.log("LAUNCHER_SPRING_WINDOW_SNAPSHOT_FAILED ${throwable.javaClass.simpleName}")
                    null
                }
            }
            val relayerSnapshot = stockRelayer?.let { relayerReplay?.snapshot(it) }
            // With a stock relayer, the trial runs only if its state could be captured, so the
            // relayer replay starts from the same state.
            if (stockRelayer != null) {
                mark(
                    if (relayerSnapshot == null) {
                        "OneUI spring relayer unsupported state"
                    } else {
                        "OneUI spring relayer captured"
                    },
                )
                if (relayerSnapshot == null) return
            }
            if (drivesSurfaces && (geometry == null || springCalculator == null)) return
            // The worker thread is created once at display priority and reused by later trials
            // until retire quits it.
            val executor = executor ?: HandlerThread("HomeSpringReplay", Process.THREAD_PRIORITY_DISPLAY)
                .also {
                    worker = it
                    it.start()
                }.let { Handler(it.looper) }
                .also { this.executor = it }
            // Each trial gets a new token, so trace counters from consecutive closes stay apart.
            val nextToken = token + 1
            token = nextToken
            val trial = Trial(
                nextToken,
                scope.player,
                stock,
                stockRelayer,
                scope.targetless,
                relayerReplay,
                snapshot.target,
                geometry != null,
            )
            // Seeds the live tracking from the snapshot so that calculate has a value before the
            // first published update.
            if (geometry != null) trial.liveTracking = geometry.tracking
            // Set before the observer and the early claim, so hooks and callbacks that look up
            // active already see this trial.
            active = trial
            // An early claim is only made for a captured relayer with window geometry on a
            // close that has an icon target.
            val preparedLease = if (drivesSurfaces && relayerSnapshot != null && geometry != null &&
                scope.targetless == null
            ) {
                // An accepted early claim sets rendering on the trial and returns the tick at
                // which the worker starts writing surfaces.
                claimAtRelease(trial, scope.player, geometry)
            } else {
                null
            }
            // The sample callback marks stockUpdated, which the clock dispatch hook checks after
            // the stock has run, and traces the stock sample.
            trial.observation = replay.observe(
                stock,
                { bounds, progress ->
                    if (!trial.cancelled.get()) {
                        trial.stockUpdated = true
                        currentFrameTime()?.let {
                            traceSample(STOCK, trial.token, bounds, progress, it)
                        }
                    }
                },
                {
                    if (!trial.cancelled.get()) {
                        mark("OneUI spring stock finished")
                    }
                    if (onMain()) {
                        // When the stock finishes, a trial is finished only if it holds surfaces
                        // or a handoff; any other trial ends through its own hooks or the expiry.
                        if (trial.early || trial.reference != null || trial.targetless?.handoff != null) {
                            finish(trial)
                        }
                    }
                },
                true,
            )
            // Safety expiry: a trial still active after 3500 ms is finished on the main thread.
            main.postDelayed(trial.expire, 3500)
            executor.post {
                if (trial.cancelled.get()) return@post
                try {
                    // All playback objects are built on the worker, which later drives them; a
                    // trial cancelled in the meantime skips the setup.
                    val relayPlayback = relayerSnapshot?.let { captured ->
                        checkNotNull(relayerReplay).prepare(captured)
                    }
                    trial.relay = relayPlayback
                    trial.calculator = geometry?.let { captured ->
                        springCalculator?.let {
                            try {
                                it.prepare(context, captured)
                            } catch (throwable: Exception) {
                                HookEntry.log(
                                    "LAUNCHER_SPRING_WINDOW_PREPARE_FAILED ${throwable.javaClass.simpleName}",
                                )
                                null
                            }
                        }
                    }
                    // Each worker sample is traced at the mirrored frame time; without a relay it
                    // feeds calculate directly, with one it goes to the relay playback, and the
                    // clock playback callback below runs calculate.
                    val motion = replay.prepare(
                        snapshot,
                        { bounds, progress ->
                            if (!trial.cancelled.get()) {
                                traceSample(
                                    DETACHED,
                                    trial.token,
                                    bounds,
                                    progress,
                                    trial.workerFrameTime,
                                )
                                if (relayPlayback == null) {
                                    calculate(trial, bounds, progress)
                                } else {
                                    relayPlayback.offer(bounds, progress)
                                }
                            }
                        },
                        { trial.workerFinished = true; mark("OneUI spring detached finished") },
                    )
                    trial.motion = motion
                    trial.playback = clock.start(motion, relayPlayback) { bounds, progress ->
                        calculate(trial, bounds, progress)
                    }
                    mark("OneUI spring detached started")
                    // An early claim starts writing surfaces right away from the reference set by
                    // claimAtRelease, starting at the claim tick, and needs both the relay and the
                    // calculator to be ready.
                    if (preparedLease != null) {
                        check(relayPlayback != null && trial.calculator != null)
                        driveSurfaces(
                            trial,
                            checkNotNull(trial.rendering),
                            false,
                            preparedLease,
                        )
                    }
                } catch (throwable: Exception) {
                    HookEntry.log(
                        "LAUNCHER_SPRING_REPLAY_FAILED ${throwable.javaClass.simpleName}",
                    )
                    // A setup failure on the worker is handed back to the main thread and ends the
                    // trial only if it is still active.
                    main.post { if (active === trial) finish(trial) }
                }
            }
            mark("OneUI spring stock started")
        } catch (throwable: Exception) {
            // Any failure before or during setup ends whatever trial is active, including one just
            // created here.
            active?.let(::finish)
            HookEntry.log("LAUNCHER_SPRING_REPLAY_UNAVAILABLE ${throwable.javaClass.simpleName}")
        }
    }

    private fun claimAtRelease(
        trial: Trial,
        player: Any,
        geometry: LauncherWindowGeometry.Snapshot,
    ): LauncherSpringFrameClock.StockTick? {
        // Returns null whenever a precondition is missing, so launch falls back to the normal path
        // of matching first and claiming later.
        try {
            val target = earlyTarget?.invoke(player) ?: return null
            val windowGeometry = windowGeometry ?: return null
            val app = windowGeometry.readStock(player) ?: return null
            if (!target.app.isValid) return null
            val nanoTime = System.nanoTime()
            // The early tick is taken from the current nanoTime and uptime instead of a
            // Choreographer frame, and it carries no vsync id.
            val tick = LauncherSpringFrameClock.StockTick(nanoTime, SystemClock.uptimeMillis())
            // The early reference has no icon, seeds or offer; owns uses the icon attached later
            // through attachEarlyIcon.
            val early = Reference(
                frameNanos = nanoTime,
                observedNanos = nanoTime,
                vsync = 0L,
                handoff = target.handoff,
                app = target.app,
                icon = null,
                window = app,
                tracking = geometry.tracking,
                geometrySeed = null,
                relayerSeed = null,
                horizontalSeed = null,
                workerOffer = null,
            )
            // When claimEarly refuses, the trial stays non-early and continues on the normal path.
            if (!target.handoff.claimEarly(target.window)) {
                mark("OneUI closing early claim refused")
                return null
            }
            trial.early = true
            trial.rendering = early
            return tick
        } catch (throwable: Exception) {
            HookEntry.log("LAUNCHER_EARLY_CLOSE_CLAIM_FAILED ${throwable.javaClass.simpleName}")
            return null
        }
    }

    /**
     * Attaches the icon surface to an early trial of this owner; the worker gets its own copy of
     * the projection, and false means no such trial exists.
     */
    fun attachEarlyIcon(
        owner: Any,
        icon: SurfaceControl,
        projection: LauncherIconPlaneProjection,
        position: LauncherIconPlaneProjection.Position,
    ): Boolean {
        val trial = active?.takeIf {
            it.early && it.player.get() === owner && !it.cancelled.get()
        } ?: return false
        trial.earlyIcon = IconFrame(icon, projection.copyForWorker(), position)
        mark("OneUI closing early icon attached")
        return true
    }

    /**
     * True only while the active trial of this owner made an early claim and hasn't been
     * cancelled.
     */
    fun isEarly(owner: Any): Boolean {
        val trial = active ?: return false
        return trial.early && trial.player.get() === owner && !trial.cancelled.get()
    }

    /**
     * Reads the stock geometry seed for an early trial once; if a seed is already held or a read
     * failed, nothing more is done.
     */
    fun earlyStockFrame(owner: Any) {
        val trial = active?.takeIf {
            it.early && it.player.get() === owner && !it.cancelled.get()
        } ?: return
        if (trial.geometrySeed != null || trial.seedReadFailed) return
        try {
            val stock = trial.stock.get() ?: return
            val seed = readStockSeed?.invoke(owner, stock) ?: return
            trial.geometrySeed = seed
            mark("OneUI spring stock geometry captured")
            val executor = executor ?: return
            // The seed is applied on the worker only if the calculator is already prepared and no
            // seed has been applied yet.
            executor.post {
                val calculator = trial.calculator
                if (!trial.cancelled.get() && calculator != null && !trial.seedApplied) {
                    calculator.useStockSeed(seed)
                    trial.seedApplied = true
                    mark("OneUI spring stock geometry applied")
                }
            }
        } catch (throwable: Exception) {
            trial.seedReadFailed = true
            HookEntry.log("LAUNCHER_SPRING_GEOMETRY_SEED_FAILED ${throwable.javaClass.simpleName}")
        }
    }

    /**
     * Builds a reference for an icon close; it is ignored once surfaces are claimed and for
     * targetless trials, which use applyTargetlessWindow instead.
     */
    fun offer(
        owner: Any,
        pending: LauncherDirectClosingFrames.Pending,
        app: SurfaceControl,
        icon: SurfaceControl,
        projection: LauncherIconPlaneProjection,
        iconPosition: LauncherIconPlaneProjection.Position,
    ) {
        val trial = active?.takeIf {
            it.player.get() === owner && it.rendering == null && it.targetless == null
        } ?: return
        // The worker copy of the projection is reused while the caller passes the same projection
        // object, so recordComparison can treat the icon as the same surface.
        val workerProjection = trial.projection?.takeIf {
            trial.sourceProjection === projection
        } ?: projection.copyForWorker().also {
            trial.sourceProjection = projection
            trial.projection = it
        }
        offer(
            trial,
            pending.handoff,
            pending,
            app,
            IconFrame(icon, workerProjection, iconPosition),
        )
    }

    /**
     * Returns a function that routes the stock window update of a targetless close through
     * applyTargetlessWindow.
     */
    fun targetlessWindowUpdate(
        direct: LauncherDirectClosingFrames,
    ): (Any, View, () -> LauncherStockWindowUpdater.Window?, () -> Any?) -> Any? =
        { player, screen, readWindow, callOriginal ->
            applyTargetlessWindow(player, screen, readWindow, direct, callOriginal)
        }

    /**
     * Returns a function for the stock apply: an active targetless trial with a live screen goes
     * through applyTargetlessWindow, and anything else calls the original.
     */
    fun targetlessApply(
        direct: LauncherDirectClosingFrames,
        readWindow: (Any, View) -> LauncherStockWindowUpdater.Window?,
    ): (Any, () -> Any?) -> Any? = { player, callOriginal ->
        val trial = active?.takeIf {
            onMain() && it.player.get() === player && !it.cancelled.get()
        }
        val screen = trial?.targetless?.screen?.get()
        if (trial == null || screen == null) {
            callOriginal()
        } else {
            mark("OneUI closing no icon apply observed")
            applyTargetlessWindow(
                player,
                screen,
                { readWindow(player, screen) },
                direct,
                callOriginal,
            )
        }
    }

    // Commits the stock midpoint while the close is detached, using the last frame the
    // worker submitted (or the baseline window) and the latest of the known vsyncs.
    private fun preserveMidpoint(
        targetless: TargetlessClose,
        recovered: LauncherDirectClosingFrames.Pending,
        current: Reference,
        midpointVsync: Long,
    ): Boolean {
        val writer = writer ?: return false
        // Synchronized with the worker's submit in driveSurfaces, so the frame and vsync read here
        // belong to the same submission.
        val preserved = synchronized(targetless) {
            val frame = targetless.submittedFrame ?: current.window
            recovered.commitWhileDetached { transaction ->
                if (!writer.writeWindow(transaction, current.app, frame)) return@commitWhileDetached false
                transaction.setFrameTimeline(
                    max(midpointVsync, max(targetless.submittedVsync, current.vsync)),
                )
                true
            }
        }
        return preserved
    }

    /**
     * Wraps one stock targetless window update and decides whether the stock frame is committed,
     * offered to the worker or kept as the midpoint while the worker writes the window.
     */
    private fun applyTargetlessWindow(
        player: Any,
        screen: View,
        readWindow: () -> LauncherStockWindowUpdater.Window?,
        pendingFrames: LauncherDirectClosingFrames,
        callOriginal: () -> Any?,
    ): Any? {
        val trial = active?.takeIf {
            onMain() && it.player.get() === player && !it.cancelled.get()
        } ?: return callOriginal()
        val targetless = trial.targetless ?: return callOriginal()
        // A failing window read cancels the trial and leaves the original update to run.
        val window = try {
            readWindow()
        } catch (throwable: Exception) {
            fail(trial, throwable)
            return callOriginal()
        }
        val app = window?.app
        val rootView = screen.rootView
        val root = rootView.rootSurfaceControl
        // The stock window, screen, root surface and a stock frame time must all be present, and
        // once a handoff exists, the root and app must still be the same.
        if (app == null || targetless.screen.get() !== screen ||
            !screen.isAttachedToWindow || root == null ||
            stockFrameTime(trial) == null ||
            (targetless.root != null && (targetless.root !== root || targetless.app !== app))
        ) {
            // Only a trial that already has a handoff is finished; an ineligible first frame just
            // falls back to the stock call.
            if (targetless.handoff != null) {
                finish(trial)
            }
            mark(
                if (app == null) {
                    "OneUI closing no icon stock window not eligible"
                } else {
                    "OneUI closing no icon view or clock changed"
                },
            )
            return callOriginal()
        }

        var handoff = targetless.handoff
        // The first eligible frame creates the handoff and fixes its root and app; the handoff
        // callback finishes the trial only if it is still active.
        if (handoff == null) {
            handoff = pendingFrames.Handoff { if (active === trial) finish(trial) }
            targetless.handoff = handoff
            targetless.root = root
            targetless.app = app
            mark("OneUI closing no icon window eligible")
        }
        if (handoff.disabled) return callOriginal()
        // A null scope means the frames couldn't be captured, so the trial ends and the stock runs
        // normally.
        val scope = pendingFrames.begin(
            rootView,
            handoff,
            true,
            delayedStockVsync(player),
            player,
        ) ?: run {
            finish(trial)
            return callOriginal()
        }
        // If the stock call throws, the captured stock is restored and the trial finished before
        // the error propagates.
        val result = try {
            callOriginal()
        } catch (throwable: Throwable) {
            pendingFrames.end(scope)?.restoreStock()
            finish(trial)
            throw throwable
        }
        val pending = pendingFrames.end(scope)
        try {
            // If the stock call ended the trial, the result is returned without offering anything;
            // the finally block still restores the stock.
            if (active !== trial) {
                return result
            }
            val current = trial.rendering
            // Without pending frames, a reference is still offered when the scope saw a stock
            // frame, but with no worker offer.
            if (pending == null) {
                if (scope.observedStockFrame) {
                    offer(trial, handoff, null, app, null)
                }
                return result
            }
            // Before detaching, the frame is offered to the worker and committed; after a claim on
            // another app surface, nothing more is done.
            if (!pending.detachedStock || current == null || current.app !== app) {
                if (!pending.detachedStock) {
                    offer(trial, handoff, pending, app, null)
                    pending.commit()
                }
                return result
            }
            // The window can't be null here, because app came from it and was checked above.
            if (window == null) error("Required value was null.")
            // Only a stock window carrying the midpoint is kept; any other detached stock frame is
            // discarded.
            if (!window.carriesMidpoint()) {
                pending.discardStock()
                return result
            }
            val midpointVsync = delayedStockVsync(player)
            // If the midpoint can't be written, the trial ends and surfaces fall back.
            val originalFrame = preserveMidpoint(targetless, pending, current, midpointVsync)
            if (originalFrame) {
                mark("OneUI closing detached stock midpoint submitted")
            } else {
                finish(trial)
            }
            return result
        } catch (throwable: Exception) {
            fail(trial, throwable)
            return result
        } finally {
            // The captured stock state is restored on every path, including early returns and
            // failures.
            pending?.restoreStock()
        }
    }

    /**
     * Builds the reference for the current stock frame; each missing piece returns before it is
     * published, leaving the previous reference in place.
     */
    private fun offer(
        trial: Trial,
        handoff: LauncherDirectClosingFrames.Handoff,
        pendingFrames: LauncherDirectClosingFrames.Pending?,
        app: SurfaceControl,
        icon: IconFrame?,
    ) {
        // With a relayer this is non-null only during a delivery, so references are built only for
        // frames that drove the relayer.
        val frameNanos = stockFrameTime(trial) ?: return
        val observedNanos = System.nanoTime()
        val player = trial.player.get() ?: return
        val geometry = windowGeometry ?: return
        val window = geometry.readStock(player) ?: return
        // Publish the latest stock tracking before the reference is built.
        val tracking = publishStockTracking(trial, player, geometry) ?: return
        var geometrySeed = trial.geometrySeed
        // The geometry seed is read at most once per trial, and a failure stops further reads.
        if (geometrySeed == null && !trial.seedReadFailed) {
            try {
                val stock = trial.stock.get()
                geometrySeed = stock?.let { value -> readStockSeed?.invoke(player, value) }
                trial.geometrySeed = geometrySeed
                if (geometrySeed != null) {
                    mark("OneUI spring stock geometry captured")
                }
            } catch (throwable: Exception) {
                trial.seedReadFailed = true
                HookEntry.log("LAUNCHER_SPRING_GEOMETRY_SEED_FAILED ${throwable.javaClass.simpleName}")
            }
        }
        var relayerSeed: LauncherSpringRelayerReplay.Snapshot? = null
        // The relayer seed is captured only on the first offer made during a delivery; the flag is
        // set before the read, so a failed read is not retried.
        if (trial.deliveringRelayer && !trial.relayerSeedCaptured) {
            trial.relayerSeedCaptured = true
            try {
                val relayer = trial.stockRelayer?.get()
                relayerSeed = relayer?.let { trial.relayerReplay?.snapshot(it) }
                if (relayerSeed != null) {
                    mark("OneUI spring live relayer state captured")
                }
            } catch (throwable: Exception) {
                HookEntry.log("LAUNCHER_SPRING_RELAYER_REBASE_UNAVAILABLE ${throwable.javaClass.simpleName}")
            }
        }

        // The horizontal spring state is captured with a relayer seed, or for a bounded
        // number of further samples on a targetless close that is still unsynced.
        var horizontalSeed: LauncherHorizontalSpringState.Snapshot? = null
        // For example, a relayer seed sets the sample count from 0 to 1; a targetless close that
        // is still unsynced may then retry at counts 1 to 5, for six captures at most.
        val tryHorizontal = relayerSeed == null && trial.targetless != null &&
            trial.horizontalSamples > 0 &&
            trial.horizontalSamples < MAX_HORIZONTAL_SAMPLES &&
            !trial.horizontalSynced && trial.deliveringRelayer
        if (relayerSeed != null || tryHorizontal) {
            trial.horizontalSamples++
            try {
                val stock = trial.stock.get()
                horizontalSeed = stock?.let { replay.captureHorizontal(it) }
                if (horizontalSeed != null) {
                    mark("OneUI spring live horizontal state captured")
                }
            } catch (throwable: Exception) {
                HookEntry.log("LAUNCHER_SPRING_HORIZONTAL_STATE_UNAVAILABLE ${throwable.javaClass.simpleName}")
            }
        }

        // The worker offer posts its job to the worker and reports whether an icon is paired;
        // without a worker, offer returns before publishing a reference.
        val workerOffer = pendingFrames?.let {
            val executor = executor ?: return
            it.offerToWorker(
                { job -> executor.post(job) },
                icon != null,
            ) { offer ->
                mark(
                    if (offer.queued) {
                        if (icon == null) {
                            "OneUI closing targetless baseline queued for worker"
                        } else {
                            "OneUI closing pair baseline queued for worker"
                        }
                    } else {
                        if (icon == null) {
                            "OneUI closing targetless baseline committed on worker"
                        } else {
                            "OneUI closing pair baseline committed on worker"
                        }
                    },
                )
                // Each offer outcome tries to claim, and tryClaim accepts only when this offer
                // still belongs to the current matched reference.
                tryClaim(trial, offer)
            }
        }
        // The reference takes the seed stored on the trial, so a seed read by earlyStockFrame is
        // carried as well.
        trial.reference = Reference(
            frameNanos = frameNanos,
            observedNanos = observedNanos,
            vsync = pendingFrames?.stockVsync ?: 0L,
            handoff = handoff,
            app = app,
            icon = icon,
            window = window,
            tracking = tracking,
            geometrySeed = trial.geometrySeed,
            relayerSeed = relayerSeed,
            horizontalSeed = horizontalSeed,
            workerOffer = workerOffer,
        )
    }

    /**
     * Reads tracking from the player, given the last value; a result with a different identity is
     * stored for the worker and traced.
     */
    private fun publishStockTracking(
        trial: Trial,
        player: Any,
        geometry: LauncherWindowGeometry,
    ): LauncherWindowGeometry.Tracking? {
        val liveTracking = trial.liveTracking
        val tracking = geometry.readTracking(player, liveTracking) ?: return null
        if (tracking !== liveTracking) {
            trial.liveTracking = tracking
            mark("OneUI closing stock tracking changed")
            if (Trace.isEnabled()) {
                Trace.setCounter("OneUI closing tracking x", tracking.x.toLong())
                Trace.setCounter("OneUI closing tracking y", tracking.y.toLong())
                // Scale is traced in millionths; for example, 0.85 becomes 850000.
                Trace.setCounter("OneUI closing tracking scale x1e6",
                    (tracking.scale * 1_000_000f).toLong())
            }
        }
        return tracking
    }

    // Records a close without an icon target when Launcher's setup data matches that
    // state, and ends a targetless trial when its remote targets are replaced.
    private fun installTargetlessSetup(
        player: Class<*>,
        loader: ClassLoader,
        handles: MutableList<ModernHook.Handle>,
    ) {
        try {
            // A failed lookup disables targetless closes and is logged, while the other hooks stay
            // installed.
            val setupData = DexSymbols.findClass(
                "com.honeyspace.transition.anim.floating.entity.SetupData",
                loader,
            )
            val setup = player.compatibleDeclaredMethod("setup", setupData)
            val target = setupData.compatibleDeclaredMethod("getTarget")
            val centerMost = setupData.compatibleDeclaredMethod("getCenterMostInfo")
            val screen = setupData.compatibleDeclaredMethod("getScreen")
            val gesture = setupData.compatibleDeclaredMethod("isGestureClosing")
            val forward = setupData.compatibleDeclaredMethod("isForward")
            val getContainerView = player.compatibleDeclaredMethod("getContainerView")
            val getOriginalView = player.compatibleDeclaredMethod("getOriginalView")
            val containerWidget = player.compatibleDeclaredField(
                "containerWidgetView",
            ).apply { isAccessible = true }
            val getTargets =
                player.compatibleDeclaredMethod("getFinalRemoteTargets")
            val setTargets =
                player.compatibleDeclaredMethod("setFinalRemoteTargets", getTargets.returnType)
            // Replacing the remote targets ends a targetless trial that has a handoff.
            handles += ModernHook.aroundMethod(setTargets) { chain ->
                val trial = active?.takeIf {
                    onMain() && it.player.get() === chain.thisObject
                }
                val handoff = trial?.targetless?.handoff
                // Setting the same targets object again, or a trial without a handoff, passes
                // through unchanged.
                if (handoff == null || getTargets.invoke(chain.thisObject) === chain.args[0]) {
                    chain.proceed()
                } else {
                    // New remote targets end the targetless trial.
                    finish(checkNotNull(trial))
                    handoff.duringTargetReplacement { chain.proceed() }
                }
            }
            // Every setup first drops any pending targetless state and ends the player's
            // targetless trial, then records a new one if the setup qualifies.
            handles += ModernHook.aroundMethod(setup) { chain ->
                val player = chain.thisObject
                val setupData = chain.args[0]
                if (!onMain() || retired || player == null || setupData == null) {
                    return@aroundMethod chain.proceed()
                }
                targetlessSetup = null
                val trial = active?.takeIf {
                    it.targetless != null && it.player.get() === player
                }
                val carried = trial?.targetless?.handoff
                trial?.let(::finish)
                // The stock setup runs inside the carried handoff's target replacement when the
                // previous trial held one.
                val result = if (carried == null) {
                    chain.proceed()
                } else {
                    carried.duringTargetReplacement { chain.proceed() }
                }
                try {
                    // Only a gesture close without target, center-most info, forward flag,
                    // container or original view qualifies.
                    if (target.invoke(setupData) != null || centerMost.invoke(setupData) != null ||
                        gesture.invoke(setupData) != true || forward.invoke(setupData) != false ||
                        getContainerView.invoke(player) != null || getOriginalView.invoke(player) != null ||
                        containerWidget.get(player) != null
                    ) {
                        return@aroundMethod result
                    }
                    // Only a screen view attached to a window on the default display is recorded.
                    val view = screen.invoke(setupData) as? View
                    val display = view?.display
                    if (view != null && display?.displayId == Display.DEFAULT_DISPLAY &&
                        view.isAttachedToWindow
                    ) {
                        targetlessSetup = TargetlessClose(player, view)
                        mark("OneUI closing no icon setup")
                    }
                } catch (throwable: Exception) {
                    HookEntry.log(
                        "LAUNCHER_TARGETLESS_CLOSE_SETUP_FAILED ${throwable.javaClass.simpleName}",
                    )
                }
                result
            }
        } catch (throwable: Exception) {
            HookEntry.log("LAUNCHER_TARGETLESS_CLOSE_UNAVAILABLE ${throwable.javaClass.simpleName}")
        }
    }

    // Without a relayer the Choreographer frame time is used; with one, only the last
    // stock tick while the relayer is delivering.
    private fun stockFrameTime(trial: Trial): Long? = if (trial.stockRelayer == null) {
        currentFrameTime()
    } else {
        trial.lastStockTick?.frameNanos?.takeIf { trial.deliveringRelayer }
    }

    /**
     * True only when the active trial of this owner has claimed surfaces, its handoff is detached,
     * and both the app and the icon (or the early icon) are the given surfaces.
     */
    fun owns(
        owner: Any,
        app: SurfaceControl?,
        icon: SurfaceControl,
        requireSubmitted: Boolean = false,
    ): Boolean {
        val trial = active?.takeIf {
            it.player.get() === owner && !it.cancelled.get()
        } ?: return false
        val reference = trial.rendering ?: return false
        return reference.handoff.detached &&
            reference.app === app && (reference.icon ?: trial.earlyIcon)?.surface === icon &&
            (!requireSubmitted || reference.handoff.hasSubmittedDetachedFrame)
    }

    /**
     * Returns the vsync id of the last relayed stock tick while the relayer delivers for this
     * owner; otherwise, and for ticks without a vsync id, it returns 0.
     */
    fun delayedStockVsync(owner: Any): Long {
        val trial = active?.takeIf {
            it.deliveringRelayer && it.player.get() === owner
        }
        return trial?.lastStockTick?.vsyncId ?: 0L
    }

    /**
     * Lets the caller end the active trial of a given player.
     */
    fun stop(owner: Any) {
        val trial = active?.takeIf { it.player.get() === owner } ?: return
        finish(trial)
    }

    /**
     * Runs on the worker for each stock tick; the playback advances to the authoritative frame
     * time, and the sample reference is compared only if that succeeds.
     */
    private fun mirror(
        trial: Trial,
        authoritative: LauncherSpringFrameClock.StockTick,
        sampleReference: Reference?,
    ) {
        if (trial.cancelled.get() || trial.rendering != null) return
        val playback = trial.playback ?: return
        trial.workerFrameTime = authoritative.frameNanos
        try {
            // Cleared first, so a window left after mirror was computed for this tick.
            trial.lastWindow = null
            if (!playback.mirror(authoritative)) return
            sampleReference?.let { compare(trial, it) }
        } catch (throwable: Exception) {
            fail(trial, throwable)
        }
    }

    /**
     * Turns a worker sample into a window frame; the bounds and progress are kept so compare can
     * recompute the frame after the tracking or the seed changes.
     */
    private fun calculate(trial: Trial, bounds: RectF, progress: Float) {
        if (trial.cancelled.get()) return
        val calculator = trial.calculator ?: return
        // While rendering, follow the live stock tracking.
        if (trial.rendering != null) trial.liveTracking?.let { calculator.useTracking(it) }
        trial.lastBounds.set(bounds)
        trial.lastProgress = progress
        val window = calculator.update(bounds, progress)
        trial.lastWindow = window
        DETACHED_WINDOW.record(trial.workerFrameTime, trial.token, window)
    }

    /**
     * Runs on the worker and only for a reference of the frame the worker has just mirrored,
     * before any claim.
     */
    private fun compare(trial: Trial, reference: Reference) {
        if (trial.cancelled.get() || trial.rendering != null ||
            trial.workerFrameTime != reference.frameNanos
        ) {
            return
        }
        try {
            val geometrySeed = reference.geometrySeed
            val calculator = trial.calculator
            // A tracking change returns true and marks the last worker window as stale.
            var invalidate = calculator?.useTracking(reference.tracking) == true
            if (geometrySeed != null && calculator != null && !trial.seedApplied) {
                calculator.useStockSeed(geometrySeed)
                trial.seedApplied = true
                mark("OneUI spring stock geometry applied")
                invalidate = true
            }
            val relayerSeed = reference.relayerSeed
            val relay = trial.relay
            // Rebasing applies the horizontal seed and restarts the relay from the stock relayer
            // state at the reference's progress, recomputing windows through calculate.
            val rebased = relayerSeed != null && relay != null &&
                trial.playback?.rebase(reference.frameNanos) {
                    reference.horizontalSeed?.let { syncHorizontal(trial, it) }
                    relay.rebase(relayerSeed, reference.window.progress) { bounds, progress ->
                        calculate(trial, bounds, progress)
                    }
                } == true
            if (rebased) {
                mark("OneUI spring live relayer state applied")
            }
            // A stale window that no rebase recomputed is recalculated from the stored bounds and
            // progress.
            if (invalidate && !rebased && trial.lastWindow != null) {
                val frame = checkNotNull(calculator).update(trial.lastBounds, trial.lastProgress)
                DETACHED_WINDOW.record(trial.workerFrameTime, trial.token, frame)
                trial.lastWindow = frame
            }

            // Without a relayer seed, apply the captured horizontal state once; when it
            // applies, this frame is not compared.
            val horizontal = reference.horizontalSeed?.takeIf {
                relayerSeed == null && !trial.horizontalSynced && reference.frameNanos > trial.lastCompared
            }
            if (horizontal != null) {
                var handled = false
                trial.playback?.rebase(reference.frameNanos) {
                    handled = syncHorizontal(trial, horizontal)
                }
                if (handled) {
                    trial.lastCompared = reference.frameNanos
                    return
                }
            }

            val lastWindow = trial.lastWindow
            val icon = reference.icon
            var matches = false
            // Without an icon, only the window is matched; with one, the projected window and icon
            // must both match the stock window and the stock icon position.
            if (lastWindow != null) {
                if (icon == null) {
                    matches = reference.window.matches(lastWindow)
                } else if (calculator != null) {
                    val projected = calculator.projectSurfaces(lastWindow, icon.projection)
                    if (projected != null && LauncherWindowGeometry.SurfaceFrame(
                            reference.window,
                            icon.actual,
                        ).matches(projected)
                    ) {
                        matches = true
                    }
                }
            }
            recordComparison(trial, reference, matches)
            // After recording, the reference's own worker offer is tried, so a second consecutive
            // match can claim right away.
            reference.workerOffer?.let { tryClaim(trial, it) }
        } catch (throwable: Exception) {
            fail(trial, throwable)
        }
    }

    /**
     * Applies captured horizontal spring state to the worker motion; on success the trial counts
     * as synced and later captures are skipped.
     */
    private fun syncHorizontal(
        trial: Trial,
        snapshot: LauncherHorizontalSpringState.Snapshot,
    ): Boolean {
        val applied = trial.motion?.useHorizontal(snapshot) == true
        if (applied) {
            trial.horizontalSynced = true
            mark("OneUI spring live horizontal state applied")
        } else {
            mark("OneUI spring live horizontal phase differed")
        }
        return applied
    }

    /**
     * Older or repeated frames are ignored; a match extends the count only when the handoff, app,
     * icon surface and projection are the same objects.
     */
    private fun recordComparison(trial: Trial, reference: Reference, matches: Boolean) {
        if (reference.frameNanos <= trial.lastCompared) return
        trial.lastCompared = reference.frameNanos
        val previous = trial.matched
        val sameSurfaces = previous != null && previous.handoff === reference.handoff &&
            previous.app === reference.app &&
            previous.icon?.surface === reference.icon?.surface &&
            previous.icon?.projection === reference.icon?.projection
        // For example, two consecutive matches on the same surfaces give a count of 2, a match on
        // new surfaces resets it to 1, and a mismatch resets it to 0.
        trial.matchCount = if (!matches) {
            0
        } else if (sameSurfaces) {
            trial.matchCount + 1
        } else {
            1
        }
        trial.matched = if (matches) reference else null
        mark(if (matches) "OneUI spring exact frame matched" else "OneUI spring exact frame differed")
    }

    private fun tryClaim(trial: Trial, offer: LauncherDirectClosingFrames.WorkerOffer) {
        // A claim needs two consecutive matches and a matched reference that is still current,
        // tied to this offer and at the worker's frame time.
        if (trial.cancelled.get() || trial.rendering != null || trial.matchCount < 2) return
        val reference = trial.matched?.takeIf {
            it === trial.reference && it.workerOffer === offer &&
                it.frameNanos == trial.workerFrameTime
        } ?: return
        try {
            // Invalid app or icon surfaces give up the claim silently.
            if (!reference.app.isValid || reference.icon?.surface?.isValid == false) return
            var lateTargetless = false
            val claimed =
                offer.claim {
                    // Inside the claim, the trial must still be live and unchanged, and the stock
                    // frame must be 0 to 25 ms old.
                    if (trial.cancelled.get() || trial.reference !== reference) false
                    else {
                        val nanoTime = System.nanoTime()
                        val age = nanoTime - reference.frameNanos
                        if (age !in 0..MAX_HANDOFF_AGE_NS) {
                            // A late frame is still accepted for a queued targetless close
                            // that was observed within the same age bound.
                            lateTargetless = offer.queued && trial.targetless != null &&
                                reference.icon == null && age > MAX_HANDOFF_AGE_NS &&
                                nanoTime - reference.observedNanos in 0..MAX_HANDOFF_AGE_NS
                            if (!lateTargetless) return@claim false
                            mark("OneUI closing late clock aligned")
                        }
                        // rendering is set inside the claim, so mirror and compare stop as soon as
                        // the offer is accepted.
                        trial.rendering = reference
                        true
                    }
                }
            // A late targetless claim asks the playback to align to the display.
            if (claimed) driveSurfaces(trial, reference, lateTargetless)
        } catch (throwable: Exception) {
            fail(trial, throwable)
        }
    }

    /**
     * Starts the display-driven playback that writes the worker windows into one transaction and
     * submits it through the handoff's direct lease at each vsync.
     */
    private fun driveSurfaces(
        trial: Trial,
        reference: Reference,
        alignToDisplay: Boolean,
        startAt: LauncherSpringFrameClock.StockTick? = null,
    ) {
        if (trial.cancelled.get()) return
        val playback = trial.playback ?: return
        val writer = writer ?: return
        try {
            val transaction = SurfaceControl.Transaction()
            // Raises the calling thread's priority while it writes; release closes the transaction
            // and restores the priority.
            val priority = prioritizeDisplay()
            val release: () -> Unit = {
                try {
                    transaction.close()
                } finally {
                    restorePriority(priority)
                }
            }
            val started = try {
                trial.lastWindow = null
                playback.continueOnDisplay(
                    { vsync -> !trial.cancelled.get() && run {
                        // A vsync without a new window writes nothing and continues until the
                        // worker is done.
                        val window = trial.lastWindow ?: return@run !trial.workerIsDone()
                        trial.lastWindow = null
                        val pair = reference.icon ?: trial.earlyIcon
                        if (pair == null) {
                            // Writes the window alone when no icon is known, otherwise the
                            // projected window and icon as a pair; a failed write throws and goes
                            // to the error callback.
                            check(writer.writeWindow(transaction, reference.app, window))
                        } else {
                            val actual = trial.calculator?.projectSurfaces(
                                window,
                                pair.projection,
                            ) ?: error("Required value was null.")
                            check(
                                writer.writePair(
                                    transaction,
                                    reference.app,
                                    actual.window,
                                    pair.surface,
                                    actual.icon,
                                ),
                            )
                        }
                        transaction.setFrameTimeline(vsync)
                        // For targetless closes, the submit and its frame and vsync are recorded
                        // under the close's monitor so preserveMidpoint reads a consistent pair.
                        val commitAccepted = trial.targetless?.let { tracked ->
                            synchronized(tracked) {
                                reference.handoff.directLease.submit(transaction).also {
                                    if (it) {
                                        tracked.submittedFrame = window
                                        tracked.submittedVsync = vsync
                                    }
                                }
                            }
                        } ?: reference.handoff.directLease.submit(transaction)
                        // A rejected submit stops the playback without marking a submitted frame.
                        if (!commitAccepted) return@run false
                        reference.handoff.hasSubmittedDetachedFrame = true
                        if (Trace.isEnabled()) {
                            Trace.setCounter("OneUI detached close vsync", vsync)
                            mark(
                                when {
                                    trial.early && pair == null ->
                                        "OneUI closing early window submitted"
                                    trial.early -> "OneUI closing early pair submitted"
                                    pair == null -> "OneUI closing detached window submitted"
                                    else -> "OneUI closing detached pair submitted"
                                },
                            )
                        }
                        // Writing continues until both the replay and the relay playback have
                        // finished.
                        !trial.workerIsDone()
                    } },
                    { fail(trial, it) },
                    release,
                    alignToDisplay,
                    startAt,
                )
            } catch (throwable: Throwable) {
                release()
                throw throwable
            }
            // If the playback doesn't start, release runs and the trial fails.
            if (!started) {
                release()
                throw IllegalStateException("Check failed.")
            }
        } catch (throwable: Exception) {
            fail(trial, throwable)
        }
    }

    /**
     * Lower values mean higher priority; for example, a thread at -4 is raised to URGENT_DISPLAY
     * (-8) and -4 is returned for restoring, while a thread already at -8 or above returns null.
     */
    private fun prioritizeDisplay(): Int? {
        try {
            val previous = Process.getThreadPriority(Process.myTid())
            if (previous <= Process.THREAD_PRIORITY_URGENT_DISPLAY) return null
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY)
            mark("OneUI closing worker priority raised")
            return previous
        } catch (throwable: SecurityException) {
            mark("OneUI closing worker priority denied")
            return null
        }
    }

    /**
     * A null previous priority means it was never raised, so nothing is restored.
     */
    private fun restorePriority(previous: Int?) {
        previous ?: return
        try {
            Process.setThreadPriority(previous)
            mark("OneUI closing worker priority restored")
        } catch (throwable: RuntimeException) {
            HookEntry.log("LAUNCHER_CLOSE_PRIORITY_RESTORE_FAILED ${throwable.javaClass.simpleName}")
        }
    }

    /**
     * Cancels at once from any thread, so worker callbacks stop, and ends the trial on the main
     * thread if it is still active.
     */
    private fun fail(trial: Trial, throwable: Exception) {
        trial.cancelled.set(true)
        HookEntry.log("LAUNCHER_SPRING_REPLAY_FRAME_FAILED ${throwable.javaClass.simpleName}")
        main.post { if (active === trial) finish(trial) }
    }

    /**
     * Ends a trial: falls back through its handoff, reports a player whose surfaces were detached,
     * detaches the stock observer on the main thread and closes the playback on the worker.
     */
    private fun finish(trial: Trial) {
        if (active === trial) active = null
        main.removeCallbacks(trial.expire)
        trial.cancelled.set(true)
        val handoff = trial.rendering?.handoff ?: trial.reference?.handoff
            ?: trial.targetless?.handoff
        if (handoff != null) {
            handoff.fallBack()
            if (handoff.hasDetached) trial.player.get()?.let { onSurfacesRetired?.invoke(it) }
        }
        val observation = trial.observation
        trial.observation = null
        // The observation is cleared before it is detached, so a second finish doesn't detach it
        // again.
        if (observation != null) {
            main.post {
                try {
                    observation.detach()
                } catch (throwable: Exception) {
                    HookEntry.log("LAUNCHER_SPRING_REPLAY_DETACH_FAILED ${throwable.javaClass.simpleName}")
                }
            }
        }
        // The playback is closed on the worker that drives it, and its fields are cleared even if
        // closing throws.
        executor?.post {
            try {
                trial.playback?.close()
            } catch (throwable: Exception) {
                HookEntry.log("LAUNCHER_SPRING_REPLAY_CANCEL_FAILED ${throwable.javaClass.simpleName}")
            } finally {
                trial.playback = null; trial.relay = null; trial.motion = null
            }
        }
    }

    /**
     * Finishing before quitting puts the playback close on the worker queue already, and
     * quitSafely still delivers messages that are due.
     */
    private fun retire() {
        retired = true
        targetlessSetup = null
        active?.let(::finish)
        worker?.quitSafely()
        worker = null
        executor = null
    }

    private fun onMain() = Looper.myLooper() == main.looper

    /**
     * Returns null when neither driving nor tracing; Choreographer's getter throws outside a frame
     * callback, which arrives here as InvocationTargetException.
     */
    private fun currentFrameTime(): Long? {
        if (!drivesSurfaces && !Trace.isEnabled()) return null
        return try {
            frameTime.invoke(Choreographer.getInstance()) as Long
        } catch (throwable: InvocationTargetException) {
            null
        }
    }

    /**
     * Writes one sample as counters; positions are scaled by 100 and progress by a million, so a
     * left edge of 12.34 becomes 1234.
     */
    private fun traceSample(
        labels: Labels,
        token: Long,
        bounds: RectF,
        progress: Float,
        frameTime: Long,
    ) {
        // Samples without a frame time, such as worker samples before the first mirror, are not
        // traced.
        if (!Trace.isEnabled() || frameTime <= 0) return
        Trace.beginSection(labels.sample)
        Trace.setCounter(labels.trial, token)
        Trace.setCounter(labels.time, frameTime)
        Trace.setCounter(labels.left, (bounds.left * 100f).toLong())
        Trace.setCounter(labels.top, (bounds.top * 100f).toLong())
        Trace.setCounter(labels.right, (bounds.right * 100f).toLong())
        Trace.setCounter(labels.bottom, (bounds.bottom * 100f).toLong())
        Trace.setCounter(labels.progress, (progress * 1_000_000f).toLong())
        Trace.endSection()
    }

    private fun traceWindow(
        labels: LauncherWindowFrameTrace,
        token: Long,
        frame: LauncherWindowGeometry.Frame,
    ) {
        // Prefer the Choreographer clock and fall back to the stock tick while the
        // relayer is delivering.
        val frameTime = currentFrameTime() ?: active?.let { trial ->
            if (trial.deliveringRelayer) trial.lastStockTick?.frameNanos else null
        } ?: return
        labels.record(frameTime, token, frame)
    }

    companion object {
        /**
         * The upper bound on horizontal-state captures counted by horizontalSamples in offer.
         */
        private const val MAX_HORIZONTAL_SAMPLES = 6
        // Largest age of a stock frame that a worker claim accepts.
        private const val MAX_HANDOFF_AGE_NS = 25_000_000L

        private val STOCK = Labels("stock")
        private val DETACHED = Labels("detached")

        // Window frame traces for the stock and detached streams.
        private val STOCK_WINDOW = LauncherWindowFrameTrace("OneUI spring stock window")
        private val DETACHED_WINDOW =
            LauncherWindowFrameTrace("OneUI spring detached window")

        /**
         * Installs a trace-only probe only on SDK 37 builds and launcher versions listed by
         * HookCompatibility; any failure is logged and nothing is installed.
         */
        fun install(app: Application, loader: ClassLoader) {
            if (Build.VERSION.SDK_INT != 37 ||
                !HookCompatibility.matchesClockBuild(Build.VERSION.SDK_INT, Build.DISPLAY)
            ) {
                return
            }
            try {
                val version = app.packageManager.getPackageInfo(
                    app.packageName,
                    0,
                ).longVersionCode
                if (!HookCompatibility.matchesLauncherVersion(Build.VERSION.SDK_INT, version)) {
                    return
                }
                LauncherSpringReplayProbe(loader, onSurfacesRetired = null).installHooks(loader)
            } catch (throwable: Exception) {
                HookEntry.log("LAUNCHER_SPRING_REPLAY_INSTALL_FAILED ${throwable.javaClass.simpleName}")
            }
        }

        /**
         * Creates a surface-driving probe and installs its hooks; unlike install, hook failures
         * propagate to the caller.
         */
        fun forClosingSurfaces(
            loader: ClassLoader,
            onRetired: (Any) -> Unit,
        ): LauncherSpringReplayProbe =
            LauncherSpringReplayProbe(loader, onRetired).also { it.installHooks(loader) }

        /**
         * An empty trace section used as a named marker; nothing is recorded when tracing is off.
         */
        private fun mark(name: String) {
            if (!Trace.isEnabled()) return
            Trace.beginSection(name)
            Trace.endSection()
        }
    }

    /**
     * Counter and section names for one sample stream, so stock and detached traces use the same
     * layout.
     */
    private class Labels(host: String) {
        val sample = "OneUI spring $host sample"
        val trial = "OneUI spring $host trial"
        val time = "OneUI spring $host frame time"
        val left = "OneUI spring $host left x100"
        val top = "OneUI spring $host top x100"
        val right = "OneUI spring $host right x100"
        val bottom = "OneUI spring $host bottom x100"
        val progress = "OneUI spring $host progress x1e6"
    }
}
