/*
 * Builds a diagnostics screen in code, with a toolbar, two switches kept in the "modes"
 * preferences, a readout of the journal size and buttons to share or clear HomeLayoutJournal.
 * Every journal call runs on one single-thread executor, so those calls stay off the main thread
 * and run in the order they were queued. Results and errors come back through runOnUiThread, and
 * the executor is shut down in onDestroy.
 */
package net.renvezo.oneuihometweaks

import android.content.ClipData
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.materialswitch.MaterialSwitch
import java.util.concurrent.Executors

class HomeLayoutActivity : AppCompatActivity() {
    private var status: TextView? = null
    private val worker = Executors.newSingleThreadExecutor()

    override fun onCreate(state: Bundle?) {
        // Applied before super.onCreate so the theme is set before any view is created.
        AppUiTheme.apply(this)
        super.onCreate(state)
        // Lets the content draw behind the system bars; the insets listener below gives that space
        // back as padding.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
        }
        val bar = MaterialToolbar(this).apply {
            setTitle(R.string.layout_diagnostics)
            setNavigationIcon(R.drawable.ic_back)
            setNavigationContentDescription(R.string.back)
            setNavigationOnClickListener { finish() }
        }
        root.addView(bar)
        val scroll = ScrollView(this)
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // 20 dp in pixels, e.g. 60 px at density 3.0.
            val padding = (20 * resources.displayMetrics.density).toInt()
            setPadding(padding, padding, padding, padding)
        }
        scroll.addView(content)
        // Zero height with weight 1 gives the scroll area all the height left under the toolbar.
        root.addView(scroll, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            0,
            1f,
        ))
        content.addView(TextView(this).apply {
            setText(R.string.layout_note)
            setTextAppearance(com.google.android.material.R.style.TextAppearance_Material3_BodyLarge)
        })
        addSwitch(content, "layout_protect", R.string.layout_protect)
        addSwitch(content, "layout_logging", R.string.layout_logging)
        content.addView(TextView(this).apply {
            setText(R.string.layout_privacy)
            setTextAppearance(com.google.android.material.R.style.TextAppearance_Material3_BodyMedium)
        })
        // Left empty here; refresh fills it once the journal size has been read.
        status = TextView(this).apply {
            val padding = (20 * resources.displayMetrics.density).toInt()
            setPadding(0, padding, 0, padding)
            setTextAppearance(com.google.android.material.R.style.TextAppearance_Material3_BodyMedium)
        }
        content.addView(status)
        content.addView(MaterialButton(this).apply {
            setText(R.string.layout_share)
            setOnClickListener { export() }
        })
        content.addView(MaterialButton(
            this,
            null,
            com.google.android.material.R.attr.materialButtonOutlinedStyle,
        ).apply {
            setText(R.string.layout_clear)
            setOnClickListener {
                MaterialAlertDialogBuilder(this@HomeLayoutActivity)
                    .setMessage(R.string.layout_clear_confirm)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        worker.execute {
                            // After the delete, refresh is posted to the UI thread and queues its
                            // size read behind this task, so the read sees the emptied files; any
                            // exception shows the error toast instead.
                            try {
                                HomeLayoutJournal.clear(this@HomeLayoutActivity)
                                runOnUiThread(::refresh)
                            } catch (_: Exception) {
                                fail()
                            }
                        }
                    }.show()
            }
        })
        setContentView(root)
        // System bar and cutout insets become the root's padding, and returning CONSUMED keeps the
        // children from applying them again.
        ViewCompat.setOnApplyWindowInsetsListener(root) { view, insets ->
            val bars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() or
                    WindowInsetsCompat.Type.displayCutout(),
            )
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            WindowInsetsCompat.CONSUMED
        }
        // Requests an insets pass so the listener runs even if insets were already dispatched.
        ViewCompat.requestApplyInsets(root)
        refresh()
    }

    /**
     * A missing key reads as true, so each option starts out on.
     */
    private fun addSwitch(target: LinearLayout, key: String, label: Int) {
        val preferences = getSharedPreferences("modes", MODE_PRIVATE)
        target.addView(MaterialSwitch(this).apply {
            setText(label)
            minHeight = (64 * resources.displayMetrics.density).toInt()
            isChecked = preferences.getBoolean(key, true)
            // apply() saves asynchronously, and notifyChange then alerts observers of
            // ConfigProvider.URI to reread the settings.
            setOnCheckedChangeListener { _, value ->
                preferences.edit().putBoolean(key, value).apply()
                contentResolver.notifyChange(ConfigProvider.URI, null)
            }
        })
    }

    /**
     * size / 1024 is integer division, so 1,500,000 bytes shows as 1464 and anything under 1024
     * bytes shows as 0.
     */
    private fun refresh() {
        if (worker.isShutdown) return
        worker.execute {
            val size = HomeLayoutJournal.bytes(this)
            runOnUiThread {
                status?.text = getString(R.string.layout_log_size, size / 1024)
            }
        }
    }

    private fun export() {
        worker.execute {
            try {
                val file = HomeLayoutJournal.export(this)
                // getUriForFile throws unless this authority names a FileProvider whose paths
                // cover the file; that exception, like one from export, ends in the error toast.
                val uri = FileProvider.getUriForFile(
                    this,
                    "$packageName.diagnostics",
                    file,
                )
                val intent = Intent(Intent.ACTION_SEND)
                    .setType("application/x-ndjson")
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // The clip data carries the read grant through the chooser to the app the user
                // picks.
                intent.clipData = ClipData.newRawUri("Home layout diagnostics", uri)
                runOnUiThread {
                    startActivity(Intent.createChooser(
                        intent,
                        getString(R.string.layout_share),
                    ))
                }
            } catch (_: Exception) {
                fail()
            }
        }
    }

    /**
     * Callers run on the worker, so the toast is posted to the UI thread.
     */
    private fun fail() {
        runOnUiThread {
            Toast.makeText(this, R.string.layout_io_error, Toast.LENGTH_LONG).show()
        }
    }

    override fun onDestroy() {
        // shutdown lets queued tasks finish but rejects new ones.
        worker.shutdown()
        super.onDestroy()
    }
}
