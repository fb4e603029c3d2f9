/*
 * Reuses one spare SurfaceControl.Transaction across frames. apply fills the transaction and
 * applies it itself, while submit passes the transaction to the caller. On success the transaction
 * goes back to the empty slot, or is closed if another thread already filled it; on failure it is
 * closed and the error is rethrown.
 */
package net.renvezo.oneuihometweaks

import android.view.SurfaceControl.Transaction
import java.util.concurrent.atomic.AtomicReference

/** Keeps one spare SurfaceControl.Transaction to reuse between frames. */
class StockFrameTransactions {
    internal val spare = AtomicReference<Transaction?>()

    fun close() {
        spare.getAndSet(null)?.close()
    }

    fun apply(update: Transaction.() -> Unit) {
        var transaction = spare.getAndSet(null) ?: Transaction()
        try {
            transaction.update()
            transaction.apply()
        } catch (error: Throwable) {
            transaction.close()
            throw error
        }
        if (!spare.compareAndSet(null, transaction)) transaction.close()
    }

    fun submit(submitFrame: (Transaction) -> Unit) {
        var transaction = spare.getAndSet(null) ?: Transaction()
        try {
            submitFrame(transaction)
        } catch (error: Throwable) {
            transaction.close()
            throw error
        }
        if (!spare.compareAndSet(null, transaction)) transaction.close()
    }
}
