/*
 * Records whether a SurfaceControl transaction has reached the compositor. watch registers a
 * committed listener that runs on whichever thread delivers it, and the first commit moves the
 * state from WAITING to COMMITTED and emits an empty trace section named by label. retire switches
 * to RETIRED unconditionally, so committed reads false afterwards, even after a commit.
 */
package net.renvezo.oneuihometweaks

import android.os.Trace
import android.view.SurfaceControl
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicReference

internal class LauncherOpeningIconCommit(
    private val label: String
) {
    private enum class State { WAITING, COMMITTED, RETIRED }
    private val state = AtomicReference(State.WAITING)

    fun watch(transaction: SurfaceControl.Transaction) {
        transaction.addTransactionCommittedListener(compositorCallback, SurfaceControl.TransactionCommittedListener {
            // The compare-and-set lets only the first commit across all watched transactions act,
            // and none once retired.
            if (!state.compareAndSet(State.WAITING, State.COMMITTED)) return@TransactionCommittedListener
            if (Trace.isEnabled()) {
                Trace.beginSection(label)
                Trace.endSection()
            }
        })
    }

    fun retire() {
        state.set(State.RETIRED)
    }

    val committed: Boolean
        get() = state.get() == State.COMMITTED

    private companion object {
        /** Runs the commit callback directly on the thread that delivers it. */
        private val compositorCallback = Executor { it.run() }
    }
}
