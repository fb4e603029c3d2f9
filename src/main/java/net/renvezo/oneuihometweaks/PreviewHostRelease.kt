/*
 * Kills the current process once no activity is started and the system ranks the process as
 * cached. Lifecycle callbacks count started activities. When the count reaches zero a check is
 * scheduled after 30 s, and each failed check reschedules at the next delay (2 min, then 10 min)
 * until the delays run out. Starting an activity cancels the pending check, and close stops all
 * checking. install also schedules a first check right away when the process is already less
 * important than visible.
 */
package net.renvezo.oneuihometweaks

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process

class PreviewHostRelease(private val app: Application) {
    private val main = Handler(Looper.getMainLooper())
    private var started = 0
    private var checks = 0
    @Volatile private var closed = false

    private val check = Runnable {
        if (closed || started > 0) return@Runnable
        val state = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(state)
        // Larger importance values mean less important, so only cached or lower triggers the kill;
        // otherwise the next delay is tried if one remains.
        if (state.importance >= ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED) {
            HookEntry.log("PREVIEW_HOST_RELEASED importance=${state.importance}")
            Process.killProcess(Process.myPid())
        }
        else if (++checks < DELAYS.size) schedule()
    }

    private val callbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, state: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {
            started++
            main.removeCallbacks(check)
        }
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {
            // Keeps the count from going negative when a stop arrives without a counted start,
            // such as for an activity started before install registered the callbacks.
            started = (started - 1).coerceAtLeast(0)
            if (started == 0) {
                // Resetting checks restarts the backoff at the first 30 s delay.
                checks = 0
                schedule()
            }
        }
        override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    private fun schedule() {
        main.removeCallbacks(check)
        // checks indexes DELAYS. The check reschedules only while ++checks stays below the array
        // size, so this never reads past the end.
        main.postDelayed(check, DELAYS[checks])
    }

    fun install() {
        app.registerActivityLifecycleCallbacks(callbacks)
        val state = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(state)
        if (state.importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE)
            schedule()
    }

    fun close() {
        closed = true
        main.removeCallbacks(check)
        app.unregisterActivityLifecycleCallbacks(callbacks)
    }

    private companion object { val DELAYS = longArrayOf(30_000, 120_000, 600_000) }
}
