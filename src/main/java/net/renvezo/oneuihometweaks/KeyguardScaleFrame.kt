/*
 * Builds a matrix that moves to the bounds' top-left corner, then scales evenly around the given
 * pivot.
 */
package net.renvezo.oneuihometweaks

import android.graphics.Matrix
import android.graphics.Rect

internal class KeyguardScaleFrame {
    val matrix = Matrix()
    val values = FloatArray(9)

    fun transform(bounds: Rect, scale: Float, pivotX: Float, pivotY: Float) {
        matrix.setTranslate(bounds.left.toFloat(), bounds.top.toFloat())
        // The scale comes after the translation, so the pivot is in translated coordinates.
        matrix.postScale(scale, scale, pivotX, pivotY)
    }
}
