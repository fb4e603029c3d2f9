/*
 * Runs the grid save flow from a button. A click queues a "preview" command. When a preview
 * reports changes, a confirmation dialog queues a "save" command that passes the preview hash as
 * its expected value. The token of the pending command is kept in waiting, which disables the
 * button. result() reads the stored status for that token and shows the outcome. A delayed timeout
 * gives up after MAX_AGE. Call bind once with the button, call result whenever the status may have
 * changed, and call destroy during teardown.
 */
package net.renvezo.oneuihometweaks

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar

class GridSaveUi(private val activity: android.app.Activity, private val anchor: android.view.View) {
    /**
     * An empty waiting means no command is pending.
     */
    private val main = Handler(Looper.getMainLooper()); private var button: MaterialButton? = null; private var waiting = ""
    init {
        // Resume waiting for a command that was queued before this UI was recreated.
        val p = requireNotNull(GridSaveStore.prefs(activity)); if (!p.getBoolean("ui_done", false) && p.contains("token") && GridSaveStore.valid(activity)) {
        waiting = p.getString("token", "") ?: ""; main.post { result() }
        // The timeout covers only the command's remaining lifetime. For example, a command queued
        // 15000 ms ago times out after 5000 ms, and maxOf keeps the delay at least 1 ms. The check
        // on mine skips the timeout if a result arrived or a newer request replaced the token.
        val mine = waiting; main.postDelayed({ if (mine == waiting) { waiting = ""; availability(); show(R.string.grid_save_unavailable) } }, maxOf(1L, GridSaveStore.MAX_AGE - (SystemClock.elapsedRealtime() - p.getLong("time", 0))))
        }
    }
    fun bind(view: MaterialButton) { button = view; view.setOnClickListener { request("preview", "") }; availability() }
    fun availability() {
        val b = button ?: return; val p = activity.getSharedPreferences("modes", 0)
        // The button is enabled only when no command is pending and all three mode preferences
        // allow it.
        b.isEnabled = waiting.isEmpty() && p.getBoolean("enabled", true) && p.getBoolean("home_enabled", true) && p.getBoolean("diy_icon_grid", false)
    }
    private fun request(action: String, expected: String) {
        // The button is disabled before queuing so repeated clicks cannot queue a second command.
        button?.isEnabled = false
        // enqueue throws when its write fails. onFailure then clears waiting and re-enables the
        // button.
        runCatching { val token = GridSaveStore.enqueue(activity, action, expected); waiting = token; Snackbar.make(button ?: anchor, R.string.grid_save_wait, Snackbar.LENGTH_SHORT).show(); main.postDelayed({ if (token == waiting) { waiting = ""; availability(); show(R.string.grid_save_unavailable) } }, GridSaveStore.MAX_AGE) }
            .onFailure { waiting = ""; availability(); show(R.string.grid_save_failed) }
    }
    fun result() {
        if (waiting.isEmpty() || activity.isFinishing || activity.isDestroyed) return
        // Status written for a different token is ignored.
        val p = GridSaveStore.prefs(activity)!!; if (waiting != p.getString("token", "")) return
        // An empty state means the consumer has not reported yet, so the UI keeps waiting.
        val state = p.getString("state", "")!!; if (state.isEmpty()) return
        p.edit().putBoolean("ui_done", true).apply(); waiting = ""; availability(); val count = p.getInt("count", 0)
        when (state) {
            "preview" -> if (count == 0) show(R.string.grid_save_nochanges) else {
                // The hash is checked again before it becomes the expected value of the save
                // command.
                val h = p.getString("hash", "")!!; if (!h.matches(Regex("[0-9a-f]{64}"))) { show(R.string.grid_save_failed); return }
                MaterialAlertDialogBuilder(activity).setTitle(R.string.save_grid_positions).setMessage(activity.getString(R.string.grid_save_confirm, count, p.getInt("pages", 0)))
                    .setNegativeButton(android.R.string.cancel, null).setPositiveButton(R.string.grid_save_commit) { _, _ -> request("save", h) }.show()
            }
            "saved" -> MaterialAlertDialogBuilder(activity).setTitle(R.string.save_grid_positions).setMessage(activity.getString(R.string.grid_save_done, count)).setPositiveButton(R.string.close, null).show()
            else -> show(when (p.getString("error", "failed")) { "changed" -> R.string.grid_save_changed; "unavailable", "timeout" -> R.string.grid_save_unavailable; else -> R.string.grid_save_failed })
        }
    }
    private fun show(message: Int) { if (!activity.isFinishing && !activity.isDestroyed) MaterialAlertDialogBuilder(activity).setTitle(R.string.save_grid_positions).setMessage(message).setPositiveButton(R.string.close, null).show() }
    /**
     * Removes the pending timeouts and posted result checks so none of them run after teardown.
     */
    fun destroy() { main.removeCallbacksAndMessages(null); button = null }
}
