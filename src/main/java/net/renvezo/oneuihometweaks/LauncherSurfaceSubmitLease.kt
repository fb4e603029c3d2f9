/*
 * Tracks SurfaceControl.Transaction applies by sequence number so callers can tell whether any
 * submitted transaction is still uncommitted, and can run callbacks once everything has drained
 * after revocation. submit assigns the next sequence, registers a committed listener that
 * acknowledges it, and then applies. Commits may arrive out of order, so committed advances only
 * through an unbroken run, and later sequences wait in committedAhead. revoke stops new
 * submissions and either runs onDrained at once or queues it. Queued callbacks and each onCommit
 * run on completionExecutor.
 */
package net.renvezo.oneuihometweaks

import android.view.SurfaceControl
import java.util.concurrent.Executor

internal class LauncherSurfaceSubmitLease(
    private val completionExecutor: Executor,
) {
    /**
     * submissionLock serializes submit and revoke, and commitLock guards the counters. commitLock
     * is taken inside submissionLock or alone from the commit listener, never the other way round.
     */
    private val submissionLock = Any()
    private val commitLock = Any()
    private var acceptsFrames = true
    private var submitted = 0L
    private var committed = 0L
    private var drainQueued = false
    private val committedAhead = HashSet<Long>()
    private val afterDrain = ArrayDeque<() -> Unit>()

    fun hasPendingCommit(): Boolean =
        synchronized(commitLock) {
            committed < submitted || drainQueued
        }

    fun submit(
        transaction: SurfaceControl.Transaction,
        onNativeCommit: (() -> Unit)? = null,
        onCommit: (() -> Unit)? = null,
    ): Boolean =
        synchronized(submissionLock) {
            // The sequence is computed here but published only after the listener is registered.
            // submissionLock keeps two submits from taking the same number.
            val sequence =
                synchronized(commitLock) {
                    if (!acceptsFrames) return false
                    submitted + 1
                }
            // The listener runs on whichever thread delivers the commit, so onNativeCommit runs
            // there, while onCommit is sent to completionExecutor.
            transaction.addTransactionCommittedListener(immediate) {
                onNativeCommit?.invoke()
                acknowledge(sequence, onCommit)
            }
            // Published before apply so that hasPendingCommit already reports the frame as
            // pending.
            synchronized(commitLock) { submitted = sequence }
            try {
                transaction.apply()
                true
            } catch (error: RuntimeException) {
                acknowledge(sequence, null)
                throw error
            }
        }

    fun revoke(onDrained: () -> Unit) {
        val drained =
            synchronized(submissionLock) {
                synchronized(commitLock) {
                    acceptsFrames = false
                    // When everything is already committed, onDrained runs on the calling thread
                    // once the locks are released.
                    if (committed >= submitted && !drainQueued) true else {
                        afterDrain.addLast(onDrained)
                        false
                    }
                }
            }
        if (drained) onDrained()
    }

    /**
     * Example: with committed = 3, acknowledging 5 stores it ahead; acknowledging 4 then sets
     * committed to 4 and pulls in 5, giving 5. Stale or duplicate sequences return without running
     * any callback.
     */
    private fun acknowledge(
        sequence: Long,
        onCommit: (() -> Unit)?,
    ) {
        val drained =
            synchronized(commitLock) {
                if (sequence <= committed) return
                if (sequence == committed + 1) {
                    committed = sequence
                    while (committedAhead.isNotEmpty() && committedAhead.remove(committed + 1)) {
                        committed += 1
                    }
                } else if (!committedAhead.add(sequence)) {
                    return
                }
                // Queues a drain only once: after revocation, when everything is committed,
                // callbacks are waiting and no drain is already queued.
                if (!acceptsFrames && committed >= submitted && afterDrain.isNotEmpty() && !drainQueued) {
                    drainQueued = true
                    true
                } else {
                    false
                }
            }
        if (!drained && onCommit == null) return
        completionExecutor.execute {
            if (drained) drain()
            onCommit?.invoke()
        }
    }

    /**
     * Clears the flag and takes the callbacks under the lock, then runs them outside it. A failing
     * callback is logged, and the rest still run.
     */
    private fun drain() {
        val callbacks =
            synchronized(commitLock) {
                drainQueued = false
                afterDrain.toList().also { afterDrain.clear() }
            }
        for (callback in callbacks) {
            try {
                callback()
            } catch (error: Exception) {
                HookEntry.log("LAUNCHER_SURFACE_DRAIN_CALLBACK_FAILED ${error.javaClass.simpleName}")
            }
        }
    }

    private companion object {
        val immediate = Executor { command -> command.run() }
    }
}
