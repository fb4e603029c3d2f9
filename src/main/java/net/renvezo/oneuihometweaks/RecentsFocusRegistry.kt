/*
 * Keeps, on the provider side, the backend binder that the client registers. It pushes the "modes"
 * preferences to that backend. `register` stores the backend after a successful STATUS call and
 * syncs the launcher retention settings. `apply` turns the preferences into ARM or STOP and then
 * syncs retention. All public methods are synchronized over the shared `backend` and transport
 * flag. Any failed call clears `backend`, so results read "backend-missing" until the next
 * `register`.
 */
package net.renvezo.oneuihometweaks

import android.content.Context
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import kotlin.ranges.coerceIn

class RecentsFocusRegistry(private val context: Context) {
    /**
     * The same anchor binder is returned to every caller of `register`.
     */
    private val anchor = Binder()
    private var backend: IBinder? = null
    private var viaTaskManager = false

    @Synchronized
    fun register(data: Bundle?): Bundle {
        val backend = data?.getBinder("backend")
        // STATUS runs before anything is stored, so a backend that fails it is never kept; the
        // exception goes back to the caller.
        require(backend != null && backend.isBinderAlive) { "Live backend required" }
        val taskManager = data?.getBoolean(RecentsFocusWire.TASK_MANAGER) == true
        val response = RecentsFocusWire.call(backend, RecentsFocusWire.STATUS, viaTaskManager = taskManager)
        this.backend = backend
        viaTaskManager = taskManager
        syncLauncherRetention(backend, taskManager, response)
        return Bundle().apply { putBinder("anchor", anchor) }
    }

    @Synchronized
    fun status(): Bundle {
        try {
            backend?.let {
                return RecentsFocusWire.call(it, RecentsFocusWire.STATUS, viaTaskManager = viaTaskManager)
            }
        } catch (e: Exception) {
            // Forgetting the backend here makes `status` and `apply` report "backend-missing"
            // until the next `register`.
            backend = null
        }
        return Bundle().apply { putString("state", "backend-missing") }
    }

    @Synchronized
    fun apply(): Bundle? {
        val backend = backend ?: return status()
        val preferences = context.getSharedPreferences("modes", Context.MODE_PRIVATE)
        // Arming needs all three switches; with "recents_live_tile" left at its default of false,
        // the mode is 0 and STOP is sent.
        val mode = if (
            preferences.getBoolean("enabled", true) &&
            preferences.getBoolean("home_enabled", true) &&
            preferences.getBoolean("recents_live_tile", false)
        ) RecentsFocusPolicy.mode(preferences.getInt("recents_focus_mode", 0))
        else 0
        return try {
            val operation = if (mode == 0) RecentsFocusWire.STOP else RecentsFocusWire.ARM
            val response = RecentsFocusWire.call(
                backend, operation, Bundle().apply { putInt("mode", mode) }, viaTaskManager
            )
            syncLauncherRetention(this.backend!!, viaTaskManager, response)
        } catch (e: Exception) {
            // A failure in ARM/STOP or in the retention sync drops the backend, so `status()` then
            // returns the "backend-missing" bundle.
            this.backend = null
            status()
        }
    }

    private fun syncLauncherRetention(endpoint: IBinder, transport: Boolean, status: Bundle?): Bundle? {
        // A reply without both keep keys is returned unchanged and no sync is attempted.
        if (status == null || !status.containsKey("keep_home_activity") ||
            !status.containsKey("keep_recents_activity")
        ) return status
        val preferences = context.getSharedPreferences("modes", Context.MODE_PRIVATE)
        val enabled = preferences.getBoolean("enabled", true) &&
            preferences.getBoolean("home_enabled", true)
        val home = enabled && preferences.getBoolean("keep_home_activity", false)
        val recents = enabled && preferences.getBoolean("keep_recents_activity", false)
        // Clamped to the range 2 to 20: a stored 1 becomes 2, and 50 becomes 20.
        val snapshots = preferences.getInt("snapshot_keep", 5).coerceIn(2, 20)
        // A backend that does not report "snapshot_keep" counts as matching.
        val snapshotsMatch = !status.containsKey("snapshot_keep") ||
            status.getInt("snapshot_keep") == snapshots
        if (status.getBoolean("keep_home_activity") == home &&
            status.getBoolean("keep_recents_activity") == recents && snapshotsMatch
        ) return status
        // Sent only when some value differs; its reply replaces the status bundle returned to the
        // caller.
        return RecentsFocusWire.call(
            endpoint, RecentsFocusWire.KEEP_LAUNCHER_SCREENS,
            Bundle().apply {
                putBoolean("keep_home_activity", home)
                putBoolean("keep_recents_activity", recents)
                putInt("snapshot_keep", snapshots)
            }, transport
        )
    }
}
