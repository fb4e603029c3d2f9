/*
 * Checks the pure planning helpers behind grid snapping, grid saving and widget reflow against
 * small geometries worked out by hand. GridSnapPlan.place gives each item its own slot by distance
 * and breaks ties by id, while snap finds one free slot and skips the slots other items hold.
 * GridSavePlan reports counts and a fingerprint that does not depend on entry order.
 * DiyWidgetReflowPlan.build moves icons out from under widgets, or returns null when no free spot
 * remains.
 */
package net.renvezo.oneuihometweaks

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class GridPlanTest {
    // 1000 x 600 page, 200 x 200 cells: 5 columns at 0..800 step 200, 3 rows at 0, 200, 400.
    private val grid = GridSnapPlan.Grid(1000, 600, 200, 200)

    private fun item(id: Int, x: Int, y: Int) = GridSnapPlan.Item(id, x, y)

    @Test
    fun placeTakesNearestSlotsWithoutCollisions() {
        // 1 and 2 both want slot (200, 0); 2 is nearer and keeps it, 1 moves to the next nearest.
        val slots = GridSnapPlan.place(grid, listOf(item(1, 290, 10), item(2, 210, 0), item(3, 790, 410)))
        assertEquals(200 to 0, slots.getValue(2).let { it.x to it.y })
        // Item 1 at (290, 10) loses (200, 0) to item 2, which is only 10 away. Its next slot is
        // (400, 0), 110 away by x and 10 by y, which is nearer than (200, 200) at 90 by 190.
        assertEquals(400 to 0, slots.getValue(1).let { it.x to it.y })
        // (790, 410) is 10 from (800, 400) on each axis, and no other item competes for that slot.
        assertEquals(800 to 400, slots.getValue(3).let { it.x to it.y })
        // Equal distance: the lower id wins, whatever the input order.
        val tie = GridSnapPlan.place(grid, listOf(item(9, 100, 0), item(4, 100, 0)))
        assertEquals(0, tie.getValue(4).x)
        assertEquals(200, tie.getValue(9).x)
        // A full grid leaves the rest unplaced.
        val many = (1..16).map { item(it, 0, 0) }
        val placed = GridSnapPlan.place(grid, many)
        // A 5 x 3 grid has 15 slots, so one of the 16 items gets no entry in the map at all.
        assertEquals(15, placed.size)
        assertEquals(15, placed.values.map { it.x to it.y }.toSet().size)
    }

    @Test
    fun snapSkipsHeldSlotsButNotItsOwn() {
        val held = listOf(item(1, 200, 200), item(2, 400, 200))
        // Item 1 is nearest to (200, 200), which it holds itself, so that slot does not count as
        // taken.
        assertEquals(200 to 200, GridSnapPlan.snap(grid, item(1, 230, 190), held)!!.let { it.x to it.y })
        // For item 3, (200, 200) and (400, 200) are held. (200, 0) is 30 by 190 away, beating
        // (200, 400) at 30 by 210.
        assertEquals(200 to 0, GridSnapPlan.snap(grid, item(3, 230, 190), held)!!.let { it.x to it.y })
        // Ids are offset by 100 so that no holder shares item 3's id and every slot counts as
        // held.
        val full = grid.slots().map { item(100 + it.id, it.x, it.y) }
        assertNull(GridSnapPlan.snap(grid, item(3, 0, 0), full))
    }

    @Test
    fun savePlanCountsAndFingerprint() {
        val a = GridSavePlan.Entry(7, 1, 200, 0, 190, 5)
        val b = GridSavePlan.Entry(3, 2, 0, 400, 10, 380)
        val still = GridSavePlan.Entry(5, 3, 0, 0, 0, 0)
        val plan = GridSavePlan(listOf(a, b, still))
        // still has all-zero coordinates on both sides and is not counted; a and b are.
        assertEquals(2, plan.changed())
        assertEquals(2, plan.pages())
        val print = plan.fingerprint()
        // The fingerprint is 64 lowercase hex digits.
        assertTrue(print.matches(Regex("[0-9a-f]{64}")))
        assertEquals(print, GridSavePlan(listOf(still, b, a)).fingerprint())
        // Changing a single coordinate of an unchanged entry still changes the fingerprint, so
        // every entry's values are hashed, not only the moved ones.
        assertNotEquals(print, GridSavePlan(listOf(a, b, GridSavePlan.Entry(5, 3, 0, 0, 0, 1))).fingerprint())
        assertNotEquals(print, GridSavePlan(listOf(a, b)).fingerprint())
    }

    @Test
    fun widgetReflowMovesCoveredIconsToTheNearestFreeSpot() {
        val widget = DiyWidgetReflowPlan.Bounds(0, 0, 500, 500)
        val covered = DiyWidgetReflowPlan.Item(1, DiyWidgetReflowPlan.Bounds(100, 100, 200, 200), movable = true)
        val clear = DiyWidgetReflowPlan.Item(2, DiyWidgetReflowPlan.Bounds(700, 700, 800, 800), movable = true)
        val page = DiyWidgetReflowPlan.Page(1, 0, 1000, 1000, listOf(widget), listOf(covered, clear))
        // (500, 100) and (100, 500) are equally near; the smaller top wins.
        val moves = DiyWidgetReflowPlan.build(page, emptyList(), 0)!!
        assertEquals(listOf(1 to DiyWidgetReflowPlan.Bounds(500, 100, 600, 200)), moves.map { it.item.id to it.bounds })
        // At 500 x 500 the widget covers the whole page, so there is nowhere to move icon 1 and
        // build returns null instead of a partial list.
        val full = page.copy(width = 500, height = 500)
        assertNull(DiyWidgetReflowPlan.build(full, emptyList(), 0))
    }
}
