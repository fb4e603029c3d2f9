package net.renvezo.oneuihometweaks

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

object MainThreadReload {
    private const val WAITING = 0
    private const val RUNNING = 1
    private const val CANCELLED = 2

    // Runs retire on the handler's thread and waits for it; a task that has not started
    // within 750 ms is cancelled, one that has started is always waited for.
    fun run(main: Handler, retire: () -> Boolean): Boolean {
        // Already on the handler thread: posting and waiting would block the thread that must run
        // the task.
        if (Looper.myLooper() == main.looper) return retire()

        var result = false
        var interrupted = false
        var failure: Throwable? = null
        val state = AtomicInteger(WAITING)
        val finished = CountDownLatch(1)
        // post returns false when the looper is exiting; the task never runs, so the result is
        // false.
        if (!main.post {
                // Whichever CAS wins decides the outcome: a cancelled task never starts, and a
                // started one cannot be cancelled.
                if (!state.compareAndSet(WAITING, RUNNING)) return@post
                try {
                    result = retire()
                } catch (throwable: Throwable) {
                    failure = throwable
                } finally {
                    finished.countDown()
                }
            }) return false

        val delivered = try {
            finished.await(750, TimeUnit.MILLISECONDS)
        } catch (_: InterruptedException) {
            interrupted = true
            false
        }
        if (!delivered) {
            if (state.compareAndSet(WAITING, CANCELLED)) {
                if (interrupted) Thread.currentThread().interrupt()
                return false
            }
            // Already running on the handler thread: wait until it completes.
            while (finished.count != 0L) {
                try {
                    finished.await()
                } catch (_: InterruptedException) {
                    interrupted = true
                }
            }
        }
        // A failure from retire is rethrown on the caller, after the interrupt flag is restored.
        failure?.let {
            if (interrupted) Thread.currentThread().interrupt()
            throw it
        }
        if (interrupted) Thread.currentThread().interrupt()
        return result
    }
}
