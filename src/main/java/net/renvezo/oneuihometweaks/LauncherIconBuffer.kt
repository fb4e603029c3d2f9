/*
 * Turns a Bitmap into a GPU-usable HardwareBuffer that is delivered through a callback. The CPU
 * copy helper is tried first, and its buffer carries no fence. Otherwise the bitmap is recorded
 * into a RenderNode and drawn into a new buffer, and the callback receives the buffer with the
 * render's fence. The caller owns the buffer it receives and must close it.
 */
package net.renvezo.oneuihometweaks

import android.graphics.Bitmap
import android.graphics.BlendMode
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.HardwareBufferRenderer
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RenderNode
import android.hardware.HardwareBuffer
import android.hardware.SyncFence
import java.util.concurrent.Executor

internal class LauncherIconBuffer(
    val buffer: HardwareBuffer,
    val fence: SyncFence?
) : AutoCloseable {
    /**
     * A signal time of Long.MAX_VALUE means the fence is still pending; a missing or invalid fence
     * counts as ready.
     */
    val ready get() = fence == null || !fence.isValid || fence.signalTime != Long.MAX_VALUE

    override fun close() {
        fence?.close()
        buffer.close()
    }

    companion object {
        fun render(
            bitmap: Bitmap,
            executor: Executor,
            label: String,
            filter: ColorFilter? = null,
            result: (LauncherIconBuffer?) -> Unit
        ) {
            // On this path the result is delivered synchronously on the calling thread, not on the
            // executor.
            LauncherIconCpuUpload.copyIfSupported(bitmap, filter)?.let {
                result(LauncherIconBuffer(it, null))
                return
            }
            renderOnGpu(bitmap, executor, label, filter, result)
        }

        internal fun renderOnGpu(
            bitmap: Bitmap,
            executor: Executor,
            label: String,
            filter: ColorFilter? = null,
            result: (LauncherIconBuffer?) -> Unit
        ) {
            val width = bitmap.width
            val height = bitmap.height
            val node = RenderNode(label).apply { setPosition(0, 0, width, height) }
            val canvas = node.beginRecording()
            try {
                // Clears the buffer to transparent so areas the bitmap leaves see-through stay
                // empty.
                canvas.drawColor(Color.TRANSPARENT, BlendMode.CLEAR)
                // With no filter the paint is null, and the bitmap is drawn unmodified.
                val paint = filter?.let { Paint().apply { colorFilter = it } }
                canvas.drawBitmap(bitmap, null, Rect(0, 0, width, height), paint)
            } finally {
                node.endRecording()
            }
            // Creates one layer that the GPU can render into and sample from, and that can also be
            // used as a composer overlay.
            val buffer = HardwareBuffer.create(
                width,
                height,
                HardwareBuffer.RGBA_8888,
                1,
                HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE or HardwareBuffer.USAGE_GPU_COLOR_OUTPUT or
                    HardwareBuffer.USAGE_COMPOSER_OVERLAY
            )
            // If the renderer cannot be created, the buffer is released before the exception is
            // rethrown.
            val renderer = try {
                HardwareBufferRenderer(buffer)
            } catch (exception: RuntimeException) {
                buffer.close()
                throw exception
            }
            try {
                // The callback runs on the executor and frees the renderer and display list. It
                // passes the buffer on only when the status is SUCCESS, and otherwise closes it
                // and passes null.
                renderer.apply { setContentRoot(node) }.obtainRenderRequest().draw(executor) {
                    val rendered = LauncherIconBuffer(buffer, it.fence)
                    renderer.close()
                    node.discardDisplayList()
                    if (it.status == HardwareBufferRenderer.RenderResult.SUCCESS) {
                        result(rendered)
                    } else {
                        rendered.close()
                        result(null)
                    }
                }
            } catch (exception: RuntimeException) {
                // A synchronous failure releases all three resources, since the callback will not
                // run to release them.
                renderer.close()
                node.discardDisplayList()
                buffer.close()
                throw exception
            }
        }
    }
}
