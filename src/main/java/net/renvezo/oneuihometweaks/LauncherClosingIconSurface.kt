/*
 * Replaces the launcher's floating icon during a closing (non-forward) transition with its own
 * SurfaceControl plane that holds a hardware-buffer copy of the icon's foreground bitmap. Hooks on
 * the player's setupViews, apply and reset drive the flow: prepare creates a Session and sends the
 * bitmap to a single worker thread, completeUpload hands the buffer back to the main thread, and
 * each apply frame calls render, which attaches the plane under the window's root surface,
 * positions it from the view's global matrix and hides the view through transitionAlpha. The
 * session field is touched only on the main thread; the worker reaches it only through
 * uploadInFlight, retired and the session's synchronized image slot. finish can end a session at
 * any step (reset, timeout, failure, geometry or root change, retirement), and releaseIcon then
 * hides and frees the plane.
 */
package net.renvezo.oneuihometweaks

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.hardware.HardwareBuffer
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Trace
import android.view.Gravity
import android.view.SurfaceControl
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import net.renvezo.oneuihometweaks.compat.DexSymbols
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredMethod
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Instances are built only by the companion install; every hook body that reads or writes session
 * first checks onMain() and otherwise just calls the stock method.
 */
class LauncherClosingIconSurface {
    private var hiddenViews: LauncherHiddenIconViews? = null
    /**
     * Idle predicate from the opening probe, combined into the hot-reload check that install
     * returns.
     */
    private var openingIdle: (() -> Boolean)? = null
    private val main = Handler(Looper.getMainLooper())
    /**
     * Runs the bitmap-to-buffer render and is also handed to LauncherIconBuffer.render as its
     * executor. It is shut down only after retirement, by retire when no upload is running, or
     * otherwise by completeUpload.
     */
    private val worker =
        Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "HomeClosingIconUpload")
        }
    /**
     * Set by prepare with compareAndSet so at most one upload is outstanding; cleared when the
     * upload completes or fails, or when execute rejects the task.
     */
    private val uploadInFlight = AtomicBoolean()
    /**
     * Scratch objects reused by readGeometry; matrix keeps the nine values that render and
     * renderEarly read right after a successful readGeometry call.
     */
    private val geometry = Matrix()
    private val matrix = FloatArray(9)
    private val windowOrigin = IntArray(2)
    private val visible = Rect()
    /**
     * Volatile because completeUpload reads it on the worker side to decide whether to shut the
     * worker down.
     */
    @Volatile private var retired = false
    /**
     * The only active closing session, or null; each session belongs to one player object,
     * compared by identity.
     */
    private var session: Session? = null
    /**
     * Player for which prepare last started an upload; apply will not call prepare again for it.
     * setupViews and reset clear it.
     */
    private var lastAttempt = WeakReference<Any>(null)
    /**
     * Used only to emit each "waiting" trace mark once per player.
     */
    private var lastDeferredPreparation = WeakReference<Any>(null)
    private var projectionTrace: LauncherIconProjectionTrace? = null
    /**
     * Built only when projectionTrace exists; stays null if its factory throws.
     */
    private var closingSpring: LauncherSpringReplayProbe? = null
    private var directFrames: LauncherDirectClosingFrames? = null

    /**
     * Resolves the launcher's player and setup types by name, then installs the direct-frame,
     * window-updater and opening hooks plus the setupViews, apply and reset hooks. Any Exception
     * during hooking unhooks what was added and retires the instance before rethrowing.
     */
    private fun installHooks(loader: ClassLoader) {
        val playerClass = DexSymbols.findClass("com.honeyspace.transition.anim.floating.PlayerImpl", loader)
        val setupDataClass =
            DexSymbols.findClass("com.honeyspace.transition.anim.floating.entity.SetupData", loader)
        val setupViews = playerClass.compatibleDeclaredMethod("setupViews", setupDataClass, View::class.java)
        val apply = playerClass.compatibleDeclaredMethod("apply", Float::class.javaPrimitiveType!!)
        val reset = playerClass.compatibleDeclaredMethod("reset")
        val containerView = playerClass.compatibleDeclaredMethod("getContainerView").apply {
            isAccessible = true
        }
        val isForward = setupDataClass.compatibleDeclaredMethod("isForward").apply { isAccessible = true }
        val playerForward = playerClass.compatibleDeclaredMethod("isForward").apply { isAccessible = true }
        // Created and stored before the hooks so earlyTarget and the hot-reload check in install
        // can read it.
        val frames = LauncherDirectClosingFrames(loader, main)
        directFrames = frames
        // Missing projection support is logged and tolerated; the closing spring probe is then
        // skipped as well.
        try {
            projectionTrace = LauncherIconProjectionTrace(playerClass)
        } catch (exception: Exception) {
            HookEntry.log("LAUNCHER_ICON_PROJECTION_UNAVAILABLE ${exception.javaClass.simpleName}")
        }
        projectionTrace?.let {
            closingSpring = try {
                // The probe's callback finishes the session only when that player owns it;
                // earlyTarget lets the probe ask for an early plane.
                LauncherSpringReplayProbe.forClosingSurfaces(loader) { player ->
                    if (session?.owner === player) finish()
                }.also { probe ->
                    probe.earlyTarget = { player -> earlyTarget(player) }
                }
            } catch (exception: Exception) {
                HookEntry.log("LAUNCHER_DETACHED_CLOSING_UNAVAILABLE ${exception.javaClass.simpleName}")
                null
            }
        }
        // Collected so that a failure part way through can unhook in reverse install order.
        val handles = mutableListOf<ModernHook.Handle>()
        try {
            frames.install(handles)
            // A wrapper around the stock apply, present only when the spring probe, the projection
            // trace and the stock window updater's reader are all available.
            val springStationary = closingSpring?.let { spring ->
                val trace = projectionTrace ?: return@let null
                LauncherStockWindowUpdater.readDuringApply(
                    playerClass,
                    loader,
                    trace::singleAppSurface,
                )?.let { source ->
                    spring.targetlessApply(frames, source)
                }
            }
            // The window updater is only used when no targetless apply replaces the stock frame.
            val window = if (springStationary == null) closingSpring?.targetlessWindowUpdate(frames) else null
            // The handle is added only when install returns one.
            LauncherStockWindowUpdater.install(
                playerClass,
                frames,
                { player -> projectionTrace?.singleAppSurface(player) },
                window,
                false,
                true,
            )?.let(handles::add)
        // Any running session is finished before stock setup so a plane from the previous
        // transition does not survive. After setup, a closing transition (isForward not true, so
        // null also counts) clears both weak refs and prepares at once.
        handles += ModernHook.aroundMethod(setupViews) { chain ->
            val player = chain.thisObject
            if (!retired && player != null && onMain() && session != null) finish()
            val result = chain.proceed()
            if (!retired && player != null && onMain() && isForward.invoke(chain.args[0]) != true) {
                lastAttempt.clear()
                lastDeferredPreparation.clear()
                prepare(player, containerView.invoke(player) as? ViewGroup)
            }
            result
        }
        // Per-frame hook; calls off the main thread, with a null player or after retirement go
        // straight to the stock method.
        handles += ModernHook.aroundMethod(apply) { chain ->
            val player = chain.thisObject
            if (!onMain() || player == null || retired) return@aroundMethod chain.proceed()
            // Picks up an image the worker has already published so this frame can render it.
            session?.takeIf { it.owner === player }?.let(::acceptPreparedImage)
            var active = session
            if (active != null && active.owner === player) {
                val handoff = active.handoff
                // A detached handoff is abandoned when the view has left its window, its root
                // surface control has changed, or the player now runs forward.
                if (
                    handoff?.detached == true &&
                    (!active.front.isAttachedToWindow ||
                        (active.root != null &&
                            active.front.rootView.rootSurfaceControl !== active.root) ||
                        playerForward.invoke(player) == true)
                ) {
                    finish()
                    active = null
                }
            }
            // Only a trace marker for a frame where the plane's commit has not landed yet.
            if (frames != null && active != null && active.owner === player && active.surface != null &&
                ((!active.attachedCommitted && !active.transparentReady) ||
                    active.lastSynchronizedFrame != active.lastSynchronizedCommit)
            ) mark("OneUI closing direct waits for icon commit")
            // Snapshot of the app surface taken only while the icon is invisible; it is compared
            // after the stock frame to decide whether the invisible baseline may be committed.
            val invisibleBefore = active?.takeIf { it.owner === player }?.let(::readAppWhileIconInvisible)
            // A direct-frame scope is opened only for an attached closing session of this player.
            // The handoff is created lazily, kept on the session, and its callback finishes only
            // if that same session is still current.
            val scope = if (frames != null && active != null && active.owner === player &&
                active.front.isAttachedToWindow && playerForward.invoke(player) != true
            ) {
                val handoff = active.handoff ?: frames.Handoff {
                    if (session === active) finish()
                }.also { active.handoff = it }
                // Example: after render bumped lastSynchronizedFrame to 3 while
                // lastSynchronizedCommit is still 2, committed stays false until the commit
                // listener for frame 3 runs.
                val committed = (active.transparentReady ||
                    (closingSpring != null && active.attachedCommitted && active.suppressed)) &&
                    active.lastSynchronizedFrame == active.lastSynchronizedCommit
                // The stock vsync delay is 0 when no spring probe exists.
                frames.begin(
                    active.front.rootView,
                    handoff,
                    committed,
                    closingSpring?.delayedStockVsync(player) ?: 0L,
                    player,
                    invisibleClosingIcon = invisibleBefore != null,
                )
            } else null
            // Without a session the stock frame may be replaced by the targetless apply.
            val stock: () -> Any? = {
                val frame: () -> Any? = {
                    if (active == null && springStationary != null) {
                        springStationary.invoke(player) { chain.proceed() }
                    } else chain.proceed()
                }
                if (frames == null) frame() else frames.duringPlayerFrame(frame)
            }
            // On a throw the scope is ended with the stock state restored, the session is finished
            // if its background still needs restoring, and the throwable is rethrown.
            val pending = try {
                runStockFrame(player, active, scope, stock)
            } catch (throwable: Throwable) {
                frames?.end(scope)?.restoreStock()
                if (active?.backgroundNeedsRestore == true && session === active) finish()
                throw throwable
            }
            // Pending frame state after the stock frame ran, or null without a scope.
            val current = frames?.end(scope)
            try {
                val spring = session?.takeIf { it.owner === player }
                when {
                    // With an invisible-icon baseline, it is committed only when the app surface
                    // is the same one seen before the frame; the stock state is then restored and
                    // render uses its own transaction instead of the pending one.
                    spring != null && current != null && current.invisibleClosingBaseline -> {
                        if (
                            spring === active && invisibleBefore != null &&
                            readAppWhileIconInvisible(spring) === invisibleBefore
                        ) current.commitInvisibleClosingBaseline()
                        current.restoreStock()
                        render(spring, null)
                    }
                    // Otherwise render may merge the icon write into the pending direct frame.
                    spring != null -> render(spring, current)
                    // Without a session, prepare is retried once per player on later closing
                    // frames, for example when the bitmap was not yet available during setupViews.
                    session == null && lastAttempt.get() !== player && playerForward.invoke(player) != true ->
                        prepare(player, containerView.invoke(player) as? ViewGroup)
                }
            } finally {
                // Runs on every path so an early frame is discarded and the stock state is
                // restored even if render throws.
                current?.let {
                    it.discardIfEarly()
                    it.restoreStock()
                }
            }
            pending
        }
        // Before the stock reset, the session's background is restored and its handoff falls back;
        // afterwards the session and both weak refs are dropped if they belong to this player.
        handles += ModernHook.aroundMethod(reset) { chain ->
            if (!onMain()) return@aroundMethod chain.proceed()
            session?.takeIf { it.owner === chain.thisObject }?.let {
                restoreBackground(it)
                it.handoff?.fallBack()
            }
            try {
                val views = hiddenViews
                if (views == null) {
                    chain.proceed()
                } else {
                    views.runFrame(
                        null,
                        LauncherHiddenIconViews.Transition.CLOSING,
                        chain::proceed,
                    )
                }
            } finally {
                if (session?.owner === chain.thisObject) finish()
                if (lastAttempt.get() === chain.thisObject) lastAttempt.clear()
                if (lastDeferredPreparation.get() === chain.thisObject)
                    lastDeferredPreparation.clear()
            }
        }
        openingIdle = LauncherOpeningReplayProbe.installForSurfaces(loader, frames, null)
        // retire touches main-thread state, so it is posted when the retirement callback arrives
        // on another thread.
        ModernHook.onGenerationRetired {
            if (onMain()) retire() else main.post(::retire)
        }
        } catch (throwable: Exception) {
            handles.asReversed().forEach(ModernHook.Handle::unhook)
            retire()
            throw throwable
        }
        HookEntry.log("LAUNCHER_CLOSING_ICON_SURFACE_READY")
    }

    private fun onMain(): Boolean = Looper.myLooper() == main.looper

    /**
     * Returns the app surface only while the icon matches the invisible shape below; reflective
     * failures yield null.
     */
    private fun readAppWhileIconInvisible(active: Session): SurfaceControl? {
        if (!invisibleFloatingIcon(active)) return null
        return try {
            projectionTrace?.singleAppSurface(active.owner)
        } catch (_: ReflectiveOperationException) {
            null
        }
    }

    /**
     * Accepts only the exact layout that render can replace: default display 0, two children with
     * the front view second, a front that is transparent by alpha but not yet hidden by
     * transitionAlpha, still showing the session drawable, no background or foreground on the
     * group, and no plane yet.
     */
    private fun invisibleFloatingIcon(active: Session): Boolean {
        val group = active.group
        val front = active.front
        if (!front.isAttachedToWindow || group.display?.displayId != 0 || group.childCount != 2 ||
            group.getChildAt(1) !== front || front.alpha != 0f ||
            front.transitionAlpha != 1f || front.background !== active.drawable ||
            group.background != null || group.foreground != null || active.surface != null
        ) return false
        val base = group.getChildAt(0)
        val baseBackground = base.background
        // The base child must be a plain View, or an ImageView without a drawable, with no
        // foreground and either no background or a fully transparent ColorDrawable.
        if (base::class.java != View::class.java &&
            (base::class.java != ImageView::class.java || (base as ImageView).drawable != null)
        ) return false
        return base.foreground == null &&
            (baseBackground == null ||
                baseBackground is ColorDrawable && baseBackground.alpha == 0)
    }

    private fun runStockFrame(
        player: Any,
        active: Session?,
        scope: LauncherDirectClosingFrames.Scope?,
        stock: () -> Any?,
    ): Any? {
        // Without hidden-view support the stock frame runs directly; otherwise it runs inside a
        // closing frame of LauncherHiddenIconViews.
        val hiddenViews = hiddenViews ?: return stock()
        active?.surface
        return hiddenViews.runFrame(
            null,
            LauncherHiddenIconViews.Transition.CLOSING,
            stock,
        )
    }

    /**
     * The flag is cleared before the attempt, so a failed restore is logged and not retried. The
     * restore runs only while the view still sits under the same root surface control.
     */
    private fun restoreBackground(active: Session) {
        if (!active.backgroundNeedsRestore) return
        active.backgroundNeedsRestore = false
        try {
            if (active.front.rootView.rootSurfaceControl === active.root) {
                hiddenViews?.restore(
                    active.owner,
                    active.group,
                    LauncherHiddenIconViews.Transition.CLOSING,
                )
            }
        } catch (exception: Exception) {
            HookEntry.log(
                "LAUNCHER_CLOSE_VIEW_RESTORE_FAILED ${exception.javaClass.simpleName}",
            )
        }
    }

    /**
     * Reads the second child's BitmapDrawable background. When anything is missing or incompatible
     * it returns without a session and leaves lastAttempt unchanged, so apply will try again.
     */
    private fun prepare(player: Any, group: ViewGroup?) {
        val front = group?.getChildAt(1)
        val drawable = front?.background as? BitmapDrawable
        val bitmap = drawable?.bitmap
        if (
            group == null || front == null || drawable == null || bitmap == null ||
            !compatible(drawable, bitmap)
        ) {
            if (Trace.isEnabled() && lastDeferredPreparation.get() !== player) {
                lastDeferredPreparation = WeakReference(player)
                mark(
                    when {
                        group == null -> "OneUI closing waiting for icon container"
                        front == null -> "OneUI closing waiting for foreground view"
                        bitmap == null -> "OneUI closing waiting for foreground bitmap"
                        else -> "OneUI closing waiting for compatible foreground bitmap"
                    },
                )
            }
            return
        }
        // If another upload is still running, nothing is recorded and a later apply retries.
        if (!uploadInFlight.compareAndSet(false, true)) return
        lastAttempt = WeakReference(player)
        val active = Session(player, group, front, drawable, bitmap)
        session = active
        mark("OneUI closing bitmap preparing ${bitmap.width}x${bitmap.height}")
        // A session that never finishes by other means expires after 2000 ms, but only if it is
        // still current.
        main.postDelayed(active.expire, 2_000L)
        try {
            // The render result goes to completeUpload; a RuntimeException there still calls
            // completeUpload with null so the in-flight flag is cleared.
            worker.execute {
                try {
                    LauncherIconBuffer.render(
                        bitmap,
                        worker,
                        "One UI closing icon",
                    ) { upload -> completeUpload(active, upload) }
                } catch (exception: RuntimeException) {
                    completeUpload(active, null)
                    HookEntry.log(
                        "LAUNCHER_CLOSING_ICON_UPLOAD_ERROR ${exception.javaClass.simpleName}",
                    )
                }
            }
        } catch (exception: RuntimeException) {
            // execute can reject, for example once the worker has been shut down; the flag is
            // cleared and the new session dropped.
            uploadInFlight.set(false)
            finish()
        }
    }

    /**
     * Requires a live bitmap of 1 to 512 pixels per side (513 fails) in sRGB or without a color
     * space, drawn opaque, stretched with FILL gravity, with no filter, mirroring or tiling, so
     * the buffer can stand in for the drawable pixel for pixel.
     */
    private fun compatible(drawable: BitmapDrawable, bitmap: Bitmap): Boolean =
        !bitmap.isRecycled && bitmap.width in 1..512 && bitmap.height in 1..512 &&
            (bitmap.colorSpace == null || bitmap.colorSpace?.isSrgb == true) &&
            drawable.gravity == Gravity.FILL &&
            drawable.alpha == 0xff && drawable.colorFilter == null &&
            !drawable.isAutoMirrored && drawable.tileModeX == null &&
            drawable.tileModeY == null

    /**
     * Called from the upload path rather than the main thread. A buffer refused by a cancelled
     * session is closed here; if posting to the main thread fails, the preparation is cancelled
     * and the buffer closed. The flag is cleared last, and the worker is shut down here when
     * retirement happened while this upload ran.
     */
    private fun completeUpload(active: Session, upload: LauncherIconBuffer?) {
        if (upload != null) {
            if (active.publishImage(upload)) {
                mark("OneUI closing bitmap published by worker")
                if (!main.post { acceptPreparedImage(active) }) {
                    active.cancelImagePreparation()?.close()
                }
            } else {
                upload.close()
            }
        }
        uploadInFlight.set(false)
        if (retired) worker.shutdown()
    }

    /**
     * Ignores stale sessions and a retired instance. Rendering right away while the front view is
     * transparent lets the transparent plane be staged without waiting for the next apply.
     */
    private fun acceptPreparedImage(active: Session) {
        if (session !== active || retired) return
        val upload = active.takeImage() ?: return
        active.uploaded = upload
        mark("OneUI closing bitmap available")
        if (active.front.alpha == 0f) render(active, null)
    }

    /**
     * Checks run in order: disabled handoff, buffer readiness, group shape, root surface, early
     * path, transparent staging, visibility and geometry; only then is the plane attached or
     * moved.
     */
    private fun render(
        active: Session,
        pending: LauncherDirectClosingFrames.Pending?,
    ) {
        // A detached handoff that has been disabled ends the session.
        active.handoff?.takeIf { it.hasDetached && it.disabled }?.let {
            finish()
            return
        }
        val group = active.group
        val front = active.front
        val upload = active.uploaded
        // Not uploaded or not ready yet: wait for a later frame.
        if (upload == null || !upload.ready) return
        val base = group.getChildAt(0)
        val sharedBackground = base?.background
        // Rejects layouts the plane cannot copy exactly, including a changed drawable or bitmap,
        // or a bitmap whose generationId moved since prepare, which means its pixels changed.
        if (
            !front.isAttachedToWindow || group.display?.displayId != 0 ||
            group.childCount != 2 || group.clipToOutline || front.clipToOutline ||
            group.alpha != 1f ||
            (sharedBackground != null &&
                (sharedBackground !is ColorDrawable || sharedBackground.alpha != 0)) ||
            front.background !== active.drawable || active.drawable.bitmap !== active.bitmap ||
            active.bitmap.generationId != active.generation || !compatible(
                active.drawable,
                active.bitmap,
            )
        ) {
            // Marked once per session. Before a plane exists the session simply waits; once
            // attached, a mismatch ends it.
            if (!active.reportedGroupRejection) {
                active.reportedGroupRejection = true
                mark("OneUI closing bitmap unsupported group")
            }
            if (active.surface != null) finish()
            return
        }
        val root = front.rootView.rootSurfaceControl ?: return
        // The plane is parented to one root; a different root means the view moved windows, so the
        // session ends.
        if (active.root != null && active.root !== root) {
            finish()
            return
        }
        active.handoff?.takeIf { it.early }?.let {
            renderEarly(active, front.rootView, root, upload)
            return
        }
        // A transparent attach is still being applied; its commit listener continues the flow.
        if (active.transparentAttachPending) return
        // A view that is still fully transparent gets a hidden plane staged now, so it is ready
        // when the icon fades in.
        if (active.surface == null && front.alpha == 0f && front.transitionAlpha == 1f) {
            stageTransparentPlane(active, root, upload)
            return
        }
        // With no plane yet, wait while the view is invisible or something else has already
        // changed transitionAlpha.
        if (active.surface == null && (front.alpha <= 0f || front.transitionAlpha != 1f)) return
        if (!readGeometry(front.rootView, front, checkVisibility = true)) {
            if (!active.reportedGeometryRejection) {
                active.reportedGeometryRejection = true
                mark("OneUI closing bitmap unsupported geometry")
            }
            if (active.surface != null) finish()
            return
        }
        try {
            // first means this frame attaches the plane under the root.
            val first = active.surface == null
            val surface = active.surface ?: active.preparePlane()
            // When the pending frame detached the stock surface, the plane is kept only if the
            // spring probe owns this player, source and plane; then the stock write is discarded,
            // otherwise the session ends.
            if (pending != null && pending.detachedStock) {
                val source = projectionTrace?.singleAppSurface(active.owner)
                closingSpring?.takeIf { it.owns(active.owner, source, surface) }
                    ?.also { pending.discardStock() }
                    ?: finish()
                return
            }
            // Scale maps buffer pixels to surface pixels. Example: matrix scale 1.5, view width 96
            // and buffer width 144 give 1.5 * 96 / 144 = 1.0.
            val position =
                LauncherIconPlaneProjection.Position(
                    matrix[Matrix.MTRANS_X],
                    matrix[Matrix.MTRANS_Y],
                    matrix[Matrix.MSCALE_X] * front.width / upload.buffer.width,
                    matrix[Matrix.MSCALE_Y] * front.height / upload.buffer.height,
                    front.alpha,
                )
            compareProjection(active, upload, surface, position)
            // After the first frame, a pending direct frame carries the icon write, so icon and
            // stock frame apply together; the spring probe gets the same position first when a
            // projection exists.
            if (!first && pending != null) {
                val spring = closingSpring
                val projection = active.projection
                if (spring != null && projection != null) {
                    projectionTrace?.singleAppSurface(active.owner)?.let { source ->
                        spring.offer(active.owner, pending, source, surface, projection, position)
                    }
                }
                pending.commit { transaction ->
                    LauncherSurfaceFrameWriter.writeIcon(transaction, surface, position)
                }
                return
            }
            // Otherwise a separate transaction is applied on the next draw of the root, attaching
            // the plane first on the first frame.
            SurfaceControl.Transaction().use { transaction ->
                if (first) {
                    if (!attachIcon(transaction, root, surface, upload)) {
                        mark("OneUI closing icon reparent unavailable")
                        return
                    }
                    active.ownPlane(surface, root)
                }
                // Each synchronized frame gets a number; the commit listener raises
                // lastSynchronizedCommit to the highest committed one, which apply checks before
                // treating the plane as committed.
                active.lastSynchronizedFrame++
                val frame = active.lastSynchronizedFrame
                transaction.addTransactionCommittedListener(
                    { main.post(it) },
                    {
                        if (session === active) {
                            active.attachedCommitted = true
                            active.lastSynchronizedCommit =
                                maxOf(active.lastSynchronizedCommit, frame)
                        }
                        if (first) mark("OneUI closing bitmap attached")
                    },
                )
                LauncherSurfaceFrameWriter.writeIcon(transaction, surface, position)
                // If the draw is rejected the session ends; otherwise the view is hidden through
                // transitionAlpha and marked suppressed so releaseIcon restores it.
                if (
                    !root.applyTransactionOnDraw(transaction)
                ) {
                    mark("OneUI closing icon draw rejected")
                    finish()
                } else {
                    front.transitionAlpha = 0f
                    active.suppressed = true
                    mark("OneUI closing bitmap frame")
                }
            }
        } catch (exception: Exception) {
            HookEntry.log("LAUNCHER_CLOSING_ICON_RENDER_ERROR ${exception.javaClass.simpleName}")
            finish()
        }
    }

    /**
     * Used when the handoff is early and the spring probe still reports this player as early. The
     * plane is first attached with alpha 0 in its own transaction, then the projection is verified
     * and handed to the probe.
     */
    private fun renderEarly(
        active: Session,
        window: View,
        root: android.view.AttachedSurfaceControl,
        upload: LauncherIconBuffer,
    ) {
        val spring = closingSpring ?: return
        val trace = projectionTrace ?: return
        if (!spring.isEarly(active.owner)) return
        try {
            if (active.surface == null) {
                val surface = active.preparePlane()
                SurfaceControl.Transaction().use { transaction ->
                    if (!attachIcon(transaction, root, surface, upload)) {
                        if (!active.reportedEarlyParent) {
                            active.reportedEarlyParent = true
                            mark("OneUI closing early plane waits for Home window")
                        }
                        return
                    }
                    active.ownPlane(surface, root)
                    transaction.setAlpha(surface, 0f)
                    transaction.apply()
                }
                active.front.transitionAlpha = 0f
                active.suppressed = true
                mark("OneUI closing early plane attached")
            }
            // After the block above, a missing plane can only mean attachIcon failed and returned
            // early.
            val surface = active.surface ?: error("Required value was null.")
            spring.earlyStockFrame(active.owner)
            // Visibility is not checked here, only the transform.
            if (!readGeometry(window, active.front, checkVisibility = false)) return
            val position = LauncherIconPlaneProjection.Position(
                matrix[Matrix.MTRANS_X],
                matrix[Matrix.MTRANS_Y],
                matrix[Matrix.MSCALE_X] * active.front.width / upload.buffer.width,
                matrix[Matrix.MSCALE_Y] * active.front.height / upload.buffer.height,
                active.front.alpha,
            )
            // A stored projection is reused only while the trace still matches the current
            // position; otherwise it is captured again, and if that also fails to match nothing is
            // published this frame.
            val projection = active.projection?.takeIf { trace.matches(active.owner, it, position) }
                ?: run {
                    if (active.projection != null) {
                        mark("OneUI closing early projection differed")
                    }
                    active.projection =
                        trace.capture(
                            active.owner,
                            active.group,
                            active.front,
                            upload.buffer.width,
                            upload.buffer.height,
                        )
                            ?.takeIf { trace.matches(active.owner, it, position) }
                    active.projectionAttempted = true
                    (active.projection ?: run {
                        mark("OneUI closing early projection unverified")
                        return
                    }).also { mark("OneUI closing early projection verified") }
                }
            // The probe gets a projection only when it differs from the last one published, and it
            // is recorded only when the attach succeeds.
            if (
                active.publishedProjection !== projection &&
                spring.attachEarlyIcon(active.owner, surface, projection, position)
            ) active.publishedProjection = projection
        } catch (exception: Exception) {
            HookEntry.log("LAUNCHER_CLOSING_EARLY_ICON_ERROR ${exception.javaClass.simpleName}")
            finish()
        }
    }

    /**
     * Called by the spring probe. It returns a target only for the current session of this player
     * that is attached, has no plane and no handoff owner, and whose app surface is known; the
     * handoff is created lazily the same way as in apply.
     */
    private fun earlyTarget(player: Any): LauncherSpringReplayProbe.EarlyTarget? {
        val active = session?.takeIf { it.owner === player } ?: return null
        val frames = directFrames ?: return null
        if (retired || !active.front.isAttachedToWindow || active.surface != null) return null
        if (active.handoff?.owner != null) return null
        val source = projectionTrace?.singleAppSurface(player) ?: return null
        return LauncherSpringReplayProbe.EarlyTarget(
            active.handoff ?: frames.Handoff {
                if (session === active) finish()
            }.also {
                active.handoff = it
            },
            source,
            active.front.rootView,
        )
    }

    /**
     * Works only when the spring probe exists or tracing is on. The projection is captured once
     * per session, compared with the stock position each frame, and the surface pair is checked
     * once after the first attach has committed; any exception drops the projection.
     */
    private fun compareProjection(
        active: Session,
        upload: LauncherIconBuffer,
        surface: SurfaceControl,
        position: LauncherIconPlaneProjection.Position,
    ) {
        val trace = projectionTrace ?: return
        if (closingSpring == null && !Trace.isEnabled()) return
        try {
            if (!active.projectionAttempted) {
                active.projectionAttempted = true
                active.projection =
                    trace.capture(
                            active.owner,
                            active.group,
                            active.front,
                            upload.buffer.width,
                            upload.buffer.height,
                        )
                mark(
                    if (active.projection == null) {
                        "OneUI closing projection unsupported"
                    } else {
                        "OneUI closing projection captured"
                    },
                )
            }
            val capture = active.projection ?: return
            val stock =
                trace.compare(active.owner, capture, position) ?: return
            if (!active.pairChecked && active.attachedCommitted) {
                active.pairChecked = true
                mark(
                    if (trace.checkPair(active.owner, surface, stock)) {
                        "OneUI closing projection pair encoded"
                    } else {
                        "OneUI closing projection pair unsupported"
                    },
                )
            }
        } catch (exception: Exception) {
            active.projection = null
            HookEntry.log("LAUNCHER_ICON_PROJECTION_FAILED ${exception.javaClass.simpleName}")
        }
    }

    /**
     * Attaches the plane fully transparent and applies at once. useTransparentPlane runs right
     * after apply and again from the commit listener; the second call returns early because
     * transitionAlpha is already 0.
     */
    private fun stageTransparentPlane(
        active: Session,
        root: android.view.AttachedSurfaceControl,
        upload: LauncherIconBuffer,
    ) {
        try {
            val surface = active.preparePlane()
            SurfaceControl.Transaction().use { transaction ->
                if (!attachIcon(transaction, root, surface, upload)) {
                    mark("OneUI closing transparent plane reparent unavailable")
                    return
                }
                active.ownPlane(surface, root)
                active.transparentAttachPending = true
                transaction.setAlpha(surface, 0f)
                transaction.addTransactionCommittedListener(
                    { main.post(it) },
                    {
                        if (session === active) {
                            active.transparentAttachPending = false
                            active.attachedCommitted = true
                            useTransparentPlane(active)
                        }
                    },
                )
                transaction.apply()
                active.transparentAttachPending = false
                useTransparentPlane(active)
                mark("OneUI closing transparent plane queued")
            }
            mark("OneUI closing bitmap staged transparent")
        } catch (exception: RuntimeException) {
            HookEntry.log("LAUNCHER_CLOSING_ICON_STAGE_ERROR ${exception.javaClass.simpleName}")
            finish()
        }
    }

    /**
     * Hides the view only while it is still transparent and not yet hidden, then marks the session
     * ready for direct frames.
     */
    private fun useTransparentPlane(active: Session) {
        val front = active.front
        if (front.alpha != 0f || front.transitionAlpha != 1f) return
        front.transitionAlpha = 0f
        active.suppressed = true
        active.transparentReady = true
        mark("OneUI closing bitmap ready while transparent")
    }

    /**
     * Returns false when the root cannot build a reparent transaction. Otherwise the reparent is
     * merged in and the buffer is set with its fence, a fixed dataspace, layer 1 and visibility
     * on.
     */
    private fun attachIcon(
        transaction: SurfaceControl.Transaction,
        root: android.view.AttachedSurfaceControl,
        surface: SurfaceControl,
        upload: LauncherIconBuffer,
    ): Boolean {
        val reparent = root.buildReparentTransaction(surface) ?: return false
        reparent.use(transaction::merge)
        transaction
            .setBuffer(surface, upload.buffer, upload.fence)
            .setDataSpace(surface, 142671872)
            .setLayer(surface, 1)
            .setVisibility(surface, true)
        return true
    }

    /**
     * Builds the view-to-surface transform: view to global, global to window-local, then the
     * window's offset in its surface. It rejects non-affine or non-finite matrices, non-positive
     * scale and any skew, so only translation and positive scale remain.
     */
    private fun readGeometry(
        window: View,
        front: View,
        checkVisibility: Boolean,
    ): Boolean {
        if (front.width <= 0 || front.height <= 0 || front.visibility != View.VISIBLE)
            return false
        geometry.reset()
        front.transformMatrixToGlobal(geometry)
        window.transformMatrixToLocal(geometry)
        window.getLocationInSurface(windowOrigin)
        geometry.postTranslate(windowOrigin[0].toFloat(), windowOrigin[1].toFloat())
        geometry.getValues(matrix)
        val scaleX = matrix[Matrix.MSCALE_X]
        val scaleY = matrix[Matrix.MSCALE_Y]
        if (
            !geometry.isAffine ||
            matrix.any { !it.isFinite() } ||
            scaleX <= 0f ||
            scaleY <= 0f ||
            matrix[Matrix.MSKEW_X] != 0f || matrix[Matrix.MSKEW_Y] != 0f
        ) return false
        // With the visibility check, the visible rect must cover the scaled size within one pixel.
        // Example: scale 1.0 and width 96 need a visible width of at least 95.
        return !checkVisibility || (
            front.getGlobalVisibleRect(visible) &&
            visible.width() + 1 >= scaleX * front.width &&
            visible.height() + 1 >= scaleY * front.height
        )
    }

    /**
     * Clears session first, so every callback that compares against it sees the session as ended.
     * It then cancels the image, frees an unattached plane, restores the background, drops the
     * timeout and stops the spring probe; with a handoff, the plane is released once the handoff
     * has fallen back.
     */
    private fun finish() {
        val active = session ?: return
        session = null
        active.cancelImagePreparation()?.close()
        active.releaseUnattachedPlane()
        restoreBackground(active)
        main.removeCallbacks(active.expire)
        closingSpring?.stop(active.owner)
        val handoff = active.handoff
        if (handoff != null) handoff.fallBack { releaseIcon(active) } else releaseIcon(active)
    }

    private fun releaseIcon(old: Session) {
        val next = session
        // transitionAlpha is restored unless a newer session is hiding the same view.
        if (old.suppressed && (next == null || next.front !== old.front || !next.suppressed)) {
            old.front.transitionAlpha = 1f
        }
        val surface = old.surface
        // Without an attached plane, only the buffer needs closing.
        if (surface == null) {
            old.uploaded?.close()
            return
        }

        // Hides the plane, clears its buffer and detaches it before releasing it and closing the
        // buffer.
        val release = Runnable {
            SurfaceControl.Transaction().use { transaction ->
                transaction.setVisibility(surface, false).setBuffer(surface, null as HardwareBuffer?)
                    .reparent(surface, null)
                    .apply()
            }
            surface.release()
            old.uploaded?.close()
            mark("OneUI closing bitmap released")
        }
        val root = old.root
        // No root or a detached view means no draw will come, so release happens now.
        if (root == null || !old.front.isAttachedToWindow) {
            release.run()
            return
        }

        // Released either once the hide commits or after a short timeout, whichever comes first.
        val fallback = Runnable { release.run() }
        SurfaceControl.Transaction().use { transaction ->
            transaction.setVisibility(surface, false)
            transaction.addTransactionCommittedListener(
                { main.post(it) },
                {
                    // Whichever of the commit listener or the timeout runs first does the release;
                    // removing the callback keeps it from running twice.
                    if (main.hasCallbacks(fallback)) {
                        main.removeCallbacks(fallback)
                        release.run()
                    }
                },
            )
            if (root.applyTransactionOnDraw(transaction)) {
                // Fallback 90 ms after queuing, in case the commit never arrives.
                main.postDelayed(fallback, 90L)
            } else {
                release.run()
            }
        }
    }

    /**
     * When an upload is still running, completeUpload shuts the worker down once it ends.
     */
    private fun retire() {
        retired = true
        finish()
        if (!uploadInFlight.get()) worker.shutdown()
    }

    /**
     * State for one closing transition of one player; everything except the image slot is used
     * only on the main thread.
     */
    private inner class Session(
        val owner: Any,
        val group: ViewGroup,
        val front: View,
        val drawable: BitmapDrawable,
        val bitmap: Bitmap,
    ) {
        /**
         * Taken at prepare; render compares it to detect bitmap changes.
         */
        val generation = bitmap.generationId
        val expire = Runnable {
            if (session === this@Session) finish()
        }
        var uploaded: LauncherIconBuffer? = null
        /**
         * Filled by the worker side and taken on the main thread, guarded by the synchronized
         * methods below.
         */
        private var preparedImage: LauncherIconBuffer? = null
        private var imagePreparationCancelled = false
        /**
         * A created plane stays here until ownPlane moves it to surface and root, so a failed
         * attach can reuse it instead of leaking it.
         */
        private var unattachedPlane: SurfaceControl? = null
        var surface: SurfaceControl? = null
        var root: android.view.AttachedSurfaceControl? = null
        var suppressed = false
        var backgroundNeedsRestore = false
        var transparentAttachPending = false
        var transparentReady = false
        var attachedCommitted = false
        var handoff: LauncherDirectClosingFrames.Handoff? = null
        /**
         * Number of the last frame sent with a commit listener; compared with
         * lastSynchronizedCommit.
         */
        var lastSynchronizedFrame = 0
        var lastSynchronizedCommit = 0
        var projection: LauncherIconPlaneProjection? = null

        var publishedProjection: LauncherIconPlaneProjection? = null
        var reportedEarlyParent = false
        var projectionAttempted = false
        var pairChecked = false
        var reportedGroupRejection = false
        var reportedGeometryRejection = false

        /**
         * Refused once cancelled; the caller then closes the buffer itself.
         */
        @Synchronized fun publishImage(upload: LauncherIconBuffer): Boolean {
            if (imagePreparationCancelled) return false
            preparedImage = upload
            return true
        }

        /**
         * Hands the buffer over at most once.
         */
        @Synchronized fun takeImage(): LauncherIconBuffer? =
            preparedImage.also { preparedImage = null }

        /**
         * Later publishes are refused; a buffer that was already published is returned for
         * closing.
         */
        @Synchronized fun cancelImagePreparation(): LauncherIconBuffer? {
            imagePreparationCancelled = true
            return takeImage()
        }

        /**
         * Returns the existing unattached plane if one exists; new planes start hidden.
         */
        fun preparePlane(): SurfaceControl {
            unattachedPlane?.let { return it }
            val created =
                SurfaceControl.Builder()
                    .setName("OneUI closing icon bitmap")
                    .setHidden(true)
                    .build()
            unattachedPlane = created
            return created
        }

        fun ownPlane(plane: SurfaceControl, parent: android.view.AttachedSurfaceControl) {
            // Only the plane created by preparePlane may become the session's surface.
            check(plane === unattachedPlane)
            unattachedPlane = null
            surface = plane
            root = parent
        }

        fun releaseUnattachedPlane() {
            unattachedPlane?.release()
            unattachedPlane = null
        }
    }

    companion object {
        /**
         * Installs only on the matching platform, build and launcher versions. It returns a
         * predicate that is true when no session is active, the direct frames are idle and the
         * opening probe is idle or absent; it returns null on a mismatch or any install failure.
         */
        fun install(app: Application, loader: ClassLoader): (() -> Boolean)? {
            val version = Build.VERSION.SDK_INT
            if (
                version != 37 ||
                !HookCompatibility.matchesClockBuild(version, Build.DISPLAY)
            ) {
                return null
            }
            return try {
                val packageInfo = app.packageManager.getPackageInfo(app.packageName, 0)
                if (!HookCompatibility.matchesLauncherVersion(
                        version, packageInfo.longVersionCode)) return null
                LauncherClosingIconSurface().apply {
                    installHooks(loader)
                }.let { owner -> {
                    val frames = owner.directFrames
                    owner.session == null && (frames == null || frames.idleForHotReload()) &&
                        (owner.openingIdle?.invoke() ?: true)
                } }
            } catch (exception: Exception) {
                HookEntry.log(
                    "LAUNCHER_CLOSING_ICON_SURFACE_UNAVAILABLE " +
                        "${exception.javaClass.simpleName}: ${exception.message}",
                )
                null
            }
        }

        /**
         * Emits an empty trace section as a marker; no-op when tracing is off.
         */
        private fun mark(name: String) {
            if (!Trace.isEnabled()) return
            Trace.beginSection(name)
            Trace.endSection()
        }
    }
}
