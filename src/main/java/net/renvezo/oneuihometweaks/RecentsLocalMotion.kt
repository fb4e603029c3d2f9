/*
 * Rebuilds a MotionEvent for a view whose local-to-global matrix does not explain the event's raw
 * position. Each pointer and historical sample is copied in time order into a new event. The
 * view's matrix is passed to the event's applyTransform, then the event is transformed with the
 * inverse, and the local positions must come out unchanged. A successful copy is handed to the
 * caller; a failed one is recycled before the error propagates.
 */
package net.renvezo.oneuihometweaks

import android.graphics.Matrix
import android.view.MotionEvent
import android.view.View

import kotlin.math.abs

import net.renvezo.oneuihometweaks.compat.compatibleMethod

/** Copies a touch event into a view's local coordinates, or returns null when no rebase is needed. */
internal object RecentsLocalMotion {
    private val APPLY = compatibleMethod<MotionEvent>("applyTransform", Matrix::class.java)
    private val DISPLAY_ID = compatibleMethod<MotionEvent>("getDisplayId")

    @JvmStatic
    @Throws(Exception::class)
    fun rebase(view: View, original: MotionEvent): MotionEvent? {
        // If the local-to-global matrix already maps the local position onto the raw position
        // within 0.01, no copy is made.
        val signed = Matrix()
        view.transformMatrixToGlobal(signed)
        val probe = floatArrayOf(original.x, original.y)
        signed.mapPoints(probe)
        if (
            abs(probe[0] - original.rawX) < 0.01f &&
            abs(probe[1] - original.rawY) < 0.01f
        ) return null
        // A singular matrix has no inverse to bring local coordinates back, so it fails here.
        val reverse = Matrix(); require(signed.invert(reverse)) { "Input matrix is singular" }
        val pointerCount = original.pointerCount
        val historySize = original.historySize
        // Counts outside these bounds are refused before any arrays are sized from them.
        require(pointerCount in 1..32 && historySize <= 256) { "Input batch changed" }
        val properties = Array(pointerCount) { index ->
            MotionEvent.PointerProperties().also { original.getPointerProperties(index, it) }
        }
        val coords = Array(pointerCount) { MotionEvent.PointerCoords() }
        // The copy starts with the oldest sample (the first historical one when history exists),
        // so the rest can be appended in time order.
        sample(original, coords, if (historySize == 0) -1 else 0)
        val event = checkNotNull(
            MotionEvent.obtain(
                original.downTime,
                if (historySize == 0) original.eventTime else original.getHistoricalEventTime(0),
                original.action,
                pointerCount,
                properties,
                coords,
                original.metaState,
                original.buttonState,
                original.xPrecision,
                original.yPrecision,
                original.deviceId,
                original.edgeFlags,
                original.source,
                DISPLAY_ID.invoke(original) as Int,
                original.flags,
                original.classification,
            ),
        ) { "Input copy failed" }
        try {
            // Index historySize maps to -1, so the current sample is appended last with the
            // event's own time.
            for (index in 1..historySize) {
                sample(original, coords, if (index == historySize) -1 else index)
                event.addBatch(
                    if (index == historySize) original.eventTime
                    else original.getHistoricalEventTime(index),
                    coords,
                    original.metaState,
                )
            }
            // Applying the forward matrix and then its inverse should leave local positions as
            // they were; the check below fails if any pointer moved by more than 0.01.
            APPLY.invoke(event, signed)
            event.transform(reverse)
            repeat(pointerCount) { pointer ->
                if (
                    abs(event.getX(pointer) - original.getX(pointer)) > 0.01f ||
                        abs(event.getY(pointer) - original.getY(pointer)) > 0.01f
                ) error("Local input changed")
            }
            return event
        } catch (error: Throwable) {
            event.recycle()
            if (error is Exception) throw error
            throw IllegalStateException(error)
        }
    }

    @JvmStatic
    private fun sample(event: MotionEvent, coords: Array<MotionEvent.PointerCoords>, index: Int) {
        repeat(coords.size) {
            if (index < 0) event.getPointerCoords(it, coords[it])
            else event.getHistoricalPointerCoords(it, index, coords[it])
        }
    }
}
