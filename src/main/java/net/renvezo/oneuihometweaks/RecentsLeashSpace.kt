/*
 * Finds which of four rotations of a width×height space matches a measured 3×3 player basis. Each
 * rotation's transform is taken relative to the root via `RecentsCardSpace.between`. A candidate
 * matches when every entry is within 0.001 of the basis. No match or more than one match throws.
 */
package net.renvezo.oneuihometweaks

import kotlin.jvm.JvmStatic
import kotlin.math.abs

object RecentsLeashSpace {
    @JvmStatic
    fun resolve(root: RecentsCardSpace.Space?, width: Int, height: Int, basis: FloatArray?): RecentsCardSpace.Space {
        require(basis != null && basis.size == 9) { "Unmeasured player basis" }
        require(basis.all { it.isFinite() }) { "Nonfinite basis" }

        // Try each of the four rotations; exactly one must reproduce the measured basis.
        var found: RecentsCardSpace.Space? = null
        repeat(4) { rotation ->
            val candidate = RecentsCardSpace.Space(width, height, rotation)
            val candidateBasis = try {
                // A null root throws `NullPointerException`, which is not caught; only rotations
                // whose transform throws `IllegalArgumentException` are skipped.
                RecentsCardSpace.between(root!!, candidate)
            } catch (e: IllegalArgumentException) {
                return@repeat
            }
            // Laid out row by row (a, c, tx / b, d, ty / 0, 0, 1) to line up with the measured
            // array.
            val expected = doubleArrayOf(
                candidateBasis.a(), candidateBasis.c(), candidateBasis.tx(),
                candidateBasis.b(), candidateBasis.d(), candidateBasis.ty(),
                0.0, 0.0, 1.0
            )
            if ((0..8).all {
                abs(expected[it] - basis[it]) <= 0.001
            }) {
                // A second matching rotation makes the result ambiguous and throws.
                require(found == null) { "Ambiguous basis" }
                found = candidate
            }
        }

        return requireNotNull(found) { "Player basis does not match measured source bounds" }
    }
}
