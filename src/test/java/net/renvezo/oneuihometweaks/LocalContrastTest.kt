/*
 * Exercises LocalContrast. choose picks black or white for a set of background pixels, keeps the
 * colour already in use when the two are close, and returns null when neither reads or there are
 * no pixels. settled tells whether two samples are near enough to count as unchanged.
 */
package net.renvezo.oneuihometweaks

import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LocalContrastTest {
    /**
     * Scratch buffer reused by every choose call in this class.
     */
    private val scratch = DoubleArray(64)

    private fun gray(level: Int, count: Int = 20) = IntArray(count) { Color.rgb(level, level, level) }

    @Test
    fun choosesReadableColourWithHysteresis() {
        assertEquals(Color.BLACK, LocalContrast.choose(gray(230), null, scratch))
        assertEquals(Color.WHITE, LocalContrast.choose(gray(20), null, scratch))
        // Half black, half white: neither colour reads over the worst tenth.
        assertNull(LocalContrast.choose(gray(0, 10) + gray(255, 10), null, scratch))
        assertNull(LocalContrast.choose(IntArray(0), null, scratch))
        // Mid gray 118 favours black slightly (about 4.7 against 4.4); white in use stays.
        assertEquals(Color.BLACK, LocalContrast.choose(gray(118), null, scratch))
        assertEquals(Color.WHITE, LocalContrast.choose(gray(118), Color.WHITE, scratch))
        // At gray 200 black wins by a clear margin, so the white already in use is dropped.
        assertEquals(Color.BLACK, LocalContrast.choose(gray(200), Color.WHITE, scratch))
    }

    @Test
    fun settledOnlyForNearlyEqualSamples() {
        val base = gray(100, 4)
        // Levels 100 against 110 settle while 100 against 120 do not, so the tolerance lies
        // between those gaps. A length mismatch or a null earlier sample is not settled.
        assertTrue(LocalContrast.settled(base, gray(110, 4)))
        assertFalse(LocalContrast.settled(base, gray(120, 4)))
        assertFalse(LocalContrast.settled(base, gray(100, 5)))
        assertFalse(LocalContrast.settled(null, base))
    }
}
