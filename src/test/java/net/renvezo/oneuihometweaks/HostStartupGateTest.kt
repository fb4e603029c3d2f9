/*
 * Checks HostStartupGate.whenUnlocked. An unlocked user gets the callback at once with a null
 * activity. A locked user gets it exactly once, after ACTION_USER_UNLOCKED arrives while
 * UserManager reports unlocked, and it receives the activity created in the meantime.
 */
package net.renvezo.oneuihometweaks

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.os.UserManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HostStartupGateTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * The first test sets nothing here, so it relies on Robolectric's user starting out unlocked.
     */
    private val users = shadowOf(app.getSystemService(UserManager::class.java))

    @Test
    fun unlockedHostStartsAtOnceWithoutActivity() {
        val seen = ArrayList<Activity?>()
        HostStartupGate.whenUnlocked(app) { seen += it }
        assertEquals(listOf<Activity?>(null), seen)
    }

    @Test
    fun lockedHostStartsOnceOnUnlockWithTheActivityCreatedMeanwhile() {
        users.setUserUnlocked(false)
        val seen = ArrayList<Activity?>()
        HostStartupGate.whenUnlocked(app) { seen += it }
        val home = Robolectric.buildActivity(Activity::class.java).create().get()
        // This broadcast arrives while UserManager still says locked, so the gate has to check the
        // real state and not just act on the intent.
        app.sendBroadcast(Intent(Intent.ACTION_USER_UNLOCKED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<Activity?>(), seen)

        users.setUserUnlocked(true)
        // Two unlock broadcasts are sent, yet the callback must run only once.
        repeat(2) { app.sendBroadcast(Intent(Intent.ACTION_USER_UNLOCKED)) }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, seen.size)
        assertSame(home, seen[0])
    }
}
