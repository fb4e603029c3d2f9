/*
 * Checks CrashGuard's start counting. Each CrashGuard.enter counts a start, and start() then
 * records, through the ActivityManager shadow, how that start ended for this package's process and
 * pid. Three crashed starts in a row block the next enter. healthy() or an intentional exit resets
 * the count before it gets that far, but neither lifts a block that is already in place.
 */
package net.renvezo.oneuihometweaks

import android.app.ActivityManager
import android.app.Application
import android.app.ApplicationExitInfo
import android.os.Process
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder

@RunWith(RobolectricTestRunner::class)
class CrashGuardTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    /** A start that the system then records as ending with the given exit. */
    private fun start(exit: Int = ApplicationExitInfo.REASON_CRASH): CrashGuard = CrashGuard.enter(app).also {
        shadowOf(app.getSystemService(ActivityManager::class.java)).addApplicationExitInfo(
            ApplicationExitInfoBuilder.newBuilder().setProcessName(app.packageName).setPid(Process.myPid())
                .setReason(exit).setTimestamp(System.currentTimeMillis()).build(),
        )
    }

    @Test
    fun threeCrashedStartsBlockAndHealthyDoesNotLift() {
        // Three starts, each recorded as crashing, and none of them is blocked yet.
        repeat(3) { assertFalse(start().blocked()) }
        val blocked = CrashGuard.enter(app)
        // The fourth enter follows three crashed starts, so it is blocked.
        assertTrue(blocked.blocked())
        blocked.healthy()
        // healthy() on a blocked start does not clear the block for the next enter.
        assertTrue(CrashGuard.enter(app).blocked())
    }

    @Test
    fun healthyRunOrIntentionalExitStartsTheCountAgain() {
        start()
        start().healthy()
        start()
        // A user-requested exit counts as intentional, so it resets the count just like healthy().
        start(ApplicationExitInfo.REASON_USER_REQUESTED)
        // Without either reset this would be the fifth crashed start in a row.
        repeat(2) { start() }
        // Only two crashed starts follow the last reset, which is below the three that block.
        assertFalse(CrashGuard.enter(app).blocked())
    }
}
