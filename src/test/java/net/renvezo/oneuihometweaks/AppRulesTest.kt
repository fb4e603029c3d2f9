/*
 * Checks rule functions directly with fixed numbers and no screens: RecentsFocusPolicy's mode
 * range, override and caller rules, its target eligibility and lease ownership, and
 * StatusFreshness.usable. Each assertion lists its inputs beside the expected outputs, so a
 * changed rule shows up as one mismatched position.
 */
package net.renvezo.oneuihometweaks

import android.os.Binder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the app's jobs rest on: the focus policy and report freshness (the quick panel grid: QuickPanelPolicyTest). */
@RunWith(RobolectricTestRunner::class)
class AppRulesTest {
    @Test
    fun focusModesAndCallers() {
        // Modes 0 to 2 pass through unchanged; 3 and -1 fall back to 0.
        assertEquals(listOf(0, 1, 2, 0, 0), listOf(0, 1, 2, 3, -1).map { RecentsFocusPolicy.mode(it) })
        // In these cases, mode 2 overrides whether or not a value is set, mode 1 only when none is
        // set, and mode 0 does not.
        assertEquals(listOf(true, true, true, false, false), listOf(2 to true, 2 to false, 1 to false, 1 to true, 0 to false)
            .map { (mode, set) -> RecentsFocusPolicy.canOverride(mode, set) })
        // Uid 10_001 is allowed even when appOnly is true, 10_002 only when appOnly is false, and
        // 10_003 in neither case listed.
        assertEquals(listOf(true, true, false, false), listOf(10_001 to true, 10_002 to false, 10_002 to true, 10_003 to false)
            .map { (uid, appOnly) -> RecentsFocusPolicy.allowedUid(uid, 10_001, 10_002, appOnly) })
    }

    @Test
    fun onlyFullscreenStandardAppTasksOfTheOwnerAreEligible() {
        // Task 7, uid 10_100, user 0, display 0, windowing mode 1 and activity type 1 is the one
        // eligible shape.
        val target = RecentsFocusPolicy.Target(7, 10_100, 0, 0, 1, 1)
        assertTrue(target.eligible())
        // Each copy changes one thing, or the uid and user together for user 10, and every such
        // copy must be ineligible.
        listOf(target.copy(task = -1), target.copy(uid = 1000), target.copy(uid = 1_010_100, userId = 10),
            target.copy(displayId = 1), target.copy(windowingMode = 5), target.copy(activityType = 2))
            .forEach { assertFalse(it.toString(), it.eligible()) }
    }

    @Test
    fun aLeaseEndsOnlyForItsOwner() {
        val policy = RecentsFocusPolicy()
        val owner = Binder()
        val target = RecentsFocusPolicy.Target(7, 10_100, 0, 0, 1, 1)
        policy.begin(owner, target, 2)
        // An end from a different binder leaves the lease in place.
        policy.end(Binder())
        assertEquals(2, policy.current()!!.mode)
        policy.end(owner)
        assertNull(policy.current())
        // A begin with mode 5 leaves no lease.
        policy.begin(owner, target, 5)
        assertNull(policy.current())
    }

    @Test
    fun reportsCountOnlyFromThisBootAndActiveOnesOnlySinceTheRequest() {
        // Compared with this case, each line below changes one thing: a fourth argument of 300
        // below the last argument 400, a second argument of 2 or -1 that does not match the third
        // argument 3, or a fourth argument of 2000 above the fifth argument 1000.
        assertTrue(StatusFreshness.usable("ACTIVE", 3, 3, 500, 1000, 400))
        assertFalse(StatusFreshness.usable("ACTIVE", 3, 3, 300, 1000, 400))
        assertFalse(StatusFreshness.usable("ERROR", 2, 3, 500, 1000, 0))
        assertFalse(StatusFreshness.usable("ERROR", -1, 3, 500, 1000, 0))
        assertFalse(StatusFreshness.usable("ACTIVE", 3, 3, 2000, 1000, 0))
    }
}
