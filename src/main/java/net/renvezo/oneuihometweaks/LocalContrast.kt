package net.renvezo.oneuihometweaks

import android.graphics.Color
import kotlin.math.abs
import kotlin.math.pow

/**
 * Picks a black or white label colour from the wallpaper pixels sampled under one label. Pure and
 * thread-safe: all state is in the arguments.
 */
internal object LocalContrast {
    /** Below this worst-case contrast neither colour is a confident choice. */
    private const val MIN_CONTRAST = 1.5

    /** The colour in use is kept unless the other one reads this much better. */
    private const val SWITCH_FACTOR = 1.25

    /** Largest channel difference at which two samples still count as the same pixel. */
    private const val SETTLED_CHANNEL = 12

    /**
     * Black or white, whichever keeps the better contrast over the worst tenth of the samples
     * (darkest tenth for black, brightest tenth for white), or null when neither reaches
     * MIN_CONTRAST. previous, when it is black or white, is kept unless the other colour is
     * SWITCH_FACTOR better, so a label does not flicker near the boundary. scratch holds at least
     * samples.size luminances.
     */
    fun choose(samples: IntArray, previous: Int?, scratch: DoubleArray): Int? {
        val count = samples.size
        if (count == 0) return null
        for (index in 0 until count) scratch[index] = luminance(samples[index])
        scratch.sort(0, count)
        val darkest = scratch[(count - 1) / 10]
        val brightest = scratch[count - 1 - (count - 1) / 10]
        // WCAG contrast ratio: (lighter + 0.05) / (darker + 0.05), with black 0 and white 1.
        val black = (darkest + 0.05) / 0.05
        val white = 1.05 / (brightest + 0.05)
        if (maxOf(black, white) < MIN_CONTRAST) return null
        return when (previous) {
            Color.BLACK -> if (white > black * SWITCH_FACTOR) Color.WHITE else Color.BLACK
            Color.WHITE -> if (black > white * SWITCH_FACTOR) Color.BLACK else Color.WHITE
            else -> if (black >= white) Color.BLACK else Color.WHITE
        }
    }

    /**
     * True when both samplings exist, have the same size and every pixel is the same within
     * SETTLED_CHANNEL per channel: the wallpaper under the label is not moving.
     */
    fun settled(previous: IntArray?, current: IntArray?): Boolean {
        if (previous == null || current == null || previous.size != current.size) return false
        for (index in previous.indices) {
            val a = previous[index]
            val b = current[index]
            for (shift in intArrayOf(0, 8, 16, 24)) {
                if (abs((a ushr shift and 0xff) - (b ushr shift and 0xff)) > SETTLED_CHANNEL) return false
            }
        }
        return true
    }

    /** Relative luminance (sRGB, WCAG) of an opaque colour. */
    private fun luminance(color: Int): Double {
        fun linear(channel: Int): Double {
            val value = channel / 255.0
            return if (value <= 0.03928) value / 12.92 else ((value + 0.055) / 1.055).pow(2.4)
        }
        return 0.2126 * linear(color ushr 16 and 0xff) +
            0.7152 * linear(color ushr 8 and 0xff) +
            0.0722 * linear(color and 0xff)
    }
}
