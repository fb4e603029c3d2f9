/*
 * Lets the user set four quick panel size percentages, an enable switch and a legacy-design
 * switch. Each change is saved to the "modes" preferences, and then notifyChange on
 * ConfigProvider.URI tells readers to reload. Sliders save once when a drag ends, or at once for
 * changes made without touch; presets write all four values in one edit. While the activity is
 * started, an observer on ConfigProvider.STATUS_URI re-reads the "host_status" preferences to show
 * the hook state. The preview also runs only between onStart and onStop.
 */
package net.renvezo.oneuihometweaks

import android.content.SharedPreferences
import android.database.ContentObserver
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.slider.Slider

import java.util.HashSet

class QuickPanelActivity : AppCompatActivity() {
    /**
     * Holds the sliders currently under a finger. The save listener skips them, so a drag writes
     * preferences once, on release, rather than at every step.
     */
    private val dragging = HashSet<Slider>()
    private val sliders = arrayOfNulls<Slider>(4)
    private val labels = arrayOfNulls<TextView>(4)
    /**
     * Runs on the main looper, so showStatus can touch views directly.
     */
    private val status = object : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(self: Boolean, uri: Uri?) = showStatus()
    }
    private lateinit var prefs: SharedPreferences
    private lateinit var preview: QuickPanelPreview

    override fun onCreate(state: Bundle?) {
        AppUiTheme.apply(this)
        super.onCreate(state)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContentView(R.layout.activity_quick_panel)
        val root = requireViewById<View>(R.id.qs_root)
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, i ->
            val b = i.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())
            v.setPadding(b.left, b.top, b.right, b.bottom)
            WindowInsetsCompat.CONSUMED
        }
        ViewCompat.requestApplyInsets(root)
        requireViewById<MaterialToolbar>(R.id.qs_toolbar).setNavigationOnClickListener { finish() }
        prefs = getSharedPreferences("modes", MODE_PRIVATE)
        preview = requireViewById(R.id.qs_preview)
        val ids = intArrayOf(R.id.qs_brightness, R.id.qs_volume, R.id.qs_dark, R.id.qs_sound)
        val values = intArrayOf(R.id.qs_brightness_value, R.id.qs_volume_value, R.id.qs_dark_value, R.id.qs_sound_value)
        for (i in 0..3) {
            val slider = requireViewById<Slider>(ids[i])
            sliders[i] = slider
            labels[i] = requireViewById(values[i])
            // The stored value must fall on this 25..200 grid in steps of 5, or the Material
            // Slider rejects it.
            slider.valueFrom = 25f
            slider.valueTo = 200f
            slider.stepSize = 5f
            slider.value = QuickPanelPolicy.percent(prefs.getInt(QuickPanelPolicy.KEYS[i], 100)).toFloat()
            slider.setLabelFormatter { value -> getString(R.string.qs_percent, value.toInt()) }
            slider.addOnChangeListener { _, _, _ -> updateLabels() }
            slider.addOnSliderTouchListener(object : Slider.OnSliderTouchListener {
                override fun onStartTrackingTouch(s: Slider) { dragging.add(s) }
                override fun onStopTrackingTouch(s: Slider) {
                    dragging.remove(s)
                    save(i)
                }
            })
            // fromUser is false for values set in code, so applySizes does not trigger four
            // separate saves. Keyboard or accessibility changes arrive without a touch session, so
            // they save at once.
            slider.addOnChangeListener { _, _, user -> if (user && !dragging.contains(slider)) save(i) }
        }
        val enabled = requireViewById<MaterialSwitch>(R.id.qs_enabled)
        enabled.isChecked = prefs.getBoolean("qs_enabled", false)
        enabled.setOnCheckedChangeListener { _, checked ->
            prefs.edit().putBoolean("qs_enabled", checked).apply()
            notifyConfig()
            setControls(checked)
        }
        val legacy = requireViewById<MaterialSwitch>(R.id.qs_legacy_design)
        // On exactly BAKLAVA the legacy design is always shown as on and locked; it can be toggled
        // only on the next SDK level.
        legacy.isChecked = Build.VERSION.SDK_INT == Build.VERSION_CODES.BAKLAVA ||
            prefs.getBoolean("qs_legacy_design", false)
        legacy.isEnabled = Build.VERSION.SDK_INT == Build.VERSION_CODES.BAKLAVA + 1
        legacy.setOnCheckedChangeListener { _, checked ->
            prefs.edit().putBoolean("qs_legacy_design", checked).apply()
            notifyConfig()
            // Re-evaluated because the preset button's enabled state depends on the legacy
            // preference just written.
            setControls(enabled.isChecked)
            updateLabels()
        }
        // The preset sizes are 110% for the first two sliders and 105% for the other two.
        requireViewById<View>(R.id.qs_legacy_preset).setOnClickListener { applySizes(intArrayOf(110, 110, 105, 105)) }
        setControls(enabled.isChecked)
        requireViewById<View>(R.id.qs_reset).setOnClickListener { applySizes(intArrayOf(100, 100, 100, 100)) }
        updateLabels()
    }

    private fun applySizes(values: IntArray) {
        val editor = prefs.edit()
        // Setting the value before putInt keeps the slider and the stored value equal. The single
        // apply and notify mean readers see all four sizes together.
        sliders.forEachIndexed { index, slider ->
            slider!!.value = values[index].toFloat()
            editor.putInt(QuickPanelPolicy.KEYS[index], values[index])
        }
        editor.apply()
        notifyConfig()
        updateLabels()
    }

    private fun save(index: Int) {
        prefs.edit().putInt(QuickPanelPolicy.KEYS[index], sliders[index]!!.value.toInt()).apply()
        notifyConfig()
    }
    private fun notifyConfig() = contentResolver.notifyChange(ConfigProvider.URI, null)

    private fun setControls(enabled: Boolean) {
        sliders.forEach { requireNotNull(it).isEnabled = enabled }
        // The legacy switch needs both the master switch and the one SDK level where it is
        // editable.
        requireViewById<View>(R.id.qs_legacy_design).isEnabled = enabled && Build.VERSION.SDK_INT == Build.VERSION_CODES.BAKLAVA + 1
        requireViewById<View>(R.id.qs_legacy_preset).isEnabled = enabled &&
            (Build.VERSION.SDK_INT == Build.VERSION_CODES.BAKLAVA ||
                prefs.getBoolean("qs_legacy_design", false))
    }

    private fun updateLabels() {
        for (i in sliders.indices) {
            // Stops at the first unassigned slot, so labels are written only for sliders already
            // bound.
            if (sliders[i] == null) break
            labels[i]!!.text = getString(R.string.qs_percent, sliders[i]!!.value.toInt())
        }
    }

    private fun showStatus() {
        val host = getSharedPreferences("host_status", MODE_PRIVATE)
        var packageState = host.getString("com.android.systemui.quick_panel.state", "WAITING")
        // A system-wide CRASH_GUARD overrides any quick panel state; for example, ACTIVE plus
        // CRASH_GUARD shows the unavailable text.
        if ("CRASH_GUARD" == host.getString("com.android.systemui.state", ""))
            packageState = "CRASH_GUARD"
        val text = when (packageState) {
            "ACTIVE" -> R.string.qs_active
            "UNSUPPORTED", "CRASH_GUARD", "ERROR" ->
                R.string.qs_unavailable
            "PARTIAL" -> R.string.qs_legacy_unavailable
            "OFF" -> R.string.qs_off
            else -> R.string.qs_waiting
        }
        requireViewById<TextView>(R.id.qs_status).setText(text)
    }

    override fun onStart() {
        super.onStart()
        // Registered only while started and removed in onStop, so status updates never reach a
        // stopped activity. The showStatus call that follows picks up changes missed while
        // stopped.
        contentResolver.registerContentObserver(ConfigProvider.STATUS_URI, false, status)
        showStatus()
        preview.start()
    }

    override fun onDestroy() {
        preview.destroy()
        super.onDestroy()
    }

    override fun onStop() {
        preview.stop()
        contentResolver.unregisterContentObserver(status)
        super.onStop()
    }
}
