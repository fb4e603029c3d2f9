/*
 * Emits zero-length trace sections that describe where an icon container and its first three
 * children sit on the window surface. trace reads the window's surface offset into shared state,
 * then calls traceView for the group and for each child. traceView maps the view into surface
 * pixels and records its transform, its background asset and, when it clips, its outline clip as
 * section names. The matrix, arrays, outline and rect are fields that every call overwrites.
 */
package net.renvezo.oneuihometweaks

import android.graphics.Matrix
import android.graphics.Outline
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Trace
import android.view.View
import android.view.ViewGroup
import kotlin.math.roundToInt

internal class LauncherIconGeometry {
    private val viewToSurface = Matrix()
    private val values = FloatArray(9)
    private val surfaceOrigin = IntArray(2)
    private val viewOrigin = IntArray(2)
    private val outline = Outline()
    private val rect = Rect()

    fun trace(transition: Int, frame: Int, container: ViewGroup) {
        if (!container.isAttachedToWindow) return
        val window = container.rootView
        // traceView reads this offset for every view, so it must be filled before the first
        // traceView call.
        window.getLocationInSurface(surfaceOrigin)
        val name = "OneUI plane $transition.$frame"
        traceView("$name group", window, container)
        // getChildAt returns null past the child count, so a container with fewer children simply
        // traces fewer labels.
        container.getChildAt(0)?.let { traceView("$name back", window, it) }
        container.getChildAt(1)?.let { traceView("$name front", window, it) }
        container.getChildAt(2)?.let { traceView("$name center", window, it) }
    }

    private fun traceView(label: String, window: View, view: View) {
        viewToSurface.reset()
        // Global coordinates are taken into window-local ones, then shifted by the window's
        // surface offset, which gives surface pixels.
        view.transformMatrixToGlobal(viewToSurface)
        window.transformMatrixToLocal(viewToSurface)
        viewToSurface.postTranslate(surfaceOrigin[0].toFloat(), surfaceOrigin[1].toFloat())
        viewToSurface.getValues(values)
        // A perspective matrix or a NaN or infinite entry skips the view entirely, including its
        // asset and clip marks.
        if (!viewToSurface.isAffine || values.any { !it.isFinite() }) return
        view.getLocationInSurface(viewOrigin)
        // Scale and skew entries are scaled by 1000. Translations are whole pixels, followed by
        // their offset from getLocationInSurface: a translate of 120.4 with origin 118 gives 2. An
        // alpha of 0.5 gives 500.
        mark(
            "$label transform ${(values[0] * 1_000f).roundToInt()}," +
                "${(values[1] * 1_000f).roundToInt()}," +
                "${(values[3] * 1_000f).roundToInt()}," +
                "${(values[4] * 1_000f).roundToInt()}," +
                "${values[2].roundToInt()},${values[5].roundToInt()} " +
                "${values[2].roundToInt() - viewOrigin[0]}," +
                "${values[5].roundToInt() - viewOrigin[1]} " +
                "${(view.alpha * 1_000f).roundToInt()} ${view.visibility}",
        )
        val source = when (val drawable = view.background) {
            is BitmapDrawable -> drawable.bitmap?.let { "bitmap-${it.config}-${it.width}x${it.height}" }
                ?: "no-bitmap"
            is ColorDrawable -> if (drawable.alpha == 0) "transparent" else "color"
            null -> "none"
            else -> drawable.javaClass.simpleName
        }
        mark("$label asset ${view.width}x${view.height} $source")
        if (!view.clipToOutline) return
        outline.setEmpty()
        view.outlineProvider?.getOutline(view, outline)
        // getRect returns false for an outline that is not a rect or round rect. In that case only
        // empty or path is recorded.
        if (!outline.getRect(rect)) {
            mark("$label clip ${if (outline.isEmpty) "empty" else "path"}")
            return
        }
        // The radius is scaled by 100, so 12.5 becomes 1250.
        mark(
            "$label clip ${rect.left},${rect.top},${rect.right},${rect.bottom} " +
                "${(outline.radius * 100f).roundToInt()}",
        )
    }

    /**
     * Ending the section right away leaves the string as an instant marker in the trace.
     */
    private fun mark(value: String) {
        Trace.beginSection(value)
        Trace.endSection()
    }
}
