package net.renvezo.oneuihometweaks

import android.graphics.Bitmap
import android.graphics.ColorFilter
import android.os.Handler
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException

/**
 * Runs the opening icon's preparation off the main thread: layer reservations, asset loads and
 * bitmap uploads share one serial worker, and upload results come back on main. Each call returns
 * false when its work cannot be scheduled; after close nothing is, and late buffers are closed.
 */
internal class LauncherOpeningPreparation(private val main: Handler) {
    private val worker = BackgroundExecutors.serial("HomeOpenPreparation")
    @Volatile private var closed = false

    fun reserve(work: () -> Unit): Boolean = schedule(work)

    fun loadAssets(work: () -> Unit): Boolean = schedule(work)

    /** Delivers the uploaded buffer, or null when rendering failed, on the main thread. */
    fun buildLayers(
        bitmap: Bitmap,
        filter: ColorFilter?,
        result: (LauncherIconBuffer?) -> Unit,
    ): Boolean = schedule {
        // A buffer that cannot reach main is closed here, since nobody else owns it.
        val deliver = { buffer: LauncherIconBuffer? ->
            if (closed || !main.post { result(buffer) }) buffer?.close()
        }
        try {
            // The render result is handed over on whichever thread delivers it, so a closed
            // worker never rejects it.
            LauncherIconBuffer.render(bitmap, Executor(Runnable::run), "One UI opening icon", filter, deliver)
        } catch (exception: RuntimeException) {
            HookEntry.log("LAUNCHER_OPEN_UPLOAD_ERROR ${exception.javaClass.simpleName}")
            deliver(null)
        }
    }

    fun close() {
        closed = true
        worker.shutdown()
    }

    private fun schedule(work: () -> Unit): Boolean {
        if (closed) return false
        return try {
            worker.execute(work)
            true
        } catch (_: RejectedExecutionException) {
            false
        }
    }
}
