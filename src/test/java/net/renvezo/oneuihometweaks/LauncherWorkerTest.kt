/*
 * Checks how LauncherWorker pauses its handler thread. While parked, posted work waits until
 * resume or close; a second pause, or a predicate that answers false, is refused, and so is a
 * pause asked while a task is running. Each test makes a fresh worker, and the After hook closes
 * it. The close test has already closed the worker, so close is also called a second time there.
 */
package net.renvezo.oneuihometweaks

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LauncherWorkerTest {
    private val worker = LauncherWorker("LauncherWorkerTest")

    @After
    fun close() = worker.close()

    /**
     * Posts a task that counts down its own latch, so the latch reaching zero proves the worker
     * thread ran that task.
     */
    private fun queued(): CountDownLatch = CountDownLatch(1).also { ran -> worker.handler.post { ran.countDown() } }

    @Test
    fun pauseHoldsQueuedWorkUntilResume() {
        assertTrue(worker.tryPause())
        val ran = queued()
        // A 300 ms wait that times out is the evidence that the parked worker holds queued work
        // back.
        assertFalse(ran.await(300, TimeUnit.MILLISECONDS))
        // A second pause while held is refused rather than waiting on itself.
        assertFalse(worker.tryPause())
        worker.resume()
        assertTrue(ran.await(2, TimeUnit.SECONDS))
    }

    @Test
    fun refusedPauseLeavesTheWorkerRunning() {
        // The predicate's false answer refuses the pause, so nothing is parked and the next posted
        // task must run.
        assertFalse(worker.tryPause { false })
        assertTrue(queued().await(2, TimeUnit.SECONDS))
    }

    @Test
    fun closeReleasesAPauseAndEndsPausing() {
        assertTrue(worker.tryPause())
        val ran = queued()
        worker.close()
        assertTrue(ran.await(2, TimeUnit.SECONDS))
        assertFalse(worker.tryPause())
    }

    @Test
    fun busyWorkerIsNotParked() {
        val busy = CountDownLatch(1)
        val started = CountDownLatch(1)
        worker.handler.post { started.countDown(); busy.await() }
        started.await()
        // The worker thread is blocked inside the posted task, so pausing is refused; once busy is
        // released, later work still runs.
        assertFalse(worker.tryPause())
        busy.countDown()
        assertTrue(queued().await(2, TimeUnit.SECONDS))
    }
}
