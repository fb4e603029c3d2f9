/*
 * Checks three parts of the launcher opening animation. LauncherOpeningSurfaceWriter.write
 * validates the window frame and icon pose as a whole before it issues any surface write, and a
 * recording Transaction captures each write with its surface. LauncherWindowFrameTrace emits
 * counters only when tracing is on and the frame time is nonzero. LauncherOpeningPreparation runs
 * reserved work off the main thread and refuses new work once closed.
 */
package net.renvezo.oneuihometweaks

import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.SurfaceControl
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowTrace

@RunWith(RobolectricTestRunner::class)
class LauncherOpeningFramesTest {
    /** Records which surfaces each write touches. */
    private class Recording : SurfaceControl.Transaction() {
        val writes = mutableListOf<Pair<String, SurfaceControl>>()
        override fun setPosition(sc: SurfaceControl, x: Float, y: Float) = also { writes += "position" to sc }
        override fun setScale(sc: SurfaceControl, x: Float, y: Float) = also { writes += "scale" to sc }
        override fun setAlpha(sc: SurfaceControl, alpha: Float) = also { writes += "alpha" to sc }
        override fun setVisibility(sc: SurfaceControl, visible: Boolean) = also { writes += "visible=$visible" to sc }
        override fun setCrop(sc: SurfaceControl, crop: Rect?) = also { writes += "crop" to sc }
        override fun setWindowCrop(sc: SurfaceControl, crop: Rect?) = also { writes += "windowCrop" to sc }
        override fun setCornerRadius(sc: SurfaceControl, radius: Float) = also { writes += "radius" to sc }
    }

    private fun surface(name: String) = SurfaceControl.Builder().setName(name).build()
    private val app = surface("app")
    /**
     * Five distinct surfaces, so that every recorded write can be matched to one layer by
     * identity.
     */
    private val layers = LauncherOpeningSurfaceWriter.Layers(surface("g"), surface("fm"), surface("f"), surface("bm"), surface("b"))
    /**
     * The same value is passed as both scale arguments, so one parameter is enough to make the
     * pose degenerate.
     */
    private fun position(scale: Float = 1f, alpha: Float = 1f) = LauncherIconPlaneProjection.Position(1f, 2f, scale, scale, alpha)
    /**
     * Only the fourth argument varies. Its default of 0.5 comes back from the trace as 500000 in
     * the x1e6 counter.
     */
    private fun window(scale: Float = 0.5f) =
        LauncherWindowGeometry.Frame(3f, 4f, Rect(0, 0, 100, 200), scale, 1f, 8f, 0f, 1f, 1f, 1f, 1f, 0.25f)
    /**
     * The background image is null, which is why a successful write hides the background mask.
     */
    private fun pose(foreground: LauncherIconPlaneProjection.Position = position(), clip: Rect = Rect(0, 0, 10, 10)) =
        LauncherOpeningIconProjection.Pose(
            position(),
            LauncherOpeningIconProjection.Image(foreground, LauncherOpeningIconProjection.Clip(clip, 2f)),
            null,
        )

    @Test
    fun writeChecksEveryValueBeforeTouchingTheTransaction() {
        val writer = LauncherOpeningSurfaceWriter()
        // Each case breaks exactly one value: alpha above 1, a zero scale, a NaN scale, an empty
        // clip, or a zero window scale.
        val rejected = listOf(
            window() to pose(foreground = position(alpha = 1.5f)),
            window() to pose(foreground = position(scale = 0f)),
            window() to pose(foreground = position(scale = Float.NaN)),
            window() to pose(clip = Rect()),
            window(scale = 0f) to pose(),
        )
        for ((frame, pose) in rejected) {
            val transaction = Recording()
            assertFalse(writer.write(transaction, app, frame, layers, pose))
            // An empty write list shows that validation finishes before the first write, not
            // partway through.
            assertEquals(emptyList<Pair<String, SurfaceControl>>(), transaction.writes)
        }
        val transaction = Recording()
        assertTrue(writer.write(transaction, app, window(), layers, pose()))
        // The window goes first; the group is placed and shown, the foreground clipped through
        // its mask, and with no background image its mask hides the background layer.
        assertEquals("position" to app, transaction.writes.first())
        assertTrue(("visible=true" to layers.group) in transaction.writes)
        assertTrue(("crop" to layers.foregroundMask) in transaction.writes)
        assertTrue(("position" to layers.foreground) in transaction.writes)
        assertTrue(("visible=false" to layers.backgroundMask) in transaction.writes)
        // Hiding the background mask is enough, so no write touches the background layer itself.
        assertFalse(transaction.writes.any { it.second === layers.background })
    }

    @Test
    fun windowFrameTraceRecordsOnlyTracedFrames() {
        val trace = LauncherWindowFrameTrace("test window")
        ShadowTrace.setEnabled(false)
        // With tracing off, even a valid frame records nothing.
        trace.record(16_000_000, 7, window())
        ShadowTrace.setEnabled(true)
        // With tracing on, a frame time of 0 is still dropped, so only the third call produces
        // counters.
        trace.record(0, 7, window())
        assertEquals(emptyList<ShadowTrace.Counter>(), ShadowTrace.getCounters())
        trace.record(16_000_000, 7, window())
        val counters = ShadowTrace.getCounters().associate { it.name to it.value }
        assertEquals(16_000_000L, counters["test window frame time"])
        assertEquals(7L, counters["test window token"])
        // The window scale of 0.5 times 1e6 gives 500000.
        assertEquals(500_000L, counters["test window scale x1e6"])
    }

    @Test
    fun preparationRunsOffMainUntilClosed() {
        // The handler is on the main looper, yet the reserved block is expected to run on another
        // thread.
        val preparation = LauncherOpeningPreparation(Handler(Looper.getMainLooper()))
        val ran = CountDownLatch(1)
        var thread: Thread? = null
        assertTrue(preparation.reserve { thread = Thread.currentThread(); ran.countDown() })
        // The test waits on the latch rather than idling a looper, because the work runs on a
        // different thread.
        assertTrue(ran.await(5, TimeUnit.SECONDS))
        assertNotSame(Looper.getMainLooper().thread, thread)
        // After close nothing is scheduled, which the layer reservation reads as "no layers".
        preparation.close()
        // After close, both loadAssets and reserve return false without running their blocks.
        assertFalse(preparation.loadAssets {})
        assertFalse(preparation.reserve {})
    }
}
