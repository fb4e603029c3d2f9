/*
 * Hooks the stock launcher's app-opening animation player so its window motion is replayed on a
 * dedicated display-priority worker thread. When surface support is given, it also lets that
 * worker take over drawing the launching icon and window. The start hook publishes a launch scope
 * that the play hook reads to snapshot geometry and open a Session. Stock apply calls, pulses and
 * registered callbacks then all pass through interceptStockApply into applyStockFrame, which
 * captures an icon reference and pairs it with the stock writer. Ticks queued to the worker drive
 * advance and promote, and finish and retire tear the state down. Session state belongs to the
 * main thread except the volatile pair fields, the atomic flags and the worker-only fields.
 */
package net.renvezo.oneuihometweaks

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.app.Application
import android.content.Context
import android.graphics.Matrix
import android.graphics.Outline
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Trace
import android.view.Choreographer
import android.view.SurfaceControl
import android.view.View
import android.view.ViewGroup

import java.lang.ref.WeakReference
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

import net.renvezo.oneuihometweaks.compat.DexSymbols
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredField
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredMethod

/**
 * The constructor is private, so instances come only from the companion's install functions. A
 * null direct means trace-only mode: no surface hooks, no icon preparation, and sessions are
 * opened only while tracing is enabled.
 */
internal class LauncherOpeningReplayProbe private constructor(
    loader: ClassLoader,
    private val direct: LauncherDirectClosingFrames?,
    private val hiddenStockViews: LauncherHiddenIconViews? = null,
) {
    /**
     * Holds the player and its input only for the length of a qualifying start call, so hooks that
     * run inside that call can identify the launch.
     */
    private class LaunchScope(val owner: Any, val input: Any)

    /**
     * Per-launch state. Most fields are read and written on the main thread. playback,
     * workerFrameTime, workerWindow, lastMatched and pairedMatches are touched by the worker, and
     * cancelled, latestPair and driving are shared between the two threads.
     */
    private inner class Session(
        val id: Long,
        owner: Any,
        val reference: android.animation.AnimatorSet,
        var assets: LauncherOpeningIconSurface?,
        val stockCallback: LauncherOpenValueReplay.StockCallback?,
    ) {
        /**
         * Held weakly so a session does not keep the player alive. Every ownership check compares
         * owner.get() by identity against the hooked player.
         */
        val owner = WeakReference(owner)
        /**
         * Flipped once by finish through compareAndSet, and checked on both threads before any
         * further work.
         */
        val cancelled = AtomicBoolean()
        /**
         * Posted 3.5 seconds after observe as a fallback, so a launch whose animator never ends
         * still gets torn down.
         */
        val expire = Runnable { finish(this) }
        /**
         * Set by the animator's onAnimationStart. Every apply path ignores the session until this
         * is true.
         */
        var started = false
        var playback: LauncherOpenValueReplay.Playback? = null
        var firstTick: LauncherOpenValueReplay.Tick? = null
        var iconReference: IconReference? = null
        /**
         * Frame time of the last stock trace sample, so the pulse hook does not record the same
         * frame twice.
         */
        var lastStockSample = 0L
        var reportedPulse = false
        var reportedStockApply = false
        /**
         * Set once any non-pulse apply path reaches applyStockFrame. After that, the pulse hook
         * stops looking up an applier itself.
         */
        var explicitStockApplyObserved = false
        /**
         * Kept increasing by queueStockTick. Zero means nothing has been queued yet, which is what
         * triggers the first-tick backfill.
         */
        var lastQueuedTickNanos = 0L
        var workerFrameTime = 0L
        var workerWindow: LauncherWindowGeometry.Frame? = null
        /**
         * Written on main by applyStockFrame and read by the worker in promote, hence volatile.
         */
        @Volatile var latestPair: PairAnchor? = null
        /**
         * Non-null once the worker has claimed a pair's offer. While it is set, stock ticks are no
         * longer queued, and stock frames are either preserved, discarded or end the session.
         */
        @Volatile var driving: PairAnchor? = null
        var lastMatched: PairAnchor? = null
        var pairedMatches = 0
        var handoff: LauncherDirectClosingFrames.Handoff? = null
        /**
         * True from replaceIcon until the old icon's close callback runs. While true,
         * applyStockFrame skips refreshing the replacement assets.
         */
        var restoringIcon = false
        var restoreHandoff: LauncherDirectClosingFrames.Handoff? = null
        var listener: android.animation.AnimatorListenerAdapter? = null

        /**
         * Emits each distinct reason at most once per session, as a zero-length trace section, and
         * only while tracing is enabled.
         */
        fun note(reason: String) {
            if (Trace.isEnabled() && traceNotes.add(reason)) mark("OneUI open $reason")
        }

        fun noteWriterRejection(reason: String) {
            note("stock writer rejected $reason")
        }

        private val traceNotes = mutableSetOf<String>()
    }

    /**
     * The stock icon pose captured at one frame. frameNanos ties it to the tick queued for that
     * same frame, and window is the stock window frame read for it.
     */
    private class IconReference(
        val frameNanos: Long,
        val projection: LauncherOpeningIconProjection,
        val background: LauncherOpeningIconProjection.BitmapSize?,
        val pose: LauncherOpeningIconProjection.Pose,
        val window: LauncherWindowGeometry.Frame,
    )

    /**
     * Binds an icon reference to the stock writer's window and applier and to the icon surface
     * layers; this is the unit the worker may take over. lastSubmittedVsync starts at the stock
     * frame's vsync and is then updated under the pair's lock.
     */
    private class PairAnchor(
        val icon: IconReference,
        val stockWindow: LauncherStockWindowUpdater.Window,
        val applier: Any,
        val layers: LauncherOpeningSurfaceWriter.Layers,
        val bindCommit: LauncherOpeningIconCommit,
        val handoff: LauncherDirectClosingFrames.Handoff,
        var lastSubmittedVsync: Long,
    ) {
        val app: SurfaceControl get() = stockWindow.app
        /**
         * Set by replaceIcon when this pair stops being the driver, so worker callbacks stop
         * submitting and finishOnMain does nothing.
         */
        val revoked = AtomicBoolean()
        /**
         * Stays null when no worker executor exists, and promote refuses any pair without an
         * offer.
         */
        var offer: LauncherDirectClosingFrames.WorkerOffer? = null
        /**
         * The last window the worker actually submitted. preserveStockWrites reapplies this in
         * place of the captured stock window.
         */
        var lastSubmittedWindow: LauncherWindowGeometry.Frame? = null
    }

    private val main = Handler(Looper.getMainLooper())
    /**
     * Classes and members are resolved by name from the launcher's class loader. Any missing one
     * throws during construction, and the install functions catch that.
     */
    private val player = DexSymbols.findClass(
        "com.honeyspace.transition.anim.floating.PlayerImpl", loader,
    )
    private val input = DexSymbols.findClass(
        "com.honeyspace.transition.anim.floating.entity.FloatingInputData", loader,
    )
    private val geometry = LauncherWindowGeometry(player, input)
    private val replay = geometry.openingReplay(loader)
    private val start = player.compatibleDeclaredMethod(
        "start", input, Boolean::class.javaPrimitiveType,
    )
    private val apply = player.compatibleDeclaredMethod(
        "apply", Float::class.javaPrimitiveType,
    )
    /**
     * Reflective getters on the input that the start hook uses to decide whether a launch
     * qualifies.
     */
    private val isForward = input.compatibleDeclaredMethod("isForward")
    private val fromLock = input.compatibleDeclaredMethod("getStartFromLock")
    private val external = input.compatibleDeclaredMethod("getStartFromExtraDisplay")
    private val animator = input.compatibleDeclaredMethod("getAnimatorSet")
    /**
     * Read in the play hook to get a Context for the replay.
     */
    private val context = player.compatibleDeclaredField("context").apply { isAccessible = true }
    private val container = player.compatibleDeclaredMethod("getContainerView")
    /**
     * Optional. When null, readOpeningApplier is also null and observe discards any icon surface,
     * so the session can only trace.
     */
    private val layouts = try {
        LauncherIconProjectionTrace(player)
    } catch (e: Exception) {
        HookEntry.log("LAUNCHER_OPEN_ICON_LAYOUT_UNAVAILABLE ${e.javaClass.simpleName}")
        null
    }
    private val readOpeningApplier = if (direct != null && layouts != null) {
        LauncherStockWindowUpdater.readOpeningApplier(player, loader)
    } else null
    /**
     * Scratch objects reused by matchPlane and matchClip to avoid allocating per frame; they are
     * used only on the main thread.
     */
    private val viewTransform = Matrix()
    private val viewValues = FloatArray(9)
    private val rootOrigin = IntArray(2)
    private val viewOutline = Outline()
    private val outlineBounds = Rect()
    private val preparation = direct?.let {
        LauncherOpeningPreparation(main)
    }
    private val surfaceWriter = direct?.let { LauncherOpeningSurfaceWriter() }
    /**
     * Drops an icon surface prepared in setupViews if no playback claims it within 3.5 seconds.
     */
    private val warmExpiry = Runnable {
        prepared?.close()
        prepared = null
    }
    /**
     * Choreographer's frame-time accessor, called reflectively through currentFrameTime.
     */
    private val frameTime = Choreographer::class.java.compatibleDeclaredMethod("getFrameTimeNanos")
        .apply { isAccessible = true }
    private val stockTrace = LauncherWindowFrameTrace("OneUI open stock window")
    private val replayTrace = LauncherWindowFrameTrace("OneUI open detached window")
    /**
     * Callback swaps made in the play hook, capped at MAX_STOCK_SWAPS and restored oldest first.
     */
    private val stockSwaps = mutableListOf<StockReferenceSwap>()
    private var active: Session? = null
    private var prepared: LauncherOpeningIconSurface? = null
    private var executor: Handler? = null
    private var worker: HandlerThread? = null
    /**
     * Non-null only while a qualifying start call is in progress; nested start calls restore the
     * previous value.
     */
    private var scope: LaunchScope? = null
    /**
     * Reentrancy guard. A caller hook, the synthetic accessor and apply itself can nest within one
     * stock frame, and only the outermost one may run applyStockFrame.
     */
    private var applyingStockFrame = false
    private var nextId = 0L

    @Volatile private var retired = false

    /**
     * Registers every hook in order. If any registration throws, the handles already taken are
     * unhooked in reverse order, the probe retires and the exception is rethrown to the install
     * function.
     */
    private fun installHooks() {
        val handles = mutableListOf<ModernHook.Handle>()
        try {
            handles += ModernHook.aroundMethod(start) { chain ->
                val owner = chain.thisObject
                val data = chain.args[0]
                // Hooks are skipped off main, after retirement, in trace-only mode while tracing
                // is off, and when there is no player or input.
                if (!onMain() || retired ||
                    (direct == null && !Trace.isEnabled()) ||
                    owner == null || data == null) return@aroundMethod chain.proceed()
                val previous = scope
                // A launch qualifies only when the boolean argument is false, the input is
                // forward, and it starts neither from the lock screen nor from the extra display.
                val next = if (
                    chain.args[1] == false &&
                    isForward.invoke(data) == true &&
                    fromLock.invoke(data) == false &&
                    external.invoke(data) == false
                ) LaunchScope(owner, data) else null
                // The scope is visible for the whole proceed so the play hook, which runs inside
                // start, can read it. The finally restores it even when start throws.
                scope = next
                try {
                    chain.proceed()
                } finally {
                    scope = previous
                }
            }
            if (direct != null) {
                installSurfaceHooks(
                    player.classLoader ?: error("Required value was null."),
                    handles,
                )
            }
            // Opens a session for the play call made inside a qualifying start. The snapshot is
            // taken only while the stock animator set is still empty; observe later requires that
            // same set to have children, so the geometry is read before stock play fills it.
            handles += ModernHook.aroundMethod(replay.play) { chain ->
                val launch = scope
                if (!onMain() || retired || launch == null ||
                    !ValueAnimator.areAnimatorsEnabled()
                ) {
                    return@aroundMethod chain.proceed()
                }
                val stockAnimator = animator.invoke(launch.input) as? AnimatorSet
                val applicationContext = context.get(launch.owner) as? Context
                val snapshot = if (
                    stockAnimator != null &&
                    applicationContext != null &&
                    stockAnimator.childAnimations.isEmpty()
                ) {
                    try {
                        geometry.snapshot(launch.owner, launch.input)
                    } catch (e: Exception) {
                        HookEntry.log(
                            "LAUNCHER_OPEN_REPLAY_SNAPSHOT_FAILED " +
                                e.javaClass.simpleName,
                        )
                        null
                    }
                } else null
                if (snapshot == null ||
                    stockAnimator == null ||
                    applicationContext == null
                ) return@aroundMethod chain.proceed()
                // The stock callback is wrapped so its frames go through runRegisteredFrame. If
                // wrapping fails, play proceeds with the original callback and the pulse hook
                // becomes the apply path.
                val replacement = chain.args[0]?.let {
                    try {
                        replay.wrapStockCallback(it) { stock ->
                            runRegisteredFrame(launch.owner, stockAnimator, stock)
                        }
                    } catch (e: Exception) {
                        HookEntry.log(
                            "LAUNCHER_OPEN_CALLBACK_WRAPPER_UNAVAILABLE " +
                                e.javaClass.simpleName,
                        )
                        null
                    }
                }
                try {
                    val result = if (replacement == null) {
                        chain.proceed()
                    } else chain.proceed(arrayOf<Any?>(replacement.replacement))
                    val playbackThis = chain.thisObject
                    val callback = chain.args[0]
                    if (replacement != null && playbackThis != null && callback != null) {
                        // With 16 swaps already recorded, the oldest is restored and dropped
                        // before the new one is added, so the list never grows past the cap.
                        if (stockSwaps.size >= MAX_STOCK_SWAPS) {
                            stockSwaps.removeAt(0).restore()
                        }
                        stockSwaps += StockReferenceSwap.find(
                            playbackThis,
                            replacement.replacement,
                            callback,
                            playbackThis.javaClass.classLoader,
                        )
                    }
                    observe(launch.owner, stockAnimator, applicationContext, snapshot, replacement)
                    result
                } finally {
                    // The wrapper is closed here unless the new session kept it as its
                    // stockCallback. For example, when observe returns early because the set is
                    // empty, the wrapper is closed at this point.
                    if (active?.stockCallback !== replacement) replacement?.close()
                }
            }
            handles += ModernHook.aroundMethod(apply) { chain ->
                interceptStockApply(chain.thisObject) { chain.proceed() }
            }
            if (direct != null) installStockApplyCallers(handles)
            // Handles the pulse of the active session's own animator. Pulses from other animators,
            // pulses while paused or cancelled, and pulses off main pass straight through.
            handles += ModernHook.aroundMethod(LauncherOpenValueReplay.Playback.pulse) { chain ->
                val current = active
                if (current == null || chain.thisObject !== current.reference ||
                    !onMain() || current.reference.isPaused || current.cancelled.get()
                ) return@aroundMethod chain.proceed()
                // A tick is built only while the worker is not driving; the pulse's first argument
                // becomes the tick's second field.
                val tick = if (current.driving == null) {
                    currentFrameTime()?.let {
                        LauncherOpenValueReplay.Tick(it, chain.args[0] as Long)
                    }
                } else null
                if (!current.reportedPulse) {
                    current.reportedPulse = true
                    mark(
                        if (tick == null) "OneUI open stock pulse missing frame time"
                        else "OneUI open stock pulse observed",
                    )
                }
                // firstTick stays null if the first pulse had no frame time, and a later pulse
                // fills it.
                if (current.firstTick == null) current.firstTick = tick
                // When a registered-callback wrapper exists, runRegisteredFrame handles frames, so
                // the pulse only records the first tick.
                if (current.stockCallback != null) return@aroundMethod chain.proceed()
                val fallbackOwner = current.owner.get()
                // The pulse acts as the fallback apply path only after start, and only until an
                // explicit apply has been observed.
                val pulseApplier = if (
                    fallbackOwner != null &&
                    current.started &&
                    !current.explicitStockApplyObserved
                ) {
                    findStockApplier(fallbackOwner, current)
                } else null
                val result = if (pulseApplier != null) {
                    interceptStockApply(
                        fallbackOwner,
                        pulseApplier = pulseApplier,
                    ) { chain.proceed() }
                } else if (current.driving != null &&
                    !current.explicitStockApplyObserved
                ) {
                    stockAfterFinish(current) { chain.proceed() }
                } else chain.proceed()
                // A tick is queued only if the session is still active and started and the worker
                // has not taken over during the stock call.
                if (active !== current || !current.started || current.driving != null) {
                    result
                } else {
                    if (tick != null) {
                        // The stock window is sampled for tracing at most once per frame time.
                        if (Trace.isEnabled() && fallbackOwner != null &&
                            current.lastStockSample != tick.nanos
                        ) {
                            try {
                                geometry.readStock(fallbackOwner)?.let {
                                    record(stockTrace, current, it, tick.nanos)
                                }
                            } catch (e: Exception) {
                                current.note("stock pulse sample unavailable ${e.javaClass.simpleName}")
                            }
                        }
                        queueStockTick(current, tick)
                    }
                    result
                }
            }
            // Retirement can be signalled off main, so it is posted there; retire touches
            // main-thread state.
            ModernHook.onGenerationRetired {
                if (onMain()) retire() else main.post { retire() }
            }
        } catch (t: Exception) {
            handles.asReversed().forEach { it.unhook() }
            retire()
            throw t
        }
        HookEntry.log("LAUNCHER_OPEN_REPLAY_READY")
    }

    /**
     * Runs inside the wrapped stock callback, with stock as the original call. Outside the active,
     * started and unpaused session for this exact owner and animator, it just calls stock.
     */
    private fun runRegisteredFrame(
        owner: Any?,
        openingAnimator: AnimatorSet,
        stock: () -> Any?,
    ): Any? {
        val current = active ?: return stock()
        if (!onMain() || current.owner.get() !== owner ||
            current.reference !== openingAnimator || !current.started ||
            current.cancelled.get() || openingAnimator.isPaused
        ) return stock()
        current.note("stock registered callback invoked")
        var tick: LauncherOpenValueReplay.Tick? = null
        try {
            // The tick is derived from the Choreographer frame time. stockOrigin back-computes the
            // first tick when no pulse has supplied one, and any exception only leaves the tick
            // null.
            currentFrameTime()?.let { replay.stockTick(openingAnimator, it) }
                ?.let {
                    if (current.firstTick == null) {
                        current.firstTick = replay.stockOrigin(openingAnimator, it)
                    }
                    tick = it
                }
        } catch (e: Exception) {
            current.note("stock callback clock rejected ${e.javaClass.simpleName}")
        }
        val frameTick = tick
        // Without a frame-matched tick, the stock frame runs as is. If the worker is driving, the
        // session is ended first, because the worker's geometry can no longer be kept in step.
        if (frameTick == null) {
            current.note("stock registered callback outside a matching frame")
            return if (current.driving == null) stock() else stockAfterFinish(current, stock)
        }
        if (current.firstTick == null) return stock()
        val result = interceptStockApply(owner, stockCallback = true, body = stock)
        // Queued only after the stock apply, so any icon reference captured for this frame is
        // attached to the tick.
        if (active === current && current.driving == null) {
            queueStockTick(current, frameTick)
        }
        return result
    }

    /**
     * Posts a tick to the worker. Ticks must strictly increase; for example, with
     * lastQueuedTickNanos at 100 a tick of 100 is dropped and 116 is kept. The first queued tick
     * also backfills firstTick when it is earlier, so the worker advances to 100 and then 116. The
     * icon reference and pair go along only when they were captured for exactly this frame.
     */
    private fun queueStockTick(
        session: Session,
        tick: LauncherOpenValueReplay.Tick,
    ) {
        if (tick.nanos <= session.lastQueuedTickNanos) return
        // No executor exists until startReplay creates one, so early ticks are dropped.
        val executor = executor ?: return
        val first = session.firstTick
        val backfill = if (
            first != null && session.lastQueuedTickNanos == 0L &&
            first.nanos < tick.nanos
        ) first else null
        val reference = session.iconReference?.takeIf { it.frameNanos == tick.nanos }
        val anchor = session.latestPair?.takeIf { it.icon === reference }
        // Updated before posting, so a second call for the same frame on main is rejected at once.
        session.lastQueuedTickNanos = tick.nanos
        executor.post {
            backfill?.let { advance(session, it, null, null) }
            advance(session, tick, reference, anchor)
        }
    }

    /**
     * Looks up the stock writer for the session's icon root. It returns null when no reader was
     * built, and on failure it logs and returns null.
     */
    private fun findStockApplier(
        owner: Any,
        session: Session,
    ): LauncherStockWindowUpdater.OpeningApplier? = try {
        val reader = readOpeningApplier ?: return null
        reader.read(
            owner,
            session.assets?.group?.rootView,
            session::noteWriterRejection,
        )
    } catch (throwable: Exception) {
        HookEntry.log("LAUNCHER_OPEN_APPLIER_READ_FAILED ${throwable.javaClass.simpleName}")
        null
    }

    /**
     * Hooks the invoke overloads of the player's start$1 class and the synthetic access$apply, so
     * apply calls that go around the hooked apply still reach interceptStockApply. On failure,
     * only these new handles are unhooked and the other hooks stay installed.
     */
    private fun installStockApplyCallers(handles: MutableList<ModernHook.Handle>) {
        val classLoader = player.classLoader ?: error("Required value was null.")
        val newHandles = mutableListOf<ModernHook.Handle>()
        try {
            val controller = DexSymbols.findClass(
                player.name + "\$start\$1", classLoader,
            )
            val startedCallableReference = DexSymbols.findClass(
                "kotlin.jvm.internal.CallableReference", classLoader,
            )
            // The bound receiver of the function reference is the player that the call targets.
            val receiver = startedCallableReference
                .compatibleDeclaredMethod("getBoundReceiver")
                .apply { isAccessible = true }
            // Both the primitive-float invoke overload and the boxed Object overload are hooked.
            val callers = listOf(Float::class.javaPrimitiveType, Any::class.java).map {
                controller.compatibleDeclaredMethod("invoke", it)
            }
            val companionApply = player.compatibleDeclaredMethod(
                "access\$apply",
                player,
                Float::class.javaPrimitiveType,
            )
            callers.forEach { method ->
                newHandles += ModernHook.aroundMethod(method) { chain ->
                    if (!onMain() || applyingStockFrame) return@aroundMethod chain.proceed()
                    val current = active?.takeIf { it.started }
                        ?: return@aroundMethod chain.proceed()
                    val thisObject = chain.thisObject ?: return@aroundMethod chain.proceed()
                    val receiverOwner = receiver.invoke(thisObject)
                    if (current.owner.get() !== receiverOwner) return@aroundMethod chain.proceed()
                    interceptStockApply(receiverOwner, viaCaller = true) { chain.proceed() }
                }
            }
            newHandles += ModernHook.aroundMethod(companionApply) { chain ->
                if (!onMain() || applyingStockFrame) return@aroundMethod chain.proceed()
                val receiverOwner = chain.args[0]
                    ?: return@aroundMethod chain.proceed()
                val current = active ?: return@aroundMethod chain.proceed()
                if (!current.started ||
                    current.owner.get() !== receiverOwner
                ) return@aroundMethod chain.proceed()
                interceptStockApply(receiverOwner, viaCaller = true) { chain.proceed() }
            }
            // Handles join the shared list only after all of them are registered, so a partial
            // failure leaves the list unchanged.
            handles += newHandles
        } catch (throwable: Exception) {
            newHandles.asReversed().forEach { it.unhook() }
            HookEntry.log("LAUNCHER_OPEN_APPLY_CALLERS_UNAVAILABLE ${throwable.javaClass.simpleName}")
        }
    }

    /**
     * Single entry for every apply path. The flag is set around applyStockFrame, so nested apply
     * hooks in the same stack just run the stock body.
     */
    private fun interceptStockApply(
        owner: Any?,
        viaCaller: Boolean = false,
        stockCallback: Boolean = false,
        pulseApplier: LauncherStockWindowUpdater.OpeningApplier? = null,
        body: () -> Any?,
    ): Any? {
        if (!onMain() || applyingStockFrame) return body()
        applyingStockFrame = true
        return try {
            applyStockFrame(
                owner, viaCaller, stockCallback, pulseApplier, body,
            )
        } finally {
            applyingStockFrame = false
        }
    }

    /**
     * Installed only with surface support. It prepares the icon surface at setup, follows
     * background updates, and ends sessions on player lifecycle calls.
     */
    private fun installSurfaceHooks(
        classLoader: ClassLoader,
        handles: MutableList<ModernHook.Handle>,
    ) {
        val setupData = DexSymbols.findClass(
            "com.honeyspace.transition.anim.floating.entity.SetupData", classLoader,
        )
        val setupViews = player.compatibleDeclaredMethod(
            "setupViews", setupData, View::class.java,
        )
        val forward = setupData.compatibleDeclaredMethod("isForward")
        // Each setup ends any active session and drops any warm icon. For forward setups, layers
        // are reserved before stock setup runs, and the icon surface is built after it.
        handles += ModernHook.aroundMethod(setupViews) { chain ->
            if (!onMain() || retired) return@aroundMethod chain.proceed()
            active?.let(::finish)
            clearPrepared()
            val owner = chain.thisObject
            val preparation = preparation
            if (owner == null || preparation == null ||
                forward.invoke(chain.args[0]) != true
            ) return@aroundMethod chain.proceed()
            var assets: LauncherOpeningIconSurface? = null
            // Layers may arrive asynchronously; the callback forwards them only once prepareIcon
            // has produced the assets.
            val reservation = LauncherOpeningIconSurface.reserveLayers(
                preparation::reserve, main,
            ) { assets?.acceptLayers(it) }
            try {
                chain.proceed().also {
                    assets = prepareIcon(owner, reservation)
                    prepared = assets
                    main.postDelayed(warmExpiry, 3_500)
                }
            } finally {
                // The reservation is released when prepareIcon returned null or threw, so the
                // reserved layers are not left orphaned.
                if (assets == null) reservation?.close()
            }
        }

        // The background-update lambda is matched by name and parameter shape. singleOrNull means
        // zero or several matches leave it unhooked.
        val backgroundUpdate = player.declaredMethods.singleOrNull {
            it.name == "setupBackgroundView\$lambda\$0\$1" &&
                it.parameterCount == 4 &&
                it.parameterTypes[1] == View::class.java &&
                it.parameterTypes[3] == player
        }
        if (backgroundUpdate != null) {
            handles += ModernHook.aroundMethod(backgroundUpdate) { chain ->
                if (onMain()) {
                    // Stock capture starts before the stock background update writes anything.
                    active?.takeIf { it.owner.get() === chain.args[3] }
                        ?.handoff?.beginStockCapture()
                }
                chain.proceed().also {
                    if (onMain() && !retired) {
                        val owner = chain.args[3]
                        val view = chain.args[1] as? View
                        if (owner != null && view != null) {
                            prepareUpdatedBackground(owner, view)
                        }
                    }
                }
            }
        }

        val remoteTargets = player.compatibleDeclaredMethod("getFinalRemoteTargets")
        val remoteTargetCollection = remoteTargets.returnType
        val unfilteredApps = remoteTargetCollection
            .compatibleDeclaredMethod("getUnfilteredApps")
        val appListCollection = unfilteredApps.returnType
        // Any of these lifecycle calls on the session's player ends the session before stock runs
        // them, and drops a warm icon prepared for that player.
        listOf(
            player.compatibleDeclaredMethod("reset"),
            player.compatibleDeclaredMethod("pauseAnimation"),
            player.compatibleDeclaredMethod("cancelAnimation"),
            player.compatibleDeclaredMethod("endAnimation"),
            player.compatibleDeclaredMethod("finish"),
            player.compatibleDeclaredMethod(
                "targetsUpdate",
                remoteTargetCollection,
                Int::class.javaPrimitiveType,
            ),
            player.compatibleDeclaredMethod(
                "swapAppTargets",
                appListCollection,
                Int::class.javaPrimitiveType,
            ),
        ).forEach { method ->
            handles += ModernHook.aroundMethod(method) { chain ->
                if (!onMain()) return@aroundMethod chain.proceed()
                val owner = chain.thisObject
                if (prepared?.owner === owner) clearPrepared()
                val session = active?.takeIf { it.owner.get() === owner }
                if (session != null) {
                    stockAfterFinish(session) { chain.proceed() }
                } else chain.proceed()
            }
        }
    }

    /**
     * Reacts to a stock background change on the icon group's first child. A successful refresh
     * needs nothing more. If the session's surface already had layers, the icon is replaced. A
     * failure ends the session, or drops the warm icon when no session exists.
     */
    private fun prepareUpdatedBackground(owner: Any, view: View) {
        val current = active?.takeIf { it.owner.get() === owner }
        val assets = current?.assets
            ?: prepared?.takeIf { it.owner === owner }
            ?: return
        if (assets.group.getChildAt(0) !== view) return
        try {
            if (assets.refresh()) return
            if (current != null && assets.layers != null) {
                replaceIcon(current, owner, assets)
                return
            }
        } catch (t: Exception) {
            HookEntry.log(
                "LAUNCHER_OPEN_BACKGROUND_PREPARE_FAILED ${t.javaClass.simpleName}",
            )
            current?.let(::finish) ?: clearPrepared()
        }
    }

    /**
     * Runs one stock frame, wrapped in direct.begin and direct.end so the stock writes are held in
     * a pending frame. Afterwards it decides whether those writes are preserved, discarded, paired
     * with an icon write for the worker, or whether the session ends.
     */
    private fun applyStockFrame(
        owner: Any?,
        viaCaller: Boolean,
        stockCallback: Boolean,
        pulseApplier: LauncherStockWindowUpdater.OpeningApplier?,
        body: () -> Any?,
    ): Any? {
        if (owner == null) return runStock(body)
        val session = active?.takeIf { it.owner.get() === owner && it.started }
            ?: return runStock(body)
        session.handoff?.beginStockCapture()
        // Pulse-driven applies do not count as explicit, so the pulse hook keeps acting as the
        // fallback.
        if (pulseApplier == null) session.explicitStockApplyObserved = true
        if (!session.reportedStockApply) {
            session.reportedStockApply = true
            mark(
                when {
                    pulseApplier != null ->
                        "OneUI open stock apply observed through pulse"
                    stockCallback ->
                        "OneUI open stock apply observed through registered callback"
                    viaCaller ->
                        "OneUI open stock apply observed through caller"
                    else -> "OneUI open stock apply observed"
                },
            )
        }
        val assets = session.assets
        // Skipped while a replaced icon is still restoring, which sends this frame down the
        // not-refreshed path.
        val refreshedAssets = !session.restoringIcon && assets != null && assets.refresh()
        val applier = pulseApplier ?: findStockApplier(owner, session)
        // The worker is driving but this frame's writer cannot be found, so the session cannot
        // stay in step and ends.
        if (applier == null && session.driving != null) {
            return stockAfterFinish(session, body)
        }
        val stockWindow = applier?.window
        if (stockWindow?.hasCompanion == true) {
            session.note("stock writer has one animated target and one companion")
        }
        // With layers present, a failed refresh means the icon assets changed, so the icon is
        // replaced and the stock body runs inside the old handoff's target replacement.
        if (assets?.layers != null) {
            if (session.handoff?.disabled == true) return stockAfterFinish(session, body)
            if (!refreshedAssets) {
                val stockHandoff = replaceIcon(session, owner, assets)
                return runStock {
                    if (stockHandoff != null) stockHandoff.duringTargetReplacement(body) else body()
                }
            }
        }
        // One handoff per session, created lazily. Its callback ends the session only if it is
        // still active with the same assets.
        val handoff = if (direct != null && assets != null && refreshedAssets &&
            assets.isAttached() && applier != null
        ) {
            session.handoff ?: direct.Handoff(opening = true) {
                if (active === session && session.assets === assets) finish(session)
            }.also { session.handoff = it }
        } else null
        var scheduledFrame: LauncherWindowGeometry.Frame? = null
        // The opening window is passed only when this frame's applier and target match the pair
        // the worker is driving.
        val scope = if (direct != null && handoff != null && assets != null && applier != null) {
            val driving = session.driving
            val coverWindow = applier.window.takeIf {
                driving != null && applier.applier === driving.applier &&
                    it.sameOpeningTarget(driving.stockWindow)
            }
            direct.begin(
                assets.group.rootView,
                handoff,
                ready = assets.layers != null,
                player = owner,
                stockApplier = applier.applier,
                bindOnStockFrame = assets.canBindOnStockFrame(),
                openingWindow = coverWindow,
            ) {
                // The stock window is sampled at the moment the stock frame is scheduled, unless
                // the handoff is already detached.
                if (!handoff.detached) {
                    try {
                        scheduledFrame = geometry.readStock(owner)
                    } catch (e: Exception) {
                        session.note("stock schedule sample unavailable ${e.javaClass.simpleName}")
                    }
                }
            }
        } else null
        val result = try {
            val hiddenViews = hiddenStockViews
            // Hidden views run the stock frame only when every listed condition holds: a detached
            // handoff that has already submitted, a drawn icon that is invisible, and hidden views
            // that own it.
            if (hiddenViews != null && assets != null && scope != null && handoff != null &&
                handoff.detached && handoff.hasSubmittedDetachedFrame &&
                assets.onDrawCommitted && assets.group.transitionAlpha == 0f &&
                hiddenViews.ownsIcon(owner, assets.group)
            ) {
                if (assets.restoreStockGeometry == null) {
                    assets.restoreStockGeometry = {
                        hiddenViews.restore(owner, assets.group, LauncherHiddenIconViews.Transition.OPENING)
                    }
                }
                hiddenViews.runFrame(owner, LauncherHiddenIconViews.Transition.OPENING, body)
            } else runStock(body)
        } catch (t: Throwable) {
            direct?.end(scope)?.restoreStock()
            finish(session)
            throw t
        }
        val pending = direct?.end(scope)
        // Stock writes still held by the pending frame are restored on every exit.
        try {
            try {
                // The stock body may have ended or replaced the session; the finally still
                // restores any held writes.
                if (active !== session) return result

                // The worker is driving and the stock writes were detached. They are kept only for
                // the same app surface and applier as the driving pair.
                if (pending != null && pending.detachedStock) {
                    val driving = session.driving
                    if (driving != null && assets != null && stockWindow != null && applier != null &&
                        stockWindow.app === driving.app &&
                        applier.applier === driving.applier
                    ) {
                        if (!assets.refresh()) {
                            replaceIcon(session, owner, assets)
                        } else if (!pending.isOmitted() &&
                            (stockWindow.hasCompanion || stockWindow.carriesMidpoint())
                        ) {
                            if (preserveStockWrites(pending, driving)) {
                                mark("OneUI opening preserved stock window writes")
                            } else {
                                finish(session)
                            }
                        } else {
                            // Otherwise the worker owns the window, so the stock writes are
                            // dropped.
                            pending.discardStock()
                        }
                    } else {
                        finish(session)
                    }
                    return result
                }
                val scheduled = scheduledFrame
                if (scheduled != null) {
                    session.note("stock window sampled at schedule")
                } else if (scope != null) {
                    session.note("selected writer was not intercepted at schedule")
                }
                if (scope != null && scope.observedStockFrame && !scope.ready) {
                    session.note("stock frame before icon bind")
                }
                val stockFrame = scheduled ?: geometry.readStock(owner)
                stockFrame?.let { frame -> record(stockTrace, session, frame) }
                // Cleared before capture, so queueStockTick never pairs a stale reference with
                // this frame.
                session.iconReference = null
                if (assets == null) {
                    session.note("icon surface unavailable")
                    return result
                }
                if (!refreshedAssets) return result
                // Checked again because the stock body may have changed the icon views.
                if (!assets.refresh()) {
                    if (assets.layers != null) replaceIcon(session, owner, assets)
                    return result
                }
                val icon = if (stockFrame == null) null
                else captureOpeningIcon(session, owner, assets, stockFrame)
                session.iconReference = icon
                if (icon == null) {
                    session.note("stock icon reference unavailable")
                    if (assets.layers != null) finish(session)
                    return result
                }
                val layers = assets.layers
                if (pending != null) {
                    // The icon is bound into the stock frame itself. This pair gets no worker
                    // offer, so promote will not take it over.
                    if (pending.stockDraw) {
                        if (scheduled != null && applier != null &&
                            pending.completeStockDraw { transaction ->
                                assets.bindOnStockFrame(transaction, icon.pose)
                            }
                        ) {
                            session.latestPair = PairAnchor(
                                icon,
                                applier.window,
                                applier.applier,
                                checkNotNull(assets.layers),
                                assets.bindCommit,
                                pending.handoff,
                                pending.stockVsync,
                            )
                        } else {
                            session.note("icon not ready for stock frame")
                        }
                        return result
                    }
                    // The worker is offered this pair. The icon write is committed alongside the
                    // held stock writes, so both land in the same frame.
                    if (layers != null) {
                        if (applier == null || scheduled == null) {
                            finish(session)
                            return result
                        }
                        val backgroundWriter = checkNotNull(surfaceWriter)
                        val pair = PairAnchor(
                            icon,
                            applier.window,
                            applier.applier,
                            layers,
                            assets.bindCommit,
                            pending.handoff,
                            pending.stockVsync,
                        )
                        val replayHandler = executor
                        if (replayHandler != null) {
                            pair.offer = pending.offerToWorker(
                                Executor { work -> replayHandler.post(work) },
                                submitOpeningPairOnWorker = true,
                            ) { _ -> promote(session, pair) }
                        }
                        session.latestPair = pair
                        pending.commit { transaction ->
                            backgroundWriter.writeIcon(transaction, layers, icon.pose)
                        }
                        return result
                    }
                }
                // Reached without a pending frame. A session with layers that the worker is not
                // driving cannot continue.
                if (layers != null && session.driving == null) finish(session)
                return result
            } catch (t: Exception) {
                HookEntry.log("LAUNCHER_OPEN_ICON_FRAME_FAILED ${t.javaClass.simpleName}")
                finish(session)
            }
            return result
        } finally {
            pending?.restoreStock()
        }
    }

    /**
     * Reads the handoff before finish, then runs the stock body inside that handoff's target
     * replacement when one exists.
     */
    private fun stockAfterFinish(session: Session, body: () -> Any?): Any? {
        val stockHandoff = session.handoff ?: session.restoreHandoff
        finish(session)
        return runStock {
            if (stockHandoff != null) stockHandoff.duringTargetReplacement(body) else body()
        }
    }

    /**
     * Reapplies the worker's latest window, with its vsync timeline, through the detached commit.
     * Locking the pair keeps this read consistent with the worker's submit bookkeeping. It returns
     * false when no writer exists or the window write is refused.
     */
    private fun preserveStockWrites(
        pending: LauncherDirectClosingFrames.Pending,
        pair: PairAnchor,
    ): Boolean {
        val writer = surfaceWriter ?: return false
        synchronized(pair) {
            return pending.commitWhileDetached { transaction ->
                val frame = pair.lastSubmittedWindow ?: pair.icon.window
                if (!writer.writeWindow(transaction, pair.app, frame)) false else {
                    transaction.setFrameTimeline(pair.lastSubmittedVsync)
                    true
                }
            }
        }
    }

    /**
     * Without hidden views, this is just the stock body.
     */
    private fun runStock(body: () -> Any?): Any? {
        val hiddenViews = hiddenStockViews ?: return body()
        return hiddenViews.runFrame(
            null,
            LauncherHiddenIconViews.Transition.OPENING,
            body,
        )
    }

    /**
     * Swaps in fresh assets after the icon changed. It revokes any driving pair and stops the
     * worker's display drive, then clears the references so that pairing restarts. The old icon is
     * closed after the handoff falls back, and that close clears the restoring state only if
     * nothing changed in between. It returns the old handoff so the caller can wrap the stock
     * body.
     */
    private fun replaceIcon(
        session: Session,
        owner: Any?,
        icon: LauncherOpeningIconSurface,
    ): LauncherDirectClosingFrames.Handoff? {
        val stockHandoff = session.handoff
        stockHandoff?.beginStockCapture()
        val group = container.invoke(owner) as? ViewGroup
        // A detached icon, or a container that is no longer this group, cannot be replaced, so the
        // session ends.
        if (!icon.isAttached() || group !== icon.group) {
            finish(session)
            return stockHandoff
        }
        icon.restoreSuspendedGeometry()
        val replacement = icon.prepareReplacement()
        val old = session.driving
        if (old != null) {
            old.revoked.set(true)
            executor?.post {
                session.playback?.apply {
                    stopDisplayDrive()
                }
            }
        }
        session.driving = null
        session.iconReference = null
        session.latestPair = null
        session.assets = replacement
        session.handoff = null
        session.restoringIcon = true
        session.restoreHandoff = stockHandoff
        mark("OneUI open icon asset changed")
        val retire = {
            icon.close {
                if (active === session && session.assets === replacement) {
                    session.restoringIcon = false
                    session.restoreHandoff = null
                    mark("OneUI open icon ready for replacement")
                }
            }
            Unit
        }
        if (stockHandoff == null) retire() else stockHandoff.fallBack(retire)
        return stockHandoff
    }

    private fun prepareIcon(
        owner: Any,
        reservation: LauncherOpeningIconSurface.LayerReservation? = null,
    ): LauncherOpeningIconSurface? {
        val preparation = preparation ?: return null
        val group = container.invoke(owner) as? ViewGroup ?: return null
        val surface = LauncherOpeningIconSurface(
            owner,
            group,
            main,
            preparation::loadAssets,
            reservation,
            preparation::buildLayers,
        )
        // On failure the half-built surface is closed before the exception propagates.
        try {
            surface.refresh()
            return surface
        } catch (throwable: Exception) {
            surface.close()
            throw throwable
        }
    }

    private fun clearPrepared() {
        main.removeCallbacks(warmExpiry)
        prepared?.close()
        prepared = null
    }

    /**
     * Starts a session once stock play has filled the animator set. A warm icon for the same
     * player is adopted, and otherwise one is built when surface support exists.
     */
    private fun observe(
        owner: Any,
        source: AnimatorSet,
        applicationContext: Context,
        snapshot: LauncherWindowGeometry.Snapshot,
        stockCallback: LauncherOpenValueReplay.StockCallback?,
    ) {
        val expected = source.childAnimations.size
        // An empty set yields no session, and the play hook then closes the wrapper.
        if (expected == 0) return
        active?.let(::finish)
        var icon = prepared?.takeIf { it.owner === owner }
        if (icon != null) {
            prepared = null
            main.removeCallbacks(warmExpiry)
        }
        if (direct != null && layouts != null) {
            if (icon == null) icon = prepareIcon(owner)
        } else {
            icon?.close()
            icon = null
        }
        // Without an icon or tracing, a session would do nothing.
        if (icon == null && !Trace.isEnabled()) return

        val session = Session(++nextId, owner, source, icon, stockCallback)
        active = session
        // Registered as both the lifecycle and the pause listener. Only the first start of the
        // still-active session begins the replay.
        val stockListener = object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                if (active !== session || session.started) return
                session.started = true
                startReplay(session, applicationContext, snapshot, replay.timing(source), expected)
            }

            override fun onAnimationEnd(animation: Animator) {
                if (active === session) finish(session)
            }
        }
        session.listener = stockListener
        source.addListener(stockListener)
        source.addPauseListener(stockListener)
        main.postDelayed(session.expire, 3_500)
    }

    /**
     * Creates the worker thread once, at display priority, and reuses it across sessions until
     * retire. The replay is prepared on the worker.
     */
    private fun startReplay(
        session: Session,
        applicationContext: Context,
        snapshot: LauncherWindowGeometry.Snapshot,
        timing: LauncherOpenValueReplay.Timing,
        expected: Int,
    ) {
        val executor = executor ?: run {
            val created = HandlerThread("HomeOpenReplay", android.os.Process.THREAD_PRIORITY_DISPLAY)
                .also { worker = it; it.start() }
                .looper
                .let(::Handler)
                .also { executor = it }
            created
        }
        executor.post {
            if (session.cancelled.get()) return@post
            try {
                val playback = replay.prepare(
                    context = applicationContext,
                    snapshot = snapshot,
                    timing = timing,
                    expectedChildren = expected,
                    onFrame = {
                        session.workerWindow = it
                        record(replayTrace, session, it, session.workerFrameTime)
                    },
                    onEnd = {
                        session.playback = null
                        if (!session.cancelled.get()) mark("OneUI open detached finished")
                    },
                )
                // A null playback means the replay tracks did not match. The session stays open,
                // but advance then returns early.
                if (playback == null) {
                    mark("OneUI open detached track mismatch")
                    return@post
                }
                session.playback = playback
                mark("OneUI open detached started")
                playback.startFrameDriven()
            } catch (t: Exception) {
                HookEntry.log(
                    "LAUNCHER_OPEN_REPLAY_FAILED ${t.javaClass.simpleName}",
                )
                // A preparation failure ends the session on main, if it is still active.
                main.post { if (active === session) finish(session) }
            }
        }
    }

    /**
     * Builds the icon reference for the current frame. Each missing piece records its reason and
     * yields null.
     */
    private fun captureOpeningIcon(
        session: Session,
        owner: Any,
        assets: LauncherOpeningIconSurface,
        stockFrame: LauncherWindowGeometry.Frame,
    ): IconReference? {
        fun reject(reason: String): IconReference? {
            session.note(reason)
            return null
        }

        val layouts = layouts ?: return reject("icon layout unavailable")
        val frameNanos = currentFrameTime() ?: return reject("icon frame clock unavailable")
        val group = assets.group
        if (container.invoke(owner) !== group) return reject("icon group changed")
        val background = group.getChildAt(0) ?: return reject("icon background view missing")
        val foreground = group.getChildAt(1) ?: return reject("icon foreground view missing")
        val foregroundBitmap = assets.foregroundSize ?: return reject("icon foreground source missing")
        val backgroundBitmap = assets.backgroundSize
        val projection = layouts.captureOpening(
            owner = owner,
            group = group,
            background = background,
            foreground = foreground,
            width = foregroundBitmap.width,
            height = foregroundBitmap.height,
        )
            ?: return reject("icon projection setup rejected")
        val stockState = geometry.readStockOpeningIcon(owner)
            ?: return reject("icon stock state unavailable")
        val pose = projection.project(stockState, backgroundBitmap)
            ?: return reject("icon stock pose rejected")

        // The projected stock pose must agree with the views' actual on-screen geometry.
        val matched = matchPlane(group, pose.group, null, null) &&
            matchPlane(foreground, pose.foreground.position, foregroundBitmap, pose.group) &&
            matchClip(group, pose.foreground.clip) &&
            pose.background?.let {
                matchPlane(background, it.position, backgroundBitmap, pose.group) &&
                    matchClip(background, it.clip)
            } != false
        mark(
            if (matched) "OneUI open icon stock geometry matched"
            else "OneUI open icon stock geometry differed",
        )
        if (!matched) return null
        return IconReference(frameNanos, projection, backgroundBitmap, pose, stockFrame)
    }

    /**
     * Maps the view into surface coordinates (view to global, global to root-local, then plus the
     * root's surface offset) and compares it with the parent-relative expected position. For
     * example, a view 96 wide drawn from a 192-wide bitmap gives expectedScaleX 0.5, so a matrix
     * scale of 2 compares as 1. Skew must be exactly zero; translation may differ by 0.02, scale
     * by 0.00002 and alpha by 0.000001.
     */
    private fun matchPlane(
        view: View,
        position: LauncherIconPlaneProjection.Position,
        bitmap: LauncherOpeningIconProjection.BitmapSize?,
        parent: LauncherIconPlaneProjection.Position?,
    ): Boolean {
        val root = view.rootView
        viewTransform.reset()
        view.transformMatrixToGlobal(viewTransform)
        root.transformMatrixToLocal(viewTransform)
        root.getLocationInSurface(rootOrigin)
        viewTransform.postTranslate(rootOrigin[0].toFloat(), rootOrigin[1].toFloat())
        viewTransform.getValues(viewValues)

        val baseScaleX = parent?.scaleX ?: 1f
        val baseScaleY = parent?.scaleY ?: 1f
        val baseX = parent?.x ?: 0f
        val baseY = parent?.y ?: 0f
        val expectedScaleX = bitmap?.let { view.width.toFloat() / it.width } ?: 1f
        val expectedScaleY = bitmap?.let { view.height.toFloat() / it.height } ?: 1f
        val scaleX = viewValues[Matrix.MSCALE_X] * expectedScaleX
        val scaleY = viewValues[Matrix.MSCALE_Y] * expectedScaleY
        return view.visibility == View.VISIBLE &&
            viewValues[Matrix.MSKEW_X] == 0f &&
            viewValues[Matrix.MSKEW_Y] == 0f &&
            kotlin.math.abs(
                viewValues[Matrix.MTRANS_X] -
                    (baseX + position.x * baseScaleX),
            ) <= 0.02f &&
            kotlin.math.abs(
                viewValues[Matrix.MTRANS_Y] -
                    (baseY + position.y * baseScaleY),
            ) <= 0.02f &&
            kotlin.math.abs(scaleX - position.scaleX * baseScaleX) <= 0.00002f &&
            kotlin.math.abs(scaleY - position.scaleY * baseScaleY) <= 0.00002f &&
            kotlin.math.abs(view.alpha - position.alpha) <= 0.000001f
    }

    /**
     * Without outline clipping, the expected clip must be absent, or have zero radius and bounds
     * equal to the view's full size. With clipping, the outline must be a rectangle with the same
     * bounds and a radius within 0.02.
     */
    private fun matchClip(
        view: View,
        expected: LauncherOpeningIconProjection.Clip?,
    ): Boolean {
        if (!view.clipToOutline) {
            return expected == null || (
                expected.radius == 0f &&
                    expected.bounds == Rect(0, 0, view.width, view.height)
                )
        }
        // Reset first so a missing provider leaves the outline empty, which makes getRect fail.
        viewOutline.setEmpty()
        view.outlineProvider?.getOutline(view, viewOutline)
        return expected != null &&
            viewOutline.getRect(outlineBounds) &&
            outlineBounds == expected.bounds &&
            kotlin.math.abs(viewOutline.radius - expected.radius) <= 0.02f
    }

    /**
     * Worker side. It advances the replay to the tick and checks whether the detached icon and
     * window equal the stock reference captured for that frame. Stale, cancelled or already driven
     * ticks are ignored.
     */
    private fun advance(
        session: Session,
        tick: LauncherOpenValueReplay.Tick,
        icon: IconReference?,
        pair: PairAnchor?,
    ) {
        if (session.cancelled.get() || session.driving != null ||
            tick.nanos <= session.workerFrameTime
        ) return
        val playback = session.playback ?: return
        session.workerFrameTime = tick.nanos
        // Cleared so onFrame sets it afresh for this tick.
        session.workerWindow = null
        try {
            var iconMatched = false
            if (playback.advance(tick) && icon != null) {
                val detachedIcon = playback.openingIcon() as LauncherOpeningIconProjection.State
                iconMatched = icon.projection.project(detachedIcon, icon.background) == icon.pose &&
                    session.workerWindow == icon.window
                mark(
                    if (iconMatched) "OneUI open icon detached geometry matched"
                    else "OneUI open icon detached geometry differed",
                )
            }
            val previous = session.lastMatched
            val matched = pair.takeIf { iconMatched }
            session.lastMatched = matched
            val current = matched
            // Counts consecutive matches with the same handoff and layers: two such frames in a
            // row give 1, then 2, and promote needs at least 2. A miss resets the count to 0.
            session.pairedMatches = when {
                current == null -> 0
                previous != null && previous.handoff === current.handoff &&
                    previous.layers === current.layers -> session.pairedMatches + 1
                else -> 1
            }
            current?.let { promote(session, it) }
        } catch (t: Exception) {
            HookEntry.log("LAUNCHER_OPEN_CLOCK_FAILED ${t.javaClass.simpleName}")
            main.post { if (active === session) finish(session) }
        }
    }

    /**
     * Runs on the worker from advance or the offer callback. The pair must be the latest, the last
     * matched, and at least the second consecutive match for the current frame.
     */
    private fun promote(session: Session, pair: PairAnchor) {
        if (session.cancelled.get() || session.driving != null ||
            session.pairedMatches < 2 || session.lastMatched !== pair ||
            session.latestPair !== pair ||
            session.workerFrameTime != pair.icon.frameNanos
        ) return
        val offer = pair.offer ?: return
        val writer = surfaceWriter ?: return
        try {
            if (!pair.app.isValid || !pair.layers.group.isValid ||
                !pair.layers.foreground.isValid ||
                pair.icon.background != null && !pair.layers.background.isValid ||
                !offer.claim {
                    if (session.cancelled.get() || session.latestPair !== pair ||
                        pair.revoked.get() || !pair.bindCommit.committed
                    ) return@claim false
                    val lead = System.nanoTime() - pair.icon.frameNanos
                    if (lead !in 0..25_000_000) return@claim false
                    session.driving = pair
                    true
                }
            ) return
            drive(session, pair, writer)
        } catch (t: Exception) {
            HookEntry.log("LAUNCHER_OPEN_HANDOFF_FAILED ${t.javaClass.simpleName}")
            main.post { if (active === session) finish(session) }
        }
    }

    /**
     * Moves the replay onto display vsync. Each vsync projects the next pose, writes the window
     * and layers into the one transaction, and submits it under the pair's lock. Any missed submit
     * or failure ends the session on main.
     */
    private fun drive(
        session: Session,
        pair: PairAnchor,
        writer: LauncherOpeningSurfaceWriter,
    ) {
        if (session.cancelled.get() || pair.revoked.get()) return
        val playback = session.playback
        if (playback == null || session.workerFrameTime != pair.icon.frameNanos) {
            finishOnMain(session, pair)
            return
        }
        session.workerWindow = null
        val transaction = SurfaceControl.Transaction()
        val started = try {
            playback.continueOnDisplay(
                { vsync ->
                    playback.frameTick?.let { session.workerFrameTime = it.nanos }
                    val window = session.workerWindow
                    session.workerWindow = null
                    val submitted = !session.cancelled.get() && !pair.revoked.get() &&
                        window != null && vsync > 0 && run {
                        val nextPose = pair.icon.projection.project(
                            playback.openingIcon() as LauncherOpeningIconProjection.State,
                            pair.icon.background,
                        ) ?: return@run false
                        if (!writer.write(transaction, pair.app, window, pair.layers, nextPose)) {
                            return@run false
                        }
                        synchronized(pair) {
                            pair.handoff.directLease
                                .submit(transaction.setFrameTimeline(vsync)).also {
                                    if (it) {
                                        pair.lastSubmittedWindow = window
                                        pair.lastSubmittedVsync = vsync
                                    }
                                }
                        }
                    }
                    if (submitted) {
                        pair.handoff.hasSubmittedDetachedFrame = true
                        if (Trace.isEnabled()) Trace.setCounter("OneUI detached open vsync", vsync)
                        mark("OneUI open detached surfaces submitted")
                    } else finishOnMain(session, pair)
                    submitted
                },
                { failure ->
                    HookEntry.log("LAUNCHER_OPEN_DETACHED_FAILED ${failure.javaClass.simpleName}")
                    finishOnMain(session, pair)
                },
                transaction::close,
            )
        } catch (t: Throwable) {
            transaction.close()
            throw t
        }
        // If the drive did not start, the transaction is closed here and the session ends.
        if (!started) {
            transaction.close()
            finishOnMain(session, pair)
        }
    }

    /**
     * A revoked pair has already been superseded. Otherwise main ends the session only if this
     * pair is still driving it.
     */
    private fun finishOnMain(session: Session, pair: PairAnchor) {
        if (!pair.revoked.get()) {
            main.post {
                if (active === session && session.driving === pair) finish(session)
            }
        }
    }

    /**
     * Always clears active for this session; the rest runs at most once, guarded by compareAndSet.
     * The icon closes directly, or after the handoff falls back. Listener removal goes through
     * main, since finish can run from this listener's onAnimationEnd. Playback is cancelled on the
     * worker.
     */
    private fun finish(session: Session) {
        if (active === session) active = null
        if (!session.cancelled.compareAndSet(false, true)) return
        session.stockCallback?.close()
        val icon = session.assets
        icon?.restoreSuspendedGeometry()
        val handoff = session.handoff
        if (handoff == null) {
            icon?.close()
        } else {
            handoff.fallBack { icon?.close() }
        }
        main.removeCallbacks(session.expire)
        session.listener?.let { listener ->
            main.post {
                session.reference.removeListener(listener)
                session.reference.removePauseListener(listener)
            }
        }
        session.listener = null
        executor?.post {
            try {
                session.playback?.cancel()
            } catch (t: Exception) {
                HookEntry.log("LAUNCHER_OPEN_REPLAY_CANCEL_FAILED ${t.javaClass.simpleName}")
            } finally {
                session.playback = null
            }
        }
    }

    /**
     * Marks the probe retired, so hooks pass through from then on. It then ends all work, restores
     * the swapped callbacks and quits the worker thread.
     */
    private fun retire() {
        retired = true
        clearPrepared()
        active?.let { finish(it) }
        stockSwaps.forEach { it.restore() }
        stockSwaps.clear()
        worker?.quitSafely()
        worker = null
        executor = null
        preparation?.close()
    }

    private fun onMain(): Boolean = Looper.myLooper() === main.looper

    /**
     * Trace only. Stock samples also update lastStockSample, and missing or non-positive times are
     * skipped.
     */
    private fun record(
        trace: LauncherWindowFrameTrace,
        session: Session,
        frame: LauncherWindowGeometry.Frame,
        frameTimeNanos: Long? = currentFrameTime(),
    ) {
        if (session.cancelled.get() || !Trace.isEnabled()) return
        val time = frameTimeNanos ?: return
        if (time <= 0) return
        if (trace === stockTrace) session.lastStockSample = time
        trace.record(time, session.id, frame)
    }

    /**
     * Choreographer refuses this call outside a frame callback. The reflective wrapper turns that
     * into an InvocationTargetException, which becomes null here.
     */
    private fun currentFrameTime(): Long? = try {
        frameTime.invoke(Choreographer.getInstance()) as Long
    } catch (e: InvocationTargetException) {
        null
    }

    companion object {
        /**
         * Installs the trace-only probe, and only when the SDK level, build and launcher version
         * checks all pass; failures are logged.
         */
        fun install(app: Application, loader: ClassLoader) {
            val sdk = Build.VERSION.SDK_INT
            if (sdk != 37 ||
                !HookCompatibility.matchesClockBuild(sdk, Build.DISPLAY)
            ) return
            try {
                val version = app.packageManager.getPackageInfo(app.packageName, 0).longVersionCode
                if (!HookCompatibility.matchesLauncherVersion(sdk, version)) return
                LauncherOpeningReplayProbe(
                    loader = loader,
                    direct = null,
                ).installHooks()
            } catch (e: Exception) {
                HookEntry.log(
                    "LAUNCHER_OPEN_REPLAY_INSTALL_FAILED ${e.javaClass.simpleName}",
                )
            }
        }

        /**
         * Installs the full probe. The returned check is true while no session is active; it
         * returns null when installation fails.
         */
        fun installForSurfaces(
            loader: ClassLoader,
            direct: LauncherDirectClosingFrames,
            hiddenViews: LauncherHiddenIconViews?,
        ): (() -> Boolean)? {
            try {
                val installed = LauncherOpeningReplayProbe(loader, direct, hiddenViews)
                installed.installHooks()
                return { installed.active == null }
            } catch (e: Exception) {
                HookEntry.log("LAUNCHER_OPEN_HANDOFF_INSTALL_FAILED ${e.javaClass.simpleName}")
                return null
            }
        }

        private const val MAX_STOCK_SWAPS = 16

        /**
         * A zero-length trace section acts as a named marker.
         */
        private fun mark(name: String) {
            if (!Trace.isEnabled()) return
            Trace.beginSection(name)
            Trace.endSection()
        }
    }
}
