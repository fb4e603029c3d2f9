/*
 * Intercepts the launcher's surface transaction applier so that closing and opening animation
 * frames can be handed to a submit lease with their own vsync instead of going through the
 * applier's own schedule. The caller opens a Scope with begin(); the hooked scheduleApply runs
 * capture(), which either lets the stock frame through or keeps it in scope.pending and swallows
 * it, and end() hands that Pending back so the caller can commit, restore or discard it. Handoff
 * holds the shared ownership state under its lock: worker or early claims, a stock frame still
 * awaiting its committed callback, and a queue of direct frames draining behind it. fallBack()
 * disables a Handoff, revokes its lease and returns deferred frames and the applier's release to
 * the stock path.
 */
package net.renvezo.oneuihometweaks

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Trace
import android.view.Choreographer
import android.view.SurfaceControl
import android.view.View

import java.lang.ref.WeakReference
import java.util.WeakHashMap
import java.util.concurrent.Executor

import net.renvezo.oneuihometweaks.compat.DexSymbols
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredField
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredMethod

/**
 * Submits OneUI closing/open frames from Launcher's main driver frame through a native owner commit.
 */
internal class LauncherDirectClosingFrames(
    loader: ClassLoader,
    private val main: Handler,
) {
    /**
     * Ownership of one animation's frames for one applier; most mutations happen under the
     * ownership lock because native commit callbacks, worker executors and the main thread all
     * reach it.
     */
    inner class Handoff(
        val opening: Boolean = false,
        private val onTimeout: () -> Unit,
    ) {
        /**
         * The applier whose frames this handoff captured; set by capture and captureEarly, and
         * required by send.
         */
        var owner: Any? = null
        /**
         * Sequence the applier is expected to hold after the last frame this handoff reserved or
         * watched; capture compares it with the live sequence to detect foreign stock frames in
         * between.
         */
        var lastSequence: Int? = null
        var hasInvisibleBaseline = false
        @Volatile var hasSubmittedDetachedFrame = false
        /**
         * True while a worker or early claim owns the frames; fallBack clears it again.
         */
        @Volatile var detached = false
            private set
        /**
         * Set once by fallBack and never cleared, so a handoff cannot return to direct submission.
         */
        @Volatile var disabled = false
            private set
        @Volatile var early = false
            private set
        var earlyWindow = WeakReference<View>(null)
            private set
        /**
         * Sticky record that a claim happened; unlike detached it survives fallBack, which
         * holdsRelease relies on.
         */
        @Volatile var hasDetached = false
            private set

        private val ownership = Any()
        private var workerOffer: WorkerOffer? = null
        /**
         * Lease callbacks are posted to the main handler through acknowledge.
         */
        val directLease = LauncherSurfaceSubmitLease(acknowledge)
        // Suspends ownership until stock has completed the frame being captured.
        private var stockCommit: StockCommit? = null
        /**
         * First queued direct frame; newer frames are merged into it while a stock frame has not
         * yet committed.
         */
        @Volatile var waiting: Pending? = null
            private set
        /**
         * Worker chosen for the queued frame, used by dispatchStockCommit to drain off main.
         */
        @Volatile private var drainWorker: WorkerOffer? = null
        /**
         * Fires after STOCK_DRAIN_TIMEOUT_MS; a commit that acknowledged but was not yet
         * dispatched drains now, otherwise the handoff falls back and reports the timeout.
         */
        private val timeout = Runnable {
            synchronized(ownership) {
                val commit = stockCommit
                if (commit != null) {
                    if (commit.acknowledged) {
                        onStockCommit(commit)
                    } else {
                        mark("OneUI closing drain timed out")
                        fallBack()
                        onTimeout()
                    }
                }
            }
        }

        /**
         * Decides whether the applier's release stays held after a direct commit: while detached,
         * after a fallback that followed a claim, or while the given offer is still the live one.
         */
        fun holdsRelease(offer: WorkerOffer?): Boolean =
            synchronized(ownership) { detached || (disabled && hasDetached) || (offer != null && workerOffer == offer) }

        /**
         * True while letting a stock frame through would race this handoff: a claim, a queued
         * drain or an unfinished lease commit.
         */
        fun blocksStock(): Boolean =
            synchronized(ownership) { detached || waiting != null || directLease.hasPendingCommit() }

        /**
         * Advances the applier's lastSequenceNumber and blocks its release, so the applier's own
         * bookkeeping treats the direct frame as the newest; for example previous 4 stores and
         * returns 5.
         */
        fun reserveSequence(applier: Any, previous: Int): Int =
            synchronized(ownership) {
                val next = previous + 1
                sequence.setInt(applier, next)
                setCanRelease.invoke(applier, false)
                lastSequence = next
                next
            }

        /**
         * A capture that is not detached drops any stale offer so the next frame starts unoffered;
         * returns whether the frame must be captured as detached.
         */
        fun beginStockCapture(): Boolean = synchronized(ownership) {
            if (!detached) workerOffer = null
            detached
        }

        /**
         * Only one offer may exist and only before a claim or fallback; the check throws
         * IllegalStateException otherwise.
         */
        fun offerToWorker(
            executor: Executor, queuedHasIcon: Boolean?,
            maySubmitOpeningPair: Boolean,
            onReady: (WorkerOffer) -> Unit
        ): WorkerOffer = synchronized(ownership) {
            check(!disabled && !detached && workerOffer == null)
            WorkerOffer(this, executor, queuedHasIcon, maySubmitOpeningPair, onReady)
                .also { workerOffer = it }
        }
        /**
         * publish runs inside the lock, so a concurrent fallBack sees either no claim or a
         * complete one; if it returns false nothing changes.
         */
        fun claimWorker(offer: WorkerOffer, publish: () -> Boolean): Boolean = synchronized(ownership) {
            if (disabled || workerOffer != offer || detached || !publish()) return false
            hasDetached = true
            detached = true
            mark(if (opening) "OneUI opening detached claimed off main" else "OneUI closing detached claimed off main")
            true
        }
        /**
         * Allowed only before any owner, offer, claim, queue or pending lease commit exists; also
         * records itself in the outer earlyClaim so the scheduleApply hook can yield it to another
         * applier.
         */
        fun claimEarly(window: View): Boolean {
            return synchronized(ownership) {
                if (disabled || detached || hasDetached || workerOffer != null || owner != null
                    || waiting != null || directLease.hasPendingCommit()) return false
                early = true
                earlyWindow = WeakReference(window)
                earlyClaim = WeakReference(this)
                hasDetached = true
                detached = true
                mark("OneUI closing early claimed")
                true
            }
        }
        /**
         * Returns true when the given offer, or no offer, is live and clears it; used by the
         * delayed release in Pending.submit.
         */
        fun expireWorkerOffer(offer: WorkerOffer) = synchronized(ownership) {
            if (disabled || detached || (workerOffer != null && workerOffer != offer)) false
            else { workerOffer = null; true }
        }

        /**
         * Exposes this handoff through targetReplacement only while update runs and restores the
         * previous value even if update throws.
         */
        fun duringTargetReplacement(update: () -> Any?): Any? {
            val previous = targetReplacement
            targetReplacement = this
            try {
                return update()
            } finally {
                targetReplacement = previous
            }
        }

        // Sequence updates must be atomic with stock ownership.
        fun watchStock(transaction: SurfaceControl.Transaction, next: Int) {
            val commit = StockCommit()
            val weakHandoff = WeakReference(this@Handoff)
            synchronized(ownership) {
                stockCommit = commit
                lastSequence = next
                // Publish only after ownership is set; a fast native callback must not be lost.
                transaction.addTransactionCommittedListener(immediate) {
                    commit.acknowledged = true
                    mark(
                        if (opening) "OneUI opening stock baseline acknowledged"
                        else "OneUI closing stock baseline acknowledged",
                    )
                    weakHandoff.get()?.dispatchStockCommit(commit)
                }
            }
        }

        /**
         * Drains on the recorded worker when one exists; otherwise jumps to the front of the main
         * queue so the queued frame is not delayed behind other messages.
         */
        private fun dispatchStockCommit(commit: StockCommit) {
            val worker = drainWorker
            if (worker == null) main.postAtFrontOfQueue { onStockCommit(commit) }
            else worker.execute { onStockCommit(commit, fromWorker = true) }
        }

        /**
         * The identity check drops callbacks for a commit that was replaced or cleared by
         * fallBack.
         */
        private fun onStockCommit(commit: StockCommit, fromWorker: Boolean = false) {
            synchronized(ownership) {
                if (stockCommit !== commit || disabled) return
                val queued = waiting
                // A worker may only submit a queued frame that is still the applier's newest and
                // has a matching worker; anything else is retried on main.
                if (fromWorker && (queued == null || queued.submissionWorker() == null ||
                        !queued.isNewestSequence())) {
                    main.postAtFrontOfQueue { onStockCommit(commit) }
                    return
                }
                // Acknowledged with nothing queued simply ends the wait so later sends submit
                // directly.
                if (queued == null) {
                    stockCommit = null
                    return
                }
                mark(
                    when {
                        opening && fromWorker -> "OneUI opening drain submits off main"
                        opening -> "OneUI opening drain stock committed"
                        fromWorker -> "OneUI closing drain submits off main"
                        else -> "OneUI closing drain stock committed"
                    },
                )
                try {
                    // takeWaiting cancels the timeout and clears draining once the frame is
                    // submitted.
                    queued.submit(); stockCommit = null; takeWaiting()
                } catch (error: Exception) {
                    // A worker cannot run fallBack itself, so it stores the failure for send to
                    // see and posts recovery to main.
                    if (fromWorker) { commit.failure = error; main.postAtFrontOfQueue { recoverDrain(commit, error) } }
                    else recoverDrain(commit, error)
                }
            }
        }

        /**
         * Ignores recovery for a commit already replaced or cleared, so each failure falls back at
         * most once.
         */
        private fun recoverDrain(commit: StockCommit, error: Exception) {
            synchronized(ownership) {
                if (stockCommit !== commit) return
                fallBack()
                onTimeout()
                HookEntry.log("LAUNCHER_CLOSING_DRAIN_ERROR ${error.javaClass.simpleName}")
            }
        }

        /**
         * Registers the handoff as the applier's outstanding direct owner, then submits at once
         * when no stock frame is pending; otherwise queues, with only the first queued frame
         * starting the timeout and later ones merged into it.
         */
        fun send(pending: Pending) {
            synchronized(ownership) {
                val applier = checkNotNull(owner)
                outstandingDirect[applier] = WeakReference(this@Handoff)
                val commit = stockCommit ?: return pending.submit()
                val queued = waiting?.also { existing -> existing.append(pending) }
                    ?: pending.also {
                        draining = this@Handoff
                        main.postDelayed(timeout, STOCK_DRAIN_TIMEOUT_MS)
                        mark("OneUI closing drain started")
                    }
                waiting = queued
                drainWorker = queued.submissionWorker()
                // The stock commit may have failed or acknowledged before this frame arrived, so
                // its state is handled right here.
                if (commit.failure != null) recoverDrain(commit, commit.failure!!)
                else if (commit.acknowledged) onStockCommit(commit)
            }
        }

        /**
         * Idempotent: a second call only chains afterDrain onto the lease revoke. The first call
         * records which sequence a claim had reserved, clears the claim and takes any queued frame
         * before revoking.
         */
        fun fallBack(afterDrain: (() -> Unit)? = null) {
            synchronized(ownership) {
                if (disabled) {
                    if (afterDrain != null) directLease.revoke(afterDrain)
                    return
                }
                disabled = true
                stockCommit = null
                val committedSequence = synchronized(ownership) {
                    // Only a claimed or offered handoff reserved a sequence that release may later
                    // be returned for.
                    val sequence = lastSequence.takeIf { detached || workerOffer != null }
                    workerOffer = null
                    detached = false
                    sequence
                }
                val deferred = takeWaiting()
                val finalCommitPending = directLease.hasPendingCommit()
                if (finalCommitPending) mark("OneUI closing waits for final direct commit")
                // After the revoke, the deferred frame goes back to stock, and on main the applier
                // is allowed to release again only if its sequence is still the committed one and
                // no other handoff has registered as outstanding.
                directLease.revoke {
                    val applier = owner
                    if (outstandingDirect[applier]?.get() === this) {
                        outstandingDirect.remove(applier)
                    }
                    deferred?.sendToStock()
                    if (applier != null && committedSequence != null) main.post {
                        if (sequence.getInt(applier) == committedSequence) {
                            val waitingRevoke = outstandingDirect[applier]?.get()
                            if (waitingRevoke == null) {
                                committedDirect[applier] = committedSequence
                                setCanRelease.invoke(applier, true)
                            }
                        }
                    }
                    if (finalCommitPending) mark("OneUI closing returned after final direct commit")
                }
                afterDrain?.let(directLease::revoke)
            }
        }

        /**
         * Clears the drain state; draining is main-thread state, so off main it is cleared by a
         * posted check that no new frame was queued meanwhile.
         */
        private fun takeWaiting(): Pending? {
            main.removeCallbacks(timeout)
            val pending = waiting
            waiting = null
            drainWorker = null
            if (Looper.myLooper() == main.looper) {
                if (draining === this@Handoff) draining = null
            } else {
                main.post { if (draining === this@Handoff && waiting == null) draining = null }
            }
            return pending
        }

    }

    /**
     * A worker that may take over the frames; it becomes claimable once its transaction committed
     * or the direct submit reached the queue.
     */
    class WorkerOffer(
        private val handoff: Handoff,
        private val executor: Executor,
        val queuedHasIcon: Boolean?,
        val maySubmitOpeningPair: Boolean,
        private val onReady: (WorkerOffer) -> Unit,
    ) {
        @Volatile var queued = false
            private set
        private var committed = false

        fun execute(action: () -> Unit) {
            executor.execute(action)
        }

        /**
         * committed is set on the executor thread and then onReady runs there too.
         */
        fun watch(transaction: SurfaceControl.Transaction) {
            transaction.addTransactionCommittedListener(executor) {
                committed = true
                onReady(this)
            }
        }

        /**
         * Marks the offer claimable and runs onReady on the executor rather than the caller's
         * thread.
         */
        fun onQueued() {
            queued = true
            execute { onReady(this) }
        }

        /** Publish while holding Handoff's lock so immediate fallback cannot interleave. */
        fun claim(publish: () -> Boolean): Boolean =
            (committed || queued) && handoff.claimWorker(this, publish)
    }

    /**
     * One captured applier frame: its stock argument, the raw transaction, the sequence it must
     * still match and the vsync it will be stamped with; it is used exactly once through submit,
     * sendToStock or a discard.
     */
    inner class Pending(
        val handoff: Handoff,
        private val owner: Any,
        private val argument: Any?,
        private val transaction: SurfaceControl.Transaction?,
        private var frameSequence: Int,
        private var vsync: Long,
        val detachedStock: Boolean = false,
        private val omitted: (() -> Unit)? = null,
        val stockDraw: Boolean = false,
        val invisibleClosingBaseline: Boolean = false,
    ) {
        private var workerOffer: WorkerOffer? = null
        /**
         * Set after the frame was handed to the handoff; restoreStock then leaves it alone.
         */
        private var accepted = false

        /**
         * Opening handoffs offer without an icon expectation, and only opening handoffs may submit
         * the pair on the worker.
         */
        fun offerToWorker(
            executor: Executor, queuedHasIcon: Boolean? = null,
            submitOpeningPairOnWorker: Boolean = false,
            onReady: (WorkerOffer) -> Unit
        ): WorkerOffer {
            check(!accepted && !finished && !detachedStock && workerOffer == null)
            return handoff.offerToWorker(executor, if (handoff.opening) null else queuedHasIcon,
                submitOpeningPairOnWorker && handoff.opening, onReady).also { workerOffer = it }
        }
        private var updateIcon: ((SurfaceControl.Transaction) -> Unit)? = null
        private var finished = false
        val stockVsync: Long get() = vsync

        /**
         * accepted is set only after send returns, so a throwing send leaves the frame restorable.
         */
        fun commit(updateIcon: ((SurfaceControl.Transaction) -> Unit)? = null) {
            check(!accepted && !finished && !detachedStock && !stockDraw && !invisibleClosingBaseline)
            this.updateIcon = updateIcon
            handoff.send(this)
            accepted = true
        }

        /**
         * Returns false without side effects when the handoff fell back, is detached or a newer
         * stock frame exists; otherwise reserves the next sequence for the baseline frame.
         */
        fun commitInvisibleClosingBaseline(): Boolean {
            check(invisibleClosingBaseline && !accepted && !finished)
            if (handoff.disabled || handoff.detached || !isNewestSequence()) return false
            val next = handoff.reserveSequence(owner, frameSequence)
            frameSequence = next
            handoff.send(this)
            accepted = true
            handoff.hasInvisibleBaseline = true
            mark("OneUI closing window submitted before icon visible")
            return true
        }

        /**
         * Sends the stock transaction with the icon appended and watches it with frameSequence + 1
         * so later direct frames drain behind it; returns false if the applier moved on or the
         * icon could not be added.
         */
        fun completeStockDraw(appendIcon: (SurfaceControl.Transaction) -> Boolean): Boolean {
            check(stockDraw && !finished)
            val draw = checkNotNull(transaction)
            if (handoff.disabled || sequence.getInt(owner) != frameSequence || !appendIcon(draw)) return false
            handoff.watchStock(draw, frameSequence + 1)
            sendToStock()
            if (Trace.isEnabled()) {
                Trace.setCounter("OneUI stock open bound vsync", vsync)
                mark("OneUI opening icon bound in stock frame")
            }
            return true
        }

        fun discardStock() {
            check(detachedStock && handoff.detached && !finished)
            finished = true
            transaction?.close()
        }

        fun isOmitted() = omitted != null

        /**
         * Closes the captured transaction only for a detached stock frame under a live early
         * claim; returns whether it did.
         */
        fun discardIfEarly(): Boolean {
            if (finished || !detachedStock || !handoff.early || !handoff.detached || handoff.disabled) return false
            finished = true
            transaction?.close()
            return true
        }

        /**
         * Returns false and stays unfinished when the window update or lease submit is refused, so
         * the caller can still route it elsewhere.
         */
        fun commitWhileDetached(setCurrentWindow: (SurfaceControl.Transaction) -> Boolean): Boolean {
            check(detachedStock && handoff.detached && !finished)
            val draw = transaction ?: return false
            if (!setCurrentWindow(draw) || !handoff.directLease.submit(draw)) return false
            finished = true
            draw.close()
            return true
        }

        /**
         * Keeps this frame's position in the queue but adopts the newer frame's content, sequence,
         * vsync, icon and offer, then closes the newer transaction.
         */
        fun append(newer: Pending) {
            val data = checkNotNull(newer.transaction)
            checkNotNull(transaction).merge(data); frameSequence = newer.frameSequence
            vsync = newer.vsync; updateIcon = newer.updateIcon
            workerOffer = newer.workerOffer
            data.close()
        }

        fun isNewestSequence() = sequence.getInt(owner) == frameSequence

        /**
         * A worker may submit only when its queued icon expectation matches this frame, or it may
         * submit an opening pair; for example queuedHasIcon false with an icon present and no pair
         * permission yields null, so the drain stays on main.
         */
        fun submissionWorker(): WorkerOffer? {
            val needsIcon = updateIcon != null
            return workerOffer?.takeIf { it.queuedHasIcon == needsIcon || (needsIcon && it.maySubmitOpeningPair) }
        }

        /**
         * Stamps the frame vsync, submits through the lease and closes the transaction; the check
         * throws if the frame is stale or the lease refuses.
         */
        fun submit() {
            check(!finished && isNewestSequence())
            val draw = checkNotNull(transaction)
            val appendedIcon = updateIcon
            val hasIcon = appendedIcon != null
            appendedIcon?.invoke(draw)
            setVsync.invoke(draw, vsync)
            val offer = workerOffer
            // If the offer expected this icon state, it is notified once queued; otherwise it
            // waits for the native commit through watch.
            val completedOnQueue = offer?.queuedHasIcon == hasIcon
            if (!completedOnQueue) offer?.watch(draw)
            val frameVsync = vsync
            val nativeCommitted: (() -> Unit)? = if (Trace.isEnabled()) {
                {
                    Trace.setCounter("OneUI direct native committed vsync", frameVsync)
                    mark("OneUI direct native committed")
                }
            } else null
            check(handoff.directLease.submit(draw, nativeCommitted) {
                // Once committed, release is returned to the applier at once unless a claim or
                // offer still holds it; a still-unclaimed offer gets WORKER_OFFER_RELEASE_MS to
                // claim before release is returned anyway.
                if (sequence.getInt(owner) == frameSequence) {
                    if (!handoff.holdsRelease(offer)) {
                        // committedDirect lets the applyMessage hook skip the applier's own apply
                        // message for this sequence.
                        committedDirect[owner] = frameSequence
                        setCanRelease.invoke(owner, true)
                    } else if (offer != null && !handoff.detached) {
                        main.postDelayed({
                            if (handoff.expireWorkerOffer(offer) && sequence.getInt(owner) == frameSequence) {
                                committedDirect[owner] = frameSequence
                                setCanRelease.invoke(owner, true)
                            }
                        }, WORKER_OFFER_RELEASE_MS)
                    }
                }
                mark(when {
                    handoff.opening -> "OneUI opening direct pair committed"
                    hasIcon -> "OneUI closing direct pair committed"
                    else -> "OneUI closing direct window committed"
                })
                if (Trace.isEnabled()) Trace.setCounter("OneUI direct owner committed vsync", frameVsync)
            })
            finished = true
            updateIcon = null
            draw.close()
            if (Trace.isEnabled()) {
                Trace.setCounter(
                    if (handoff.opening) "OneUI direct open submitted vsync"
                    else "OneUI direct close submitted vsync",
                    vsync,
                )
                mark(
                    when {
                        handoff.opening -> "OneUI opening direct pair submitted"
                        hasIcon -> "OneUI closing direct pair submitted"
                        else -> "OneUI closing direct window submitted"
                    },
                )
            }
            if (completedOnQueue) checkNotNull(offer).onQueued()
        }

        /**
         * Returns an unaccepted frame to stock: an unsent invisible-closing baseline becomes a
         * watched stock draw, a stock-draw frame goes straight back, and anything else falls back
         * first and is resent after the lease drains.
         */
        fun restoreStock() {
            if (accepted || finished) return
            if (
                invisibleClosingBaseline && !handoff.hasInvisibleBaseline &&
                !handoff.disabled &&
                !handoff.directLease.hasPendingCommit() && isNewestSequence()
            ) {
                // If the icon cannot enter a direct frame, fall back to a stock draw.
                val draw = checkNotNull(transaction)
                handoff.watchStock(draw, frameSequence + 1)
                sendToStock(); mark("OneUI closing visible icon requires stock draw"); return
            }
            if (stockDraw) { sendToStock(); return }
            handoff.fallBack { sendToStock() }
        }

        /**
         * Runs at most once; clearing current lets the re-entrant scheduleApply reach the stock
         * path instead of being captured again.
         */
        fun sendToStock() {
            if (finished) return
            finished = true
            updateIcon = null
            val utility = omitted
            if (utility == null) {
                this@LauncherDirectClosingFrames.sendToStock(owner, checkNotNull(argument))
            } else if (sequence.getInt(owner) == frameSequence) {
                val previous = current
                current = null
                try { utility() } finally { current = previous }
            }
        }

    }

    /**
     * Per-frame context from begin(); capture reads its flags and writes the captured frame into
     * pending.
     */
    class Scope(
        val window: View,
        val handoff: Handoff,
        val ready: Boolean,
        val delayedVsync: Long,
        val player: Any?,
        val stockApplier: Any?,
        val mayOmitStockUpdate: Boolean,
        val bindOnStockFrame: Boolean,
        val openingWindow: LauncherStockWindowUpdater.Window?,
        val invisibleClosingIcon: Boolean,
        val onStockSchedule: (() -> Unit)?,
    ) {
        var pending: Pending? = null
        var observedStockFrame = false
    }

    /**
     * Completion state of one watched stock frame; acknowledged is written from the commit
     * callback thread.
     */
    private class StockCommit {
        var failure: Exception? = null
        @Volatile var acknowledged = false
    }

    private companion object {
        /**
         * Longest wait for a stock frame's commit before queued direct frames give up and fall
         * back.
         */
        private const val STOCK_DRAIN_TIMEOUT_MS = 80L
        private const val WORKER_OFFER_RELEASE_MS = 25L
        /**
         * Runs callbacks synchronously on the thread that delivers them.
         */
        val immediate = Executor { it.run() }
    }

    /**
     * Resolved once at construction; a missing class or member makes the constructor throw.
     */
    private val applier = DexSymbols.findClass(
        "com.honeyspace.transition.utils.SurfaceTransactionApplier", loader,
    )
    private val params = DexSymbols.findClass(
        "com.honeyspace.transition.utils.SurfaceTransaction", loader,
    )
    private val schedule = applier.compatibleDeclaredMethod("scheduleApply", params).apply {
        isAccessible = true
    }
    private val sequence = applier.compatibleDeclaredField("lastSequenceNumber").apply {
        isAccessible = true
    }
    /**
     * setCanRelease is declared on the applier's superclass.
     */
    private val release = applier.superclass ?: throw IllegalArgumentException("Required value was null.")
    private val setCanRelease = release.compatibleDeclaredMethod(
        "setCanRelease", Boolean::class.javaPrimitiveType!!,
    ).apply { isAccessible = true }
    private val viewRoot = applier.compatibleDeclaredField("targetViewRootImpl").apply {
        isAccessible = true
    }
    private val readView = viewRoot.type.compatibleDeclaredMethod("getView").apply {
        isAccessible = true
    }
    private val barrier = applier.compatibleDeclaredField("barrierSurfaceControl").apply {
        isAccessible = true
    }
    private val readWrapper = params.compatibleDeclaredMethod("getTransaction").apply {
        isAccessible = true
    }
    /**
     * Field holding the raw platform transaction inside the wrapper returned by getTransaction.
     */
    private val readTransaction = readWrapper.returnType.compatibleDeclaredField("mTransaction").apply {
        isAccessible = true
    }
    private val readVsync = Choreographer::class.java.compatibleDeclaredMethod("getVsyncId").apply {
        isAccessible = true
    }
    private val setVsync = SurfaceControl.Transaction::class.java.compatibleDeclaredMethod(
        "setFrameTimelineVsync", Long::class.javaPrimitiveType!!,
    ).apply { isAccessible = true }
    private val applyMessage = applier.compatibleDeclaredMethod(
        "onApplyMessage", Message::class.java,
    )

    /**
     * Scope of the frame being driven on main; null outside begin/end and while frames are resent
     * to stock.
     */
    private var current: Scope? = null
    /**
     * Handoff whose queued frames are waiting on a stock commit.
     */
    private var draining: Handoff? = null
    // Main-thread only.
    private var playerFrames = 0
    private var targetReplacement: Handoff? = null
    /**
     * Weak keys so the maps never keep an applier alive; values are the sequence whose release was
     * returned after a direct commit.
     */
    private val committedDirect = WeakHashMap<Any, Int>()
    private val outstandingDirect = WeakHashMap<Any, WeakReference<Handoff>>()
    private val acknowledge = Executor { runnable -> main.post(runnable) }
    private var earlyClaim: WeakReference<Handoff?> = WeakReference(null)

    /**
     * The scheduleApply hook acts only on the main looper; in order it yields to a target
     * replacement or a superseded handoff with a pending commit, yields an early claim to another
     * applier on the same window, falls back a drain the applier would overtake, and otherwise
     * captures.
     */
    fun install(handles: MutableList<ModernHook.Handle>) {
        handles += ModernHook.aroundMethod(schedule) { chain ->
            val applier = chain.thisObject
            if (applier == null || Looper.myLooper() != main.looper) return@aroundMethod chain.proceed()
            val scope = current
            val transaction = chain.args[0]
            // Returning null swallows this schedule; the same frame is resent once the lease is
            // revoked.
            targetReplacement?.takeIf { transaction != null && it.directLease.hasPendingCommit() }?.let {
                it.fallBack { sendToStock(applier, transaction) }
                return@aroundMethod null
            }
            val superseded = outstandingDirect[applier]?.get()
            if (transaction != null && superseded != null &&
                scope?.handoff !== superseded && superseded.blocksStock()) {
                superseded.fallBack { sendToStock(applier, transaction) }
                return@aroundMethod null
            }
            earlyClaim.get()?.let {
                if (transaction != null && playerFrames > 0 && scope?.handoff !== it &&
                    it.owner !== applier && it.blocksStock() &&
                    targetsWindow(applier, it.earlyWindow.get())) {
                    mark("OneUI closing early yields to another stock applier")
                    it.fallBack { sendToStock(applier, transaction) }
                    return@aroundMethod null
                }
            }
            if (scope == null) {
                val deferred = draining
                if (deferred != null && deferred.owner === applier && deferred.waiting != null) deferred.fallBack()
                return@aroundMethod chain.proceed()
            }
            if (scope.stockApplier != null && applier !== scope.stockApplier) {
                return@aroundMethod chain.proceed()
            }
            capture(scope, applier, transaction) { chain.proceed() }
        }
        // Swallows the applier's message 0 when a direct commit already covered its current
        // sequence.
        handles += ModernHook.aroundMethod(applyMessage) { chain ->
            val applier = chain.thisObject
            val message = chain.args[0] as? Message
            if (applier != null && message?.what == 0 && Looper.myLooper() == main.looper &&
                committedDirect[applier] == sequence.getInt(applier)) true else chain.proceed()
        }
    }

    /**
     * Returns null when the frame was kept in scope.pending, otherwise the result of the stock
     * schedule.
     */
    private fun capture(scope: Scope, applier: Any, argument: Any?, proceed: () -> Any?): Any? {
        val handoff = scope.handoff
        // A second schedule in the same scope returns the first captured frame to stock and lets
        // this one go through afterDirect.
        if (scope.pending != null) {
            current = null
            scope.pending?.restoreStock()
            scope.pending = null
            return afterDirect(handoff, applier, argument, proceed)
        }
        if (handoff.early) return captureEarly(scope, handoff, applier, argument, proceed)
        val view = viewRoot.get(applier)?.let(readView::invoke) as? View
        val sharedBarrier = barrier.get(applier) as? SurfaceControl
        // Frames for another window or without a valid barrier are not captured; if this handoff
        // already owns the applier it must fall back first.
        if (view?.rootView !== scope.window || sharedBarrier?.isValid != true) {
            mark("OneUI closing direct root mismatch")
            return if (handoff.owner === applier) afterDirect(handoff, applier, argument, proceed) else proceed()
        }
        if (handoff.disabled || argument == null) return afterDirect(handoff, applier, argument, proceed)
        if (handoff.owner != null && handoff.owner !== applier) {
            return afterDirect(handoff, applier, argument, proceed)
        }
        val transaction = (readTransaction.get(readWrapper.invoke(argument)) as? SurfaceControl.Transaction) ?:
            return afterDirect(handoff, applier, argument, proceed)
        scope.onStockSchedule?.invoke()
        handoff.owner = applier
        val next = sequence.getInt(applier)
        // A claimed handoff keeps the stock frame as detached with no vsync, for the claim owner
        // to commit or discard.
        if (handoff.beginStockCapture()) {
            if (!scope.ready) return afterDirect(handoff, applier, argument, proceed)
            scope.pending = Pending(
                handoff, applier, argument, transaction, next, 0, true, null,
            )
            return null
        }
        if (scope.bindOnStockFrame) {
            val vsync = readVsync.invoke(Choreographer.getInstance()) as Long
            if (vsync > 0 && handoff.waiting == null && !handoff.directLease.hasPendingCommit()) {
                scope.pending = Pending(
                    handoff, applier, argument, transaction, next, vsync, false, null, true,
                )
                return null
            }
        }
        // A closing handoff that never saw a sequence while the applier is still at 0 means a
        // fresh applier with no stock frame to wait for.
        val ownerChanged = !handoff.opening && handoff.lastSequence == null && next == 0
        val invisibleBaselinePending = scope.invisibleClosingIcon &&
            (ownerChanged ||
                (handoff.hasInvisibleBaseline && handoff.lastSequence == next))
        if (!scope.ready && invisibleBaselinePending) {
            val direct = scope.delayedVsync.takeIf { it > 0 }
                ?: (readVsync.invoke(Choreographer.getInstance()) as Long)
            if (direct > 0) {
                scope.pending = Pending(
                    handoff, applier, argument, transaction, next, direct, false, null, false,
                    invisibleClosingBaseline = true,
                )
                return null
            }
        }
        // When not ready or another stock frame intervened, this frame goes to stock and is
        // watched so direct frames drain behind it; for example lastSequence 5 with the applier at
        // 7 watches 8.
        if (!scope.ready || (handoff.lastSequence != next && !ownerChanged)) {
            if (handoff.waiting == null && !handoff.directLease.hasPendingCommit()) {
                handoff.watchStock(transaction, next + 1)
                scope.observedStockFrame = true
                return proceed()
            }
            return afterDirect(handoff, applier, argument, proceed)
        }
        val vsync = scope.delayedVsync.takeIf { it > 0 } ?: (readVsync.invoke(
            Choreographer.getInstance()) as Long)
        if (vsync <= 0) {
            mark("OneUI closing direct missing vsync")
            return afterDirect(handoff, applier, argument, proceed)
        }
        if (ownerChanged) {
            mark("OneUI closing fresh applier has no stock frame to drain")
        }
        // The reserved sequence becomes the frame's fence: the frame must still be newest when
        // submitted.
        val releaseFence = handoff.reserveSequence(applier, next)
        scope.pending = Pending(
            handoff, applier, argument, transaction, releaseFence, vsync, false, null,
        )
        return null
    }

    /**
     * A counter, so nested player frames keep the count above zero until the outermost returns.
     */
    fun <T> duringPlayerFrame(frame: () -> T): T {
        playerFrames++
        try { return frame() } finally { playerFrames-- }
    }

    private fun targetsWindow(applier: Any, window: View?): Boolean {
        if (window == null) return false
        val target = viewRoot.get(applier)?.let(readView::invoke) as? View
        return target?.rootView === window
    }

    /**
     * The first capture under an early claim fences the applier; for example an applier at 3 is
     * reserved to 4 and the frame records 4 with no vsync.
     */
    private fun captureEarly(
        scope: Scope,
        handoff: Handoff,
        applier: Any,
        argument: Any?,
        proceed: () -> Any?,
    ): Any? {
        if (!handoff.detached || handoff.disabled || argument == null) {
            return afterDirect(handoff, applier, argument, proceed)
        }
        val owner = handoff.owner
        if (owner != null && owner !== applier) {
            mark("OneUI closing early applier changed")
            return afterDirect(handoff, applier, argument, proceed)
        }
        val transaction = (readTransaction.get(readWrapper.invoke(argument)) as? SurfaceControl.Transaction) ?:
            return afterDirect(handoff, applier, argument, proceed)
        if (owner == null) {
            handoff.owner = applier
            handoff.reserveSequence(applier, sequence.getInt(applier))
            outstandingDirect[applier] = WeakReference(handoff)
            mark("OneUI closing early applier fenced")
        }
        scope.pending = Pending(
            handoff, applier, argument, transaction, sequence.getInt(applier), 0,
            true, null,
        )
        return null
    }

    /**
     * If stock frames must not run yet, the frame is swallowed and resent after the lease drains;
     * otherwise the handoff falls back and stock proceeds now.
     */
    private fun afterDirect(handoff: Handoff, applier: Any, argument: Any?, proceed: () -> Any?): Any? {
        if (argument != null && handoff.blocksStock()) {
            handoff.fallBack { sendToStock(applier, argument) }
            return null
        }
        handoff.fallBack()
        return proceed()
    }

    private fun sendToStock(applier: Any, argument: Any) {
        val previous = current
        current = null
        try {
            schedule.invoke(applier, argument)
        } finally {
            current = previous
        }
    }

    /**
     * Returns null when a scope is already active, so scopes never nest.
     */
    fun begin(
        window: View,
        handoff: Handoff,
        ready: Boolean,
        delayedVsync: Long = 0L,
        player: Any? = null,
        stockApplier: Any? = null,
        mayOmitStockUpdate: Boolean = true,
        bindOnStockFrame: Boolean = false,
        openingWindow: LauncherStockWindowUpdater.Window? = null,
        invisibleClosingIcon: Boolean = false,
        onStockSchedule: (() -> Unit)? = null,
    ): Scope? {
        if (current != null) return null
        val scope = Scope(
            window, handoff, ready, delayedVsync, player, stockApplier,
            mayOmitStockUpdate, bindOnStockFrame, openingWindow, invisibleClosingIcon,
            onStockSchedule,
        )
        current = scope
        return scope
    }

    /**
     * Omission is allowed only on main, for the scope's own player and applier, after a detached
     * frame was submitted and while the view is attached to the scope's window with a valid
     * barrier.
     */
    fun canOmitStockUpdate(player: Any, applier: Any, view: View): Boolean {
        if (Looper.myLooper() != main.looper) return false
        val scope = current ?: return false
        val handoff = scope.handoff
        return scope.mayOmitStockUpdate && (!handoff.opening || scope.openingWindow != null) &&
            scope.player === player && scope.pending == null && scope.ready && handoff.detached &&
            handoff.hasSubmittedDetachedFrame && handoff.owner === applier && view.isAttachedToWindow &&
            view.rootView === scope.window && (barrier.get(applier) as? SurfaceControl)?.isValid == true
    }

    fun openingWindowForOmission(): LauncherStockWindowUpdater.Window? = current?.openingWindow

    /**
     * Records the replay as the frame instead of a transaction; it runs through sendToStock only
     * if still newest.
     */
    fun omitStockUpdate(applier: Any, replay: () -> Unit) {
        val scope = checkNotNull(current)
        check(scope.pending == null && scope.handoff.detached)
        // No transaction/native state is retained.
        scope.pending = Pending(
            scope.handoff, applier, null, null, sequence.getInt(applier), 0, true, replay,
        )
    }

    /**
     * Clears current only if it is this scope; the returned frame belongs to the caller.
     */
    fun end(scope: Scope?): Pending? {
        if (current === scope) current = null
        return scope?.pending.also { scope?.pending = null }
    }

    /**
     * Idle only with no scope, no drain and no outstanding handoff still blocking stock frames.
     */
    fun idleForHotReload(): Boolean = current == null && draining == null &&
        outstandingDirect.values.mapNotNull { it.get() }.none { it.blocksStock() }

    /**
     * An empty trace section serves as a point marker.
     */
    private fun mark(name: String) {
        if (!Trace.isEnabled()) return
        Trace.beginSection(name)
        Trace.endSection()
    }
}
