/*
 * Copies a small sRGB ARGB_8888 premultiplied bitmap into a per-thread direct buffer and passes it
 * to a native routine that returns a HardwareBuffer. When the stock night filter is given, the
 * native routine also gets a colour scale. Callers get null when the bitmap or filter falls
 * outside these limits, when the native library failed to load, or when the copy or upload throws.
 * The library is loaded lazily, once, and load and upload failures are logged.
 */
package net.renvezo.oneuihometweaks

import android.graphics.Bitmap
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.hardware.HardwareBuffer
import android.os.Trace
import java.io.IOException
import java.nio.ByteBuffer
import net.renvezo.oneuihometweaks.compat.DexKitNative

internal object LauncherIconCpuUpload {
    /**
     * This is exactly 512 × 512 × 4 bytes, so the byteCount limit matches the largest bitmap the
     * dimension checks allow.
     */
    private const val MAX_COPY_BYTES = 1_048_576
    private const val NIGHT_TINT = 0x19000000
    /**
     * copyIfSupported compares filters against this instance by equals, and only an equal filter
     * gets the night scale.
     */
    val stockNightBackgroundFilter =
        PorterDuffColorFilter(NIGHT_TINT, PorterDuff.Mode.SRC_ATOP)

    /**
     * Evaluated once, on first access. A load failure is logged and cached as false, so later
     * calls return null without retrying.
     */
    private val available by lazy {
        try {
            DexKitNative.loadModuleLibrary("oneui_icon_upload")
            true
        } catch (error: LinkageError) {
            HookEntry.log("LAUNCHER_ICON_CPU_UPLOAD_UNAVAILABLE ${error.javaClass.simpleName}")
            false
        } catch (error: IOException) {
            HookEntry.log("LAUNCHER_ICON_CPU_UPLOAD_UNAVAILABLE ${error.javaClass.simpleName}")
            false
        }
    }
    /**
     * Each thread keeps its own direct buffer and replaces it only when a bitmap needs more
     * capacity.
     */
    private val pixels = ThreadLocal<ByteBuffer>()

    fun copyIfSupported(bitmap: Bitmap, filter: ColorFilter? = null): HardwareBuffer? {
        if (bitmap.isRecycled || bitmap.config != Bitmap.Config.ARGB_8888 ||
            bitmap.width !in 1..512 || bitmap.height !in 1..512 || bitmap.byteCount !in
            1..MAX_COPY_BYTES || bitmap.colorSpace?.isSrgb != true
        ) return null
        // An opaque bitmap passes whatever its premultiplied flag says.
        val premultiplied = !bitmap.hasAlpha() || bitmap.isPremultiplied
        if (!premultiplied) return null
        // Colour scale applied natively; the stock night filter darkens by its tint alpha.
        val scale = when {
            filter == null -> 0xff
            // The exact class comparison rejects subclasses before equals runs. 0xe6 is 0xff minus
            // the tint's alpha byte 0x19.
            filter.javaClass == PorterDuffColorFilter::class.java &&
                stockNightBackgroundFilter == filter -> 0xe6
            else -> return null
        }
        // This comes after the cheap argument checks, so the library load is only tried for a
        // bitmap that could be uploaded.
        if (!available) return null
        Trace.beginSection(
            if (filter == null) "OneUI icon CPU upload" else "OneUI icon CPU night upload",
        )
        return try {
            val bytes = bitmap.byteCount
            val buffer = pixels.get()
                ?.takeIf { it.capacity() >= bytes }
                ?: ByteBuffer.allocateDirect(bytes).also { pixels.set(it) }
            // Resets the position to zero, so the copy starts at the front of a reused buffer that
            // may be larger than this bitmap.
            buffer.clear()
            bitmap.copyPixelsToBuffer(buffer)
            uploadPremultiplied(buffer, bitmap.width, bitmap.height, bitmap.rowBytes, !bitmap.hasAlpha(), scale)
        } catch (error: LinkageError) {
            HookEntry.log("LAUNCHER_ICON_CPU_UPLOAD_FAILED ${error.javaClass.simpleName}")
            null
        } catch (error: RuntimeException) {
            HookEntry.log("LAUNCHER_ICON_CPU_UPLOAD_FAILED ${error.javaClass.simpleName}")
            null
        } finally {
            Trace.endSection()
        }
    }

    private external fun uploadPremultiplied(
        pixels: ByteBuffer,
        width: Int,
        height: Int,
        stride: Int,
        opaque: Boolean,
        colorScale: Int,
    ): HardwareBuffer?
}
