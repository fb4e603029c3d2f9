/*
 * Runs a copy of a lock holder's intent later on another looper, counting queued sends until each
 * finishes. Each task first takes and releases the lock, so it cannot run before the enqueuing
 * thread leaves its synchronized section.
 */
package net.renvezo.oneuihometweaks

import android.content.Intent
import android.os.Handler

import java.util.concurrent.atomic.AtomicInteger

internal class StockWidgetBroadcastQueue(
    private val widgetLock: Any,
    stateWriter: Handler,
    private val onFailure: (Exception) -> Unit,
) {
    private val delivery = Handler(stateWriter.looper)
    private val pending = AtomicInteger()

    fun hasPending(): Boolean = pending.get() != 0

    fun enqueue(stateLock: Any, intent: Intent, send: (Intent) -> Unit): Boolean {
        if (stateLock !== widgetLock || !java.lang.Thread.holdsLock(widgetLock)) return false
        // The extras are deep-copied, so later changes to the caller's intent or bundle do not
        // reach the delayed send.
        val snapshot = Intent(intent).replaceExtras(intent.extras?.deepCopy())
        pending.incrementAndGet()
        val accepted = delivery.post {
            try {
                // Wait until the enqueuing thread has released the widget lock.
                @Suppress("LockNotHeld") synchronized(widgetLock) {}
                send(snapshot)
            } catch (e: Exception) {
                onFailure(e)
            } finally {
                pending.decrementAndGet()
            }
        }
        // A rejected post never runs its finally block, so the count taken above is undone here.
        if (!accepted) pending.decrementAndGet()
        return accepted
    }
}
