package net.renvezo.oneuihometweaks

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ClockDateOrderTest {
    @Test
    fun findsTimeThenDate() {
        assertEquals(ClockDateOrder.Parts(5, 6), ClockDateOrder.parts("12:30 Mon, Jan 5", "12:30", "12 30", "Mon, Jan 5"))
        // The spoken form counts too, and the longer time wins where one prefixes the other.
        assertEquals(ClockDateOrder.Parts(8, 11), ClockDateOrder.parts("12:30 PM · Jan 5", "12:30", "12:30 PM", "Jan 5"))
    }

    @Test
    fun noPartsForOtherForms() {
        // Date already first, time only (date hidden), no date, and a date fused to the time.
        assertNull(ClockDateOrder.parts("Mon, Jan 5 12:30", "12:30", "12 30", "Mon, Jan 5"))
        assertNull(ClockDateOrder.parts("12:30", "12:30", "12 30", "Mon, Jan 5"))
        assertNull(ClockDateOrder.parts("12:30 ", "12:30", "12 30", ""))
        assertNull(ClockDateOrder.parts("12:30Mon, Jan 5", "12:30", "", "Mon, Jan 5"))
        assertNull(ClockDateOrder.parts("12:30 x Jan 5", "12:30", "", "Jan 5"))
    }
}
