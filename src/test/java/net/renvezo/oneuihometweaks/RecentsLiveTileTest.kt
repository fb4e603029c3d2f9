/*
 * Tests the geometry and gesture code behind live recents tiles. RecentsAffine.Transform composes
 * with then, and the local map helper applies a transform to a point as x' = a·x + c·y + tx, y' =
 * b·x + d·y + ty. RecentsCardSpace.between turns one display between rotations,
 * RecentsLeashSpace.resolve recovers the rotation from a 3×3 basis, and
 * RecentsLiveGeometry.compose rotates into a snapshot and then scales. RecentsNavigationGesture
 * turns a single-pointer touch stream into Home or Back key codes from edge regions once the pull
 * passes the slop.
 */
package net.renvezo.oneuihometweaks

import android.view.KeyEvent
import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class RecentsLiveTileTest {
    /**
     * A 1080×2400 portrait space at rotation 0, the starting point for the rotation tests.
     */
    private val portrait = RecentsCardSpace.Space(1080, 2400, 0)

    private fun RecentsAffine.Transform.map(x: Double, y: Double) = listOf(a * x + c * y + tx, b * x + d * y + ty)

    @Test
    fun thenAppliesThisTransformFirst() {
        val shift = RecentsAffine.Transform(1.0, 0.0, 0.0, 1.0, 10.0, 0.0)
        val double = RecentsAffine.Transform(2.0, 0.0, 0.0, 2.0, 0.0, 0.0)
        // shift.then(double) shifts first, so (1,1) becomes (11,1) and then (22,2); the reverse
        // order gives (2,2) and then (12,2).
        assertEquals(listOf(22.0, 2.0), shift.then(double).map(1.0, 1.0))
        assertEquals(listOf(12.0, 2.0), double.then(shift).map(1.0, 1.0))
    }

    @Test
    fun cardSpaceTurnsBetweenRotationsOfOneDisplayOnly() {
        val landscape = RecentsCardSpace.Space(2400, 1080, 1)
        // A quarter turn keeps the frame: the portrait top-right corner becomes the origin.
        val turn = RecentsCardSpace.between(portrait, landscape)
        assertEquals(listOf(0.0, 0.0), turn.map(1080.0, 0.0))
        assertEquals(listOf(2400.0, 1080.0), turn.map(0.0, 2400.0))
        // Back and forth is the identity.
        val back = turn.then(RecentsCardSpace.between(landscape, portrait))
        assertEquals(listOf(5.0, 7.0), back.map(5.0, 7.0))
        // Sides that do not follow the turn are another display.
        assertThrows(IllegalArgumentException::class.java) {
            // Rotation 1 needs the sides swapped, so an unswapped 1080×2400 is refused; 1080×2340
            // at rotation 2 has different sides and is refused as well.
            RecentsCardSpace.between(portrait, RecentsCardSpace.Space(1080, 2400, 1))
        }
        assertThrows(IllegalArgumentException::class.java) {
            RecentsCardSpace.between(portrait, RecentsCardSpace.Space(1080, 2340, 2))
        }
    }

    @Test
    fun leashSpaceFindsTheRotationThatReproducesThePlayerBasis() {
        val t = RecentsCardSpace.between(portrait, RecentsCardSpace.Space(2400, 1080, 3))
        // The basis is laid out row by row as a, c, tx, then b, d, ty, then 0, 0, 1, the same
        // order as the identity array below.
        val basis = floatArrayOf(t.a.toFloat(), t.c.toFloat(), t.tx.toFloat(), t.b.toFloat(), t.d.toFloat(), t.ty.toFloat(), 0f, 0f, 1f)
        assertEquals(3, RecentsLeashSpace.resolve(portrait, 2400, 1080, basis).rotation)
        // Shifting tx by half a pixel leaves no rotation that reproduces the basis, so resolve
        // throws.
        basis[2] += 0.5f
        assertThrows(IllegalArgumentException::class.java) { RecentsLeashSpace.resolve(portrait, 2400, 1080, basis) }
    }

    @Test
    fun liveGeometryRotatesIntoTheSnapshotThenScales() {
        val identity = floatArrayOf(1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f)
        // Rotation 1 at scale 0.5 turns the 2400×1080 landscape frame into 1200×540, so the
        // portrait corners map to (0,0) and (1200,540).
        val t = RecentsLiveGeometry.compose(portrait, 1200, 540, 1, 0.5, identity, identity)
        assertEquals(listOf(0.0, 0.0), t.map(1080.0, 0.0))
        assertEquals(listOf(1200.0, 540.0), t.map(0.0, 2400.0))
        // A bitmap that is not the snapshot's rotated size at this scale is refused.
        assertThrows(IllegalArgumentException::class.java) {
            RecentsLiveGeometry.compose(portrait, 540, 1200, 1, 0.5, identity, identity)
        }
    }

    /**
     * From the cases below: the back regions reach 40 px in from each side (x 39 is inside, x 40
     * is not), the home region is the bottom 60 px (y 2350 is inside, y 2339 is not), and a pull
     * must reach 20 px.
     */
    private fun gesture() = RecentsNavigationGesture(1080, 2400, 40, 40, 60, 20)

    /**
     * Feeds a down, one move and an up of a single gesture, and pairs each event's consume flag
     * with its command, where 0 means none.
     */
    private fun RecentsNavigationGesture.swipe(downTime: Long, x: Float, y: Float, dx: Float, dy: Float) =
        listOf(
            event(downTime, MotionEvent.ACTION_DOWN, 1, x, y),
            event(downTime, MotionEvent.ACTION_MOVE, 1, x + dx, y + dy),
            event(downTime, MotionEvent.ACTION_UP, 1, x + dx, y + dy),
        ).map { it.consume() to it.command() }

    @Test
    fun navigationFiresOnceThePullCrossesTheSlopFromItsRegion() {
        val none = false to 0
        // Up from the bottom region: Home, unconsumed (the view gets a cancel), then the rest of
        // the gesture is swallowed.
        assertEquals(listOf(none, false to KeyEvent.KEYCODE_HOME, true to 0), gesture().swipe(1, 540f, 2350f, 0f, -20f))
        // Inward from either side: Back.
        assertEquals(false to KeyEvent.KEYCODE_BACK, gesture().swipe(2, 39f, 1200f, 20f, 0f)[1])
        assertEquals(false to KeyEvent.KEYCODE_BACK, gesture().swipe(3, 1041f, 1200f, -20f, 0f)[1])
        // Just inside the slop, outside every region, or the wrong way: the view keeps it.
        assertEquals(listOf(none, none, none), gesture().swipe(4, 540f, 2350f, 0f, -19.9f))
        assertEquals(listOf(none, none, none), gesture().swipe(5, 540f, 2339f, 0f, -300f))
        assertEquals(listOf(none, none, none), gesture().swipe(6, 40f, 1200f, 300f, 0f))
        assertEquals(listOf(none, none, none), gesture().swipe(7, 20f, 1200f, -20f, 0f))
        // A pull of 30 sideways and 20 up from the bottom region does not issue Home.
        assertEquals(listOf(none, none, none), gesture().swipe(8, 540f, 2350f, 30f, -20f))
    }

    @Test
    fun navigationTracksOneSinglePointerGesture() {
        val navigation = gesture()
        // Every later event repeats this gesture's down time; a different down time or a second
        // pointer means the event is not part of the tracked gesture.
        navigation.event(1, MotionEvent.ACTION_DOWN, 1, 540f, 2350f)
        // Events of another gesture and a second pointer leave everything to the view.
        assertEquals(0, navigation.event(2, MotionEvent.ACTION_MOVE, 1, 540f, 2000f).command())
        assertEquals(0, navigation.event(1, MotionEvent.ACTION_MOVE, 2, 540f, 2000f).command())
        // Even the matching move returns 0 here, because the earlier second-pointer event left the
        // rest of this gesture to the view.
        assertEquals(0, navigation.event(1, MotionEvent.ACTION_MOVE, 1, 540f, 2000f).command())
    }

    @Test
    fun navigationNeedsUsableBackRegions() {
        // A zero-width back region on either side, or regions that together cover the full 1080
        // width, are refused.
        for (insets in listOf(intArrayOf(0, 40), intArrayOf(40, 0), intArrayOf(540, 540))) {
            assertThrows(IllegalArgumentException::class.java) {
                RecentsNavigationGesture(1080, 2400, insets[0], insets[1], 60, 20)
            }
        }
    }
}
