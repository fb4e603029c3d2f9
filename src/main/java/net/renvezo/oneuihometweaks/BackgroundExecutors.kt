/*
 * Builds single-thread executors with a named, optionally daemon thread that exits after
 * idleMillis without work; the unbounded queue runs tasks one at a time in submission order.
 */
package net.renvezo.oneuihometweaks

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

internal object BackgroundExecutors {
    fun serial(name: String, daemon: Boolean = false, idleMillis: Long = 30_000L): ThreadPoolExecutor =
        ThreadPoolExecutor(
            1,
            1,
            idleMillis,
            TimeUnit.MILLISECONDS,
            LinkedBlockingQueue<Runnable>(),
            ThreadFactory { task -> Thread(task, name).apply { isDaemon = daemon } }
        ).apply { allowCoreThreadTimeOut(true) }
}
