/*
 * Relays the application's activity lifecycle events to the HookEntry's page and label helpers and
 * to an optional graphics trimmer. On resume it stores the launcher activity in a weak reference
 * and points pages and labels at the resumed window. On destroy it undoes each of these steps.
 * Creation and state saving are ignored.
 */
package net.renvezo.oneuihometweaks

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.lang.ref.WeakReference
import net.renvezo.oneuihometweaks.compat.compatibleName

private class LauncherLifecycleCallbacks(
    private val graphicsTrim: LauncherGraphicsTrim?,
    private val entry: HookEntry,
) : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(
            activity: Activity,
            bundle: Bundle?,
        ) {}

        override fun onActivityStarted(activity: Activity) {
            graphicsTrim?.started(activity)
        }

        override fun onActivityResumed(activity: Activity) {
            graphicsTrim?.started(activity)
            // Only an activity whose compatible class name matches the launcher class becomes
            // entry.launcherActivity. Any other resumed activity still reaches pages and labels
            // below.
            if (compatibleName(activity.javaClass) == "com.sec.android.app.launcher.Launcher") {
                entry.launcherActivity = WeakReference(activity)
                graphicsTrim?.resumedHome(activity)
            }
            entry.pages.setHomeWindow(activity)
            entry.homeLabels.setHome(activity)
            // Earlier refreshes failed: try again now that an activity is resumed.
            if (entry.failures > 0) {
                entry.requestRefresh()
            }
        }

        override fun onActivityPaused(activity: Activity) {
            entry.homeLabels.paused(activity)
        }

        override fun onActivityStopped(activity: Activity) {
            graphicsTrim?.stopped(activity)
        }

        override fun onActivitySaveInstanceState(
            activity: Activity,
            bundle: Bundle,
        ) {}

        override fun onActivityDestroyed(activity: Activity) {
            // The stored reference is cleared only when it holds this very activity, so destroying
            // some other activity leaves it in place.
            if (entry.launcherActivity.get() == activity) entry.launcherActivity.clear()
            entry.pages.clearHomeWindow(activity)
            entry.homeLabels.destroyed(activity)
            graphicsTrim?.destroyed(activity)
        }
    }
