/*
 * Pins the version gates in HookCompatibility. Each SDK level accepts only its own clock build
 * strings and launcher version from Android16Hooks and Android17Hooks, SDK 35 accepts none of
 * them, and only the SDK 37 recents calls report that the top task takes the display.
 */
package net.renvezo.oneuihometweaks

import org.junit.Assert.assertEquals
import org.junit.Test

class HookCompatibilityTest {
    @Test
    fun eachSdkAcceptsOnlyItsOwnReviewedBuildAndLauncher() {
        val builds = listOf(Android16Hooks.BUILD, Android17Hooks.BUILD, Android17Hooks.BZJC_BUILD)
        assertEquals(listOf(true, false, false), builds.map { HookCompatibility.matchesClockBuild(36, it) })
        assertEquals(listOf(false, true, true), builds.map { HookCompatibility.matchesClockBuild(37, it) })
        assertEquals(listOf(false, false, false), builds.map { HookCompatibility.matchesClockBuild(35, it) })
        val launchers = listOf(Android16Hooks.LAUNCHER_VERSION, Android17Hooks.LAUNCHER_VERSION)
        assertEquals(listOf(true, false), launchers.map { HookCompatibility.matchesLauncherVersion(36, it) })
        assertEquals(listOf(false, true), launchers.map { HookCompatibility.matchesLauncherVersion(37, it) })
        assertEquals(listOf(false, true), listOf(36, 37).map { HookCompatibility.recentsCalls(it).topTaskTakesDisplay() })
    }
}
