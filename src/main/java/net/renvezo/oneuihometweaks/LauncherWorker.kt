package net.renvezo.oneuihometweaks

import android.os.Handler
import android.os.HandlerThread
import android.os.Process

/**
 * A background thread for launcher work that a hot reload can hold between messages: while it is
 * paused, none of its queued work runs until resume() or close().
 */
internal class LauncherWorker(name: String, priority: Int = Process.THREAD_PRIORITY_DEFAULT) {
    private val thread = HandlerThread(name, priority).apply { start() }
    val handler = Handler(thread.looper)
    private val lock = Object()
    private var held = false
    private var parked = false
    private var closed = false

    // Runs at the front of the queue and keeps the thread here until the pause is released.
    private val park = Runnable {
        synchronized(lock) {
            if (!held) return@Runnable
            parked = true
            lock.notifyAll()
            while (held) lock.wait()
            parked = false
        }
    }

    /**
     * Never blocks for long: the caller is the launcher main thread inside MainThreadReload's
     * budget. Returns false, with the worker running again, when it cannot be parked promptly or
     * canPause refuses once it is parked.
     */
    fun tryPause(canPause: () -> Boolean = { true }): Boolean {
        synchronized(lock) {
            if (closed || held) return false
            held = true
            if (!handler.postAtFrontOfQueue(park)) {
                held = false
                return false
            }
            val deadline = System.nanoTime() + PARK_WAIT_NANOS
            while (!parked) {
                val left = deadline - System.nanoTime()
                if (left <= 0) break
                lock.wait(left / 1_000_000, (left % 1_000_000).toInt())
            }
            if (!parked) {
                handler.removeCallbacks(park)
                held = false
                return false
            }
        }
        // Asked outside the lock: canPause takes its owner's own locks.
        if (!canPause()) {
            resume()
            return false
        }
        return true
    }

    fun resume() {
        synchronized(lock) {
            held = false
            lock.notifyAll()
        }
    }

    /** Idempotent: releases a pause and lets already queued work finish before the thread ends. */
    fun close() {
        synchronized(lock) {
            if (closed) return
            closed = true
            held = false
            lock.notifyAll()
        }
        thread.quitSafely()
    }

    private companion object {
        const val PARK_WAIT_NANOS = 250_000_000L
    }
}
