/*
 * Caches a PathInterpolator so that it is rebuilt only when the control points change.
 */
package net.renvezo.oneuihometweaks

import android.view.animation.PathInterpolator

/** Caches a PathInterpolator for the most recent control points. */
class SpringAlphaCurve {
    private var x1 = 0f
    private var y1 = 0f
    private var x2 = 0f
    private var y2 = 0f
    private var interpolator: PathInterpolator? = null

    fun update(
        x1: Float,
        y1: Float,
        x2: Float,
        y2: Float
    ) {
        val cached = interpolator
        // Comparing raw bits means 0f and -0f count as different, while NaNs with the same bits
        // count as equal.
        if (cached != null &&
            this.x1.toRawBits() == x1.toRawBits() &&
            this.y1.toRawBits() == y1.toRawBits() &&
            this.x2.toRawBits() == x2.toRawBits() &&
            this.y2.toRawBits() == y2.toRawBits()
        ) return

        interpolator = PathInterpolator(x1, y1, x2, y2)
        this.x1 = x1
        this.y1 = y1
        this.x2 = x2
        this.y2 = y2
    }

    /**
     * This throws IllegalStateException if update has never been called.
     */
    fun interpolate(progress: Float): Float = checkNotNull(interpolator).getInterpolation(progress)
}
