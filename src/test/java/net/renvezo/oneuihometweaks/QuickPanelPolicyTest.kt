/*
 * Checks QuickPanelPolicy: percent snaps stored sizes onto the slider's range and steps, and
 * RefreshState records which of four sizes and the legacy flag changed since the last record.
 */
package net.renvezo.oneuihometweaks

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class QuickPanelPolicyTest {
    @Test
    fun storedSizesLandOnTheSliderGrid() {
        // 0 is raised to 25, 27 snaps to 25, 112 to 110 and 113 to 115, and 400 is capped at 200,
        // so the grid runs from 25 to 200 in steps of 5.
        assertEquals(listOf(25, 25, 100, 110, 115, 200), listOf(0, 27, 100, 112, 113, 400).map(QuickPanelPolicy::percent))
    }

    @Test
    fun refreshMarksOnlyWhatChanged() {
        val state = QuickPanelPolicy.RefreshState()
        state.record(intArrayOf(100, 100, 100, 100), false)
        // The first record counts every slot as changed, since there is no earlier state.
        assertTrue((0..3).all(state::size) && !state.legacyChanged)
        state.record(intArrayOf(100, 150, 100, 100), true)
        assertEquals(listOf(false, true, false, false), (0..3).map(state::size))
        assertTrue(state.legacyChanged)
        // Recording the same values again marks nothing, so any() is false.
        state.record(intArrayOf(100, 150, 100, 100), true)
        assertFalse(state.any())
    }
}
