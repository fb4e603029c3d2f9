/*
 * Maps a scroll value to a 0..1 fraction across page positions, clamping at the ends and
 * interpolating linearly within the span the scroll falls in.
 */
package net.renvezo.oneuihometweaks

object PagePolicy {
    @JvmStatic
    fun offset(scroll: Int, positions: IntArray): Float {
        return offset(scroll, positions, positions.size)
    }

    internal fun offset(scroll: Int, positions: IntArray, count: Int): Float {
        // Zero or one page yields the midpoint 0.5.
        if (count <= 1) return 0.5f

        // Direction is taken from the first and last positions. The loop then requires strict
        // order, so equal neighbours throw IllegalArgumentException.
        val ascending = positions[count - 1] > positions[0]
        for (index in 1 until count) {
            require(if (ascending) positions[index] > positions[index - 1] else positions[index] < positions[index - 1]) {
                "Nonmonotonic page positions"
            }
        }

        val first = positions[0].toFloat()
        val last = positions[count - 1].toFloat()
        val current = scroll.toFloat()
        when {
            ascending && current <= first -> return 0f
            ascending && current >= last -> return 1f
            !ascending && current >= first -> return 0f
            !ascending && current <= last -> return 1f
        }

        // Example: positions [0,100,300] with scroll 200 falls in span index 1 of width 200,
        // giving (1 + 100/200)/2 = 0.75.
        for (index in 0 until count - 1) {
            val inside = if (ascending) scroll <= positions[index + 1] else scroll >= positions[index + 1]
            if (inside) {
                val span = positions[index + 1].toFloat() - positions[index]
                return (index + (current - positions[index]) / span) / (count - 1)
            }
        }
        return 0.5f
    }
}
