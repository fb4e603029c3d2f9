/*
 * Binds each control on the launcher screen to a stored preference and keeps the status cards
 * current. onCreate inflates the four stub pages, wires the switches, choice buttons and slider,
 * and routes every "modes" edit through changed(), which stamps lastChange, notifies
 * ConfigProvider.URI and refreshes the preview, grid availability and focus card. The "app_ui"
 * theme settings bypass changed() and recreate the activity instead. Between onStart and onStop a
 * ContentObserver on STATUS_URI refreshes the status and grid result, and the tab and lastChange
 * survive a recreate through the saved state.
 */
package net.renvezo.oneuihometweaks

import android.content.Intent
import android.content.SharedPreferences
import android.database.ContentObserver
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewStub
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.navigation.NavigationBarView
import com.google.android.material.slider.Slider

/**
 * The launcher screen: four pages (status, Home, appearance, settings) holding the status cards,
 * the grid save button and a switch or choice for each preference the hosts read. Each change is
 * saved to "modes" and announced on ConfigProvider.URI; the retention settings reach
 * system_server only through focus_apply.
 */
class MainActivity : AppCompatActivity() {
    private lateinit var prefs: SharedPreferences
    private lateinit var status: MainStatusUi
    private lateinit var grid: GridSaveUi
    private lateinit var preview: HomeAppearancePreview
    private lateinit var navigation: NavigationBarView
    /** When a switch or choice here last changed "modes" (elapsed realtime); older reports of it are stale. */
    private var lastChange = 0L
    /**
     * Registered only between onStart and onStop, which follow onCreate, so status and grid are
     * always set when it fires; its main-looper Handler delivers onChange on the UI thread.
     */
    private val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(self: Boolean, uri: Uri?) {
            refreshStatus()
            grid.result()
        }
    }

    override fun onCreate(state: Bundle?) {
        // Runs before super.onCreate and setContentView, so the theme is in place before any view
        // is inflated.
        AppUiTheme.apply(this)
        super.onCreate(state)
        setContentView(R.layout.activity_main)
        prefs = getSharedPreferences(ConfigProvider.PREFS, MODE_PRIVATE)
        // All four pages are inflated at once; STUBS and TABS share an index, so page i is shown
        // only when TABS[i] is the selected item.
        val pages = STUBS.map { findViewById<ViewStub>(it).inflate() }
        navigation = findViewById(R.id.navigation)
        navigation.setOnItemSelectedListener { item ->
            pages.forEachIndexed { i, page -> page.visibility = if (TABS[i] == item.itemId) View.VISIBLE else View.GONE }
            // Returning true lets the bar mark the item as selected.
            true
        }
        // After a recreate the bar restores its selection, so the page shown follows it.
        navigation.selectedItemId = state?.getInt(TAB) ?: R.id.nav_status
        // Restored so that reports older than a change made before the recreate still count as
        // stale.
        lastChange = state?.getLong(LAST_CHANGE) ?: 0L

        status = MainStatusUi(this, findViewById(R.id.status_cards), prefs)
        // Applies on every tap, whatever the switches say; focus() still shows the resulting
        // state.
        findViewById<View>(R.id.focus_activate).setOnClickListener { focus("focus_apply") }
        grid = GridSaveUi(this, findViewById(R.id.root))
        grid.bind(findViewById<MaterialButton>(R.id.save_grid_positions))
        preview = findViewById(R.id.appearance_preview)
        // 4 matches the default of the label choice below, so the preview and the button agree
        // before "label" is ever saved.
        preview.labelMode = prefs.getInt("label", 4)

        // Each switch starts from the same default its readers use, and every toggle goes through
        // changed() with its own key.
        SWITCHES.forEach { (id, key, default) ->
            findViewById<MaterialSwitch>(id).apply {
                isChecked = prefs.getBoolean(key, default)
                setOnCheckedChangeListener { _, on -> changed(key) { putBoolean(key, on) } }
            }
        }
        // values and labels pair by index: a stored 0 is at index 1 of values, so the button shows
        // mode_auto; 4 shows mode_local.
        choice(R.id.label_mode, R.string.home_labels, "label", 4, intArrayOf(4, 0, 1, 2, 3),
            intArrayOf(R.string.mode_local, R.string.mode_auto, R.string.mode_black, R.string.mode_white, R.string.mode_off))
        choice(R.id.drawer_mode, R.string.drawer_labels, "drawer", 0, intArrayOf(0, 1, 2),
            intArrayOf(R.string.mode_native_auto, R.string.mode_black, R.string.mode_white))
        choice(R.id.volume_mode, R.string.scope_volume, "volume", 0, intArrayOf(0, 1, 2),
            intArrayOf(R.string.volume_system, R.string.volume_light, R.string.volume_dark))
        choice(R.id.recents_focus_mode, R.string.recents_focus_mode, "recents_focus_mode", 0, intArrayOf(0, 1, 2),
            intArrayOf(R.string.focus_native, R.string.focus_notify, R.string.focus_preserve))

        val snapshots = findViewById<Slider>(R.id.snapshot_keep)
        val snapshotLabel = findViewById<TextView>(R.id.snapshot_keep_label)
        // The clamp affects only the shown value; a stored 30 shows 20 and stays 30 until the next
        // drag ends.
        snapshots.value = prefs.getInt("snapshot_keep", 5).coerceIn(2, 20).toFloat()
        snapshotLabel.text = getString(R.string.snapshot_keep, snapshots.value.toInt())
        // The label follows the thumb while dragging, but the value is saved only on release, so
        // one drag makes one change.
        snapshots.addOnChangeListener { _, value, _ -> snapshotLabel.text = getString(R.string.snapshot_keep, value.toInt()) }
        snapshots.addOnSliderTouchListener(object : Slider.OnSliderTouchListener {
            override fun onStartTrackingTouch(slider: Slider) = Unit
            override fun onStopTrackingTouch(slider: Slider) = changed("snapshot_keep") { putInt("snapshot_keep", slider.value.toInt()) }
        })

        // The app's own theme settings are read only by AppUiTheme, at the next onCreate.
        val ui = getSharedPreferences("app_ui", MODE_PRIVATE)
        // Passing ui sends this choice down the recreate branch of choice() instead of changed().
        choice(R.id.app_theme, R.string.app_theme, "night", -1, intArrayOf(-1, 1, 2),
            intArrayOf(R.string.follow_system, R.string.volume_light, R.string.volume_dark), ui)
        findViewById<MaterialSwitch>(R.id.dynamic_ui).apply {
            isChecked = ui.getBoolean("dynamic", false)
            // The recreate reruns onCreate, where AppUiTheme reads the new value.
            setOnCheckedChangeListener { _, on -> ui.edit().putBoolean("dynamic", on).apply(); recreate() }
        }

        findViewById<View>(R.id.quick_panel_settings).setOnClickListener { startActivity(Intent(this, QuickPanelActivity::class.java)) }
        findViewById<View>(R.id.layout_diagnostics).setOnClickListener { startActivity(Intent(this, HomeLayoutActivity::class.java)) }
        // The button stays disabled until a result comes back, so one request is in flight per
        // tap.
        findViewById<View>(R.id.reload_targets).setOnClickListener { button ->
            button.isEnabled = false
            // The callback runs on the connection's worker or a binder thread.
            FrameworkServiceConnection.reloadSystemUi { result ->
                runOnUiThread {
                    button.isEnabled = true
                    Toast.makeText(this, when (result) {
                        FrameworkServiceConnection.ReloadRequest.ACCEPTED -> R.string.hot_accepted
                        FrameworkServiceConnection.ReloadRequest.BUSY -> R.string.hot_busy
                        FrameworkServiceConnection.ReloadRequest.ALREADY_CURRENT -> R.string.hot_current
                        FrameworkServiceConnection.ReloadRequest.INITIAL_LOAD -> R.string.hot_initial
                        FrameworkServiceConnection.ReloadRequest.REJECTED -> R.string.hot_rejected
                        FrameworkServiceConnection.ReloadRequest.UNAVAILABLE -> R.string.hot_unavailable
                    }, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /** A button showing "title: current choice" that opens a single-choice dialog. */
    private fun choice(id: Int, title: Int, key: String, default: Int, values: IntArray, labels: IntArray, file: SharedPreferences = prefs) {
        val button = findViewById<MaterialButton>(id)
        fun show() {
            // An unknown stored value gives indexOf -1, clamped to 0: a stored 7 for "label" shows
            // mode_local.
            button.text = getString(title) + ": " + getString(labels[values.indexOf(file.getInt(key, default)).coerceAtLeast(0)])
        }
        show()
        button.setOnClickListener {
            MaterialAlertDialogBuilder(this).setTitle(title)
                .setSingleChoiceItems(labels.map(::getString).toTypedArray(), values.indexOf(file.getInt(key, default))) { dialog, which ->
                    dialog.dismiss()
                    // "modes" keys go through changed(); any other file is written directly and
                    // the activity is recreated to pick it up.
                    if (file === prefs) changed(key) { putInt(key, values[which]) } else {
                        file.edit().putInt(key, values[which]).apply()
                        recreate()
                    }
                    show()
                }.show()
        }
    }

    /** Saves one "modes" change, tells the readers and updates what depends on it. */
    private fun changed(key: String, edit: SharedPreferences.Editor.() -> Unit) {
        // apply() updates the in-memory values at once, so the reads below already see the new
        // setting.
        prefs.edit().apply(edit).apply()
        // Stamped before the notification, so any report that answers it is newer than lastChange.
        lastChange = SystemClock.elapsedRealtime()
        contentResolver.notifyChange(ConfigProvider.URI, null)
        preview.labelMode = prefs.getInt("label", 4)
        grid.availability()
        // Retention keys call focus_apply in place of refreshStatus, so the status cards are not
        // refreshed on that path.
        if (key in RETENTION) focus("focus_apply") else refreshStatus()
    }

    private fun refreshStatus() {
        status.refresh(lastChange)
        // The focus card is refreshed with every status refresh.
        focus("focus_status")
    }

    /** Calls focus_status or focus_apply and shows the backend's state on the focus card. */
    private fun focus(method: String) {
        // The card counts as on only when the module, Home and live tile switches are set and the
        // focus policy mode is not 0; with the defaults, live tile off, it is off.
        val on = prefs.getBoolean("enabled", true) && prefs.getBoolean("home_enabled", true) &&
            prefs.getBoolean("recents_live_tile", false) &&
            RecentsFocusPolicy.mode(prefs.getInt("recents_focus_mode", 0)) != 0
        // A null Bundle from the provider passes a null state to the card.
        status.updateFocus(on, contentResolver.call(ConfigProvider.URI, method, null, null)?.getString("state"))
    }

    override fun onSaveInstanceState(state: Bundle) {
        super.onSaveInstanceState(state)
        // Read back in onCreate to select the same tab and keep the stale cutoff.
        state.putInt(TAB, navigation.selectedItemId)
        state.putLong(LAST_CHANGE, lastChange)
    }

    override fun onStart() {
        super.onStart()
        // Only STATUS_URI itself is watched, not its descendants; the refresh right after covers
        // reports that arrived while stopped.
        contentResolver.registerContentObserver(ConfigProvider.STATUS_URI, false, observer)
        refreshStatus()
        grid.result()
    }

    override fun onStop() {
        // Pairs with the registration in onStart, so no callback reaches a stopped activity.
        contentResolver.unregisterContentObserver(observer)
        super.onStop()
    }

    override fun onDestroy() {
        // Runs before super.onDestroy so the grid helper is released while the activity is still
        // intact.
        grid.destroy()
        super.onDestroy()
    }

    private companion object {
        val STUBS = intArrayOf(R.id.page_stub_0, R.id.page_stub_1, R.id.page_stub_2, R.id.page_stub_3)
        val TABS = intArrayOf(R.id.nav_status, R.id.nav_home, R.id.nav_appearance, R.id.nav_settings)
        /**
         * These keys take effect through focus_apply; snapshot_keep comes from the slider, the
         * other two from SWITCHES.
         */
        val RETENTION = setOf("keep_home_activity", "keep_recents_activity", "snapshot_keep")
        const val TAB = "tab"
        const val LAST_CHANGE = "last_change"
        /** Switch, "modes" key and the default its readers use. */
        val SWITCHES = listOf(
            Triple(R.id.master, "enabled", true),
            Triple(R.id.home_enabled, "home_enabled", true),
            Triple(R.id.systemui_enabled, "systemui_enabled", true),
            Triple(R.id.preview_enabled, "preview_enabled", true),
            Triple(R.id.preview, "preview", false),
            Triple(R.id.clock_date_left, "clock_date_left", false),
            Triple(R.id.diy_icon_grid, "diy_icon_grid", false),
            Triple(R.id.diy_avoid_widgets, "diy_avoid_widgets", false),
            Triple(R.id.recents_hide_bar, "recents_hide_bar", false),
            Triple(R.id.recents_live_tile, "recents_live_tile", false),
            Triple(R.id.folder_return, "folder_return", true),
            Triple(R.id.icon_overlap_fix, "icon_overlap_fix", true),
            Triple(R.id.hide_circle_search, "hide_circle_search", true),
            Triple(R.id.interaction_refresh, "interaction_refresh", false),
            Triple(R.id.home_unlock_motion, "home_unlock_motion", true),
            Triple(R.id.pages, "pages", true),
            Triple(R.id.home_graphics_trim, "home_graphics_trim", false),
            Triple(R.id.home_retention, "keep_home_activity", false),
            Triple(R.id.recents_retention, "keep_recents_activity", false),
        )
    }
}
