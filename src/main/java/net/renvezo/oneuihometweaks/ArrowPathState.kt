/*
 * Lets a caller reuse a Path for the same length and height: unchangedPath returns it only after
 * record saw that very path returned for finite values with identical raw float bits, and only
 * while the path's generationId is unchanged.
 */
package net.renvezo.oneuihometweaks

import android.graphics.Path
import java.lang.ref.WeakReference

internal class ArrowPathState(panel: Any, private val path: Path) {
    private var recorded = false
    private var lengthBits = 0
    private var heightBits = 0
    private var generation = 0
    /**
     * The panel is held weakly, so this state does not keep it alive.
     */
    val owner = WeakReference(panel)

    fun unchangedPath(length: Float, height: Float): Path? =
        path.takeIf {
            recorded &&
                lengthBits == length.toRawBits() &&
                heightBits == height.toRawBits() &&
                generation == path.generationId
        }

    fun record(length: Float, height: Float, result: Any?) {
        recorded = result === path && length.isFinite() && height.isFinite()
        if (recorded) {
            lengthBits = length.toRawBits()
            heightBits = height.toRawBits()
            generation = path.generationId
        }
    }
}
