/*
 * Drives MainActivity, QuickPanelActivity and HomeLayoutActivity under Robolectric and checks that
 * each user action reaches the place other processes read it from: the ConfigProvider query row,
 * its call methods, a FileProvider URI, a registered binder backend or a toast. host() makes calls
 * as an installed package with its own calling uid, and row() reads the provider's single row back
 * through the content resolver. Several tests seed the shared preferences before building a
 * screen, so the screen opens with those switches already set. await() pumps the main looper while
 * work handed off the main thread posts its result back.
 */
package net.renvezo.oneuihometweaks

import android.app.Activity
import android.content.AttributionSource
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Binder
import android.os.Bundle
import android.os.Looper
import android.os.Parcel
import android.os.SystemClock
import java.time.Duration
import android.provider.OpenableColumns
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.robolectric.RuntimeEnvironment
import com.google.android.material.navigation.NavigationBarView
import io.github.libxposed.service.HookedTarget
import io.github.libxposed.service.HotReloadResult
import io.github.libxposed.service.XposedService
import io.github.libxposed.service.XposedServiceHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast

/** The app's jobs through its own joins: screens, ConfigProvider as the manifest declares it, hosts as callers. */
@RunWith(RobolectricTestRunner::class)
class AppJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The preference file that the screens and ConfigProvider both use; tests write it with
     * commit() before main() so the values are on disk when the screen reads them.
     */
    private val modes = app.getSharedPreferences(ConfigProvider.PREFS, 0)

    /** Calls ConfigProvider as an installed host process would, through the provider's binder side. */
    private fun host(pkg: String, method: String, extras: Bundle? = null): Bundle? {
        // The uid comes from the package name's length, so each name length gets its own uid in
        // the app range; two hosts whose names have the same length would share one.
        val uid = 10_000 + pkg.length
        // Installing the package lets the uid resolve back to this package name inside the
        // provider.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; this.uid = uid }
        })
        // Makes Binder.getCallingUid() return this uid during the call; resetting it in finally
        // keeps a failed call from leaking the uid into later calls.
        ShadowBinder.setCallingUid(uid)
        try {
            // Going through iContentProvider sends the call down the transport path a
            // cross-process caller takes, rather than calling ConfigProvider.call directly.
            val provider = app.contentResolver.acquireContentProviderClient(ConfigProvider.URI)!!.localContentProvider!!
            // The AttributionSource carries the same uid and package that were installed and set
            // above, so the two agree.
            return provider.iContentProvider.call(AttributionSource.Builder(uid).setPackageName(pkg).build(),
                ConfigProvider.URI.authority!!, method, null, extras)
        } finally {
            ShadowBinder.reset()
        }
    }

    /**
     * Queries the provider URI with no projection or selection and reads one column from the first
     * row; an empty cursor fails the test instead of returning a default.
     */
    private fun row(column: String): Int = app.contentResolver.query(ConfigProvider.URI, null, null, null, null)!!.use {
        assertTrue(it.moveToFirst())
        it.getInt(it.getColumnIndexOrThrow(column))
    }

    /**
     * Collects all TextView texts under a view depth-first in child order; for a status card, the
     * first two entries are its title and its state.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Runs up to 200 rounds of idling the main looper, polling, and sleeping 10 ms, which is about
     * two seconds before it fails, and returns the first non-null value.
     */
    private fun <T> await(what: () -> T?): T {
        repeat(200) {
            ShadowLooper.idleMainLooper()
            what()?.let { return it }
            Thread.sleep(10)
        }
        error("timed out")
    }

    /**
     * setup() runs create, start, resume and visible, so the returned activity has its views
     * attached and its initial state loaded.
     */
    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun mainScreenChangesReachQueryRow() {
        val main = main()
        main.findViewById<View>(R.id.diy_icon_grid).performClick()
        assertEquals(1, row("diy_icon_grid"))
        main.findViewById<View>(R.id.label_mode).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // This picks list position 2, but the row expects the stored value 1, so the dialog
        // position and the stored value are not the same number.
        dialog.listView.performItemClick(null, 2, 2)
        assertEquals(1, row("label"))
        assertEquals(1, main.findViewById<HomeAppearancePreview>(R.id.appearance_preview).labelMode)
        // The live wallpaper pages are on by default; their switch turns them off.
        main.findViewById<View>(R.id.pages).performClick()
        assertEquals(0, row("pages"))
    }

    @Test
    fun recreateKeepsTheSelectedPage() {
        // The controller is kept so that get() after the recreate returns the new activity
        // instance, not the old one.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().findViewById<NavigationBarView>(R.id.navigation).selectedItemId = R.id.nav_settings
        // The dynamic colours switch recreates the screen.
        controller.get().findViewById<View>(R.id.dynamic_ui).performClick()
        // The recreate is posted; idling the looper runs it.
        ShadowLooper.idleMainLooper()
        val main = controller.get()
        assertEquals(R.id.nav_settings, main.findViewById<NavigationBarView>(R.id.navigation).selectedItemId)
        // Each page view follows the selected navigation item, so after the recreate only the
        // fourth page, the settings page, is visible.
        assertEquals(listOf(View.GONE, View.GONE, View.GONE, View.VISIBLE),
            listOf(R.id.page_0, R.id.page_1, R.id.page_2, R.id.page_3).map { main.findViewById<View>(it).visibility })
    }

    @Test
    fun reportStatusShowsOnItsCardUntilAChangeOutdatesIt() {
        val main = main()
        val launcher = ConfigProvider.HOSTS[0]
        // Each report carries the current elapsedRealtime, so its timestamp can be compared with
        // switch changes made on the same clock; the call returns the provider's "saved" flag.
        fun report() = host(launcher, "report_status", Bundle().apply {
            putString("host", launcher)
            putString("state", "ACTIVE")
            putLong("elapsed", SystemClock.elapsedRealtime())
        })!!.getBoolean("saved")
        assertTrue(report())
        ShadowLooper.idleMainLooper()
        // Child 0 of the status cards is the home card, whose first two texts are its scope title
        // and its state.
        val card = main.findViewById<ViewGroup>(R.id.status_cards).getChildAt(0)
        assertEquals(listOf(main.getString(R.string.scope_home), main.getString(R.string.status_active)), texts(card).take(2))
        // A switch changed after that report: the report no longer confirms the state, a new one does.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        main.findViewById<View>(R.id.folder_return).performClick()
        assertEquals(main.getString(R.string.status_unconfirmed), texts(card)[1])
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        assertTrue(report())
        ShadowLooper.idleMainLooper()
        assertEquals(main.getString(R.string.status_active), texts(card)[1])
    }

    @Test
    fun gridSaveRequestAndResultGoThroughConfigProvider() {
        // Sets a known boot count before the flow starts.
        Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, 1)
        modes.edit().putBoolean("diy_icon_grid", true).commit()
        val main = main()
        main.findViewById<View>(R.id.save_grid_positions).performClick()
        val launcher = ConfigProvider.HOSTS[0]
        // The first request is a preview that carries a token, and the grid_result call below
        // echoes that token back.
        val preview = host(launcher, "take_grid_request")!!
        assertEquals("preview", preview.getString("action"))
        // A 64-character hex string, the length of a SHA-256 hex digest.
        val hash = "0123456789abcdef".repeat(4)
        host(launcher, "grid_result", Bundle().apply {
            putString("token", preview.getString("token"))
            putString("state", "preview")
            putString("hash", hash)
            putInt("count", 3)
            putInt("pages", 2)
        })
        ShadowLooper.idleMainLooper()
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        // The confirm message is formatted from the result's count of 3 and pages of 2.
        assertEquals(main.getString(R.string.grid_save_confirm, 3, 2), confirm.findViewById<TextView>(android.R.id.message)!!.text.toString())
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        // After confirmation, the next request is a save whose "expected" value is the previewed
        // hash, which ties the save to what was shown.
        val save = host(launcher, "take_grid_request")!!
        assertEquals(listOf("save", hash), listOf(save.getString("action"), save.getString("expected")))
    }

    @Test
    fun quickPanelPresetsReachTheRow() {
        // Both switches are on before the screen is built, so the legacy preset button is usable.
        modes.edit().putBoolean("qs_enabled", true).putBoolean("qs_legacy_design", true).commit()
        val screen = Robolectric.buildActivity(QuickPanelActivity::class.java).setup().get()
        screen.findViewById<View>(R.id.qs_legacy_preset).performClick()
        // Reads one row column per key in QuickPanelPolicy.KEYS, in that order, and expects the
        // four values the legacy preset writes.
        assertEquals(listOf(110, 110, 105, 105), QuickPanelPolicy.KEYS.map(::row))
    }

    @Test
    fun journalSharesThroughFileProviderAndClears() {
        // The entry is 12 bytes in UTF-8, which is the size checked through the FileProvider
        // below.
        HomeLayoutJournal.append(app, "{\"event\":1}\n")
        val controller = Robolectric.buildActivity(HomeLayoutActivity::class.java).setup()
        val screen = controller.get()
        val root = screen.window.decorView
        fun button(text: Int) = ArrayList<View>().also { root.findViewsWithText(it, screen.getString(text), View.FIND_VIEWS_WITH_TEXT) }.first()
        button(R.string.layout_share).performClick()
        // Sharing may prepare the file off the main thread, so the chooser intent is polled for
        // instead of read at once.
        val chooser = await { shadowOf(screen).nextStartedActivity }
        // The chooser wraps the SEND intent in EXTRA_INTENT; the shared file's URI is that
        // intent's EXTRA_STREAM.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)!!
        assertEquals("${app.packageName}.diagnostics", uri.authority)
        // The FileProvider from the manifest resolves the shared file: its size is the journal's.
        assertEquals(12L, app.contentResolver.query(uri, null, null, null, null)!!.use {
            it.moveToFirst()
            it.getLong(it.getColumnIndexOrThrow(OpenableColumns.SIZE))
        })
        button(R.string.layout_clear).performClick()
        ShadowLooper.idleMainLooper()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The confirmed clear starts, then the screen is left before its size refresh comes back.
        shadowOf(Looper.getMainLooper()).runOneTask()
        controller.pause().stop().destroy()
        // Waits until the background clear has emptied the journal.
        await { HomeLayoutJournal.bytes(app).takeIf { it == 0L } }
        // Gives the late refresh time to post, then runs it on the main looper after the destroy;
        // the test fails if that throws.
        Thread.sleep(100)
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun focusCardAndRetentionGoThroughTheLauncherBackend() {
        // calls records every transaction code with its extras, in order; armed mirrors the mode
        // of the last ARM call.
        val calls = mutableListOf<Pair<Int, Bundle>>()
        var armed = 0
        val backend = object : Binder() {
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
                // Fails the transaction if the app wrote a different interface token.
                data.enforceInterface(RecentsFocusWire.DESCRIPTOR)
                val extras = data.readBundle(javaClass.classLoader)!!
                calls += code to extras
                if (code == RecentsFocusWire.ARM) armed = extras.getInt("mode")
                reply!!.writeNoException()
                // The reply's state comes from armed: "disarmed" while it is 0, "ready" once an
                // ARM sets a nonzero mode.
                reply.writeBundle(Bundle().apply {
                    putInt("protocol", RecentsFocusCompatibility.PROTOCOL_VERSION)
                    putString("state", if (armed == 0) "disarmed" else "ready")
                    putBoolean("keep_home_activity", false)
                    putBoolean("keep_recents_activity", false)
                })
                return true
            }
        }
        // Registering as the first host hands the backend binder to the app, which the focus card
        // then talks to.
        host(ConfigProvider.HOSTS[0], "focus_register", Bundle().apply { putBinder("backend", backend) })
        // The live tile is on and focus mode 2 is stored before the screen is built, so the card
        // starts from those settings.
        modes.edit().putBoolean("recents_live_tile", true).putInt("recents_focus_mode", 2).commit()
        val main = main()
        // Child 8 of the status cards is the focus card.
        val card = main.findViewById<ViewGroup>(R.id.status_cards).getChildAt(8)
        assertEquals(main.getString(R.string.focus_disarmed), texts(card)[1])
        main.findViewById<View>(R.id.focus_activate).performClick()
        // Activation sends ARM with the stored mode 2, which flips the backend's state to "ready".
        assertEquals(2, armed)
        assertEquals(main.getString(R.string.status_ready), texts(card)[1])
        main.findViewById<View>(R.id.home_retention).performClick()
        // Takes the newest KEEP_LAUNCHER_SCREENS call, since earlier calls may have sent other
        // values.
        val keep = calls.last { it.first == RecentsFocusWire.KEEP_LAUNCHER_SCREENS }.second
        // With home retention switched on, the call keeps the home activity but not the recents
        // activity, with a snapshot_keep of 5.
        assertEquals(listOf(true, false, 5), listOf(keep.getBoolean("keep_home_activity"),
            keep.getBoolean("keep_recents_activity"), keep.getInt("snapshot_keep")))
    }

    @Test
    fun reloadShowsTheFrameworkResult() {
        // A SystemUI hooked target in the STALE state, so there is something to reload.
        val systemUi = HookedTarget("com.android.systemui", 10_050, 368L, HookedTarget.State.STALE)
        // Binds a service whose hot-reload callback reports SUCCEEDED for any request.
        XposedServiceHelper.onBind(XposedService("stand-in", 1L, listOf(systemUi)) { _, _ ->
            HotReloadResult(HotReloadResult.Status.SUCCEEDED, null)
        })
        val main = main()
        main.findViewById<View>(R.id.reload_targets).performClick()
        // The toast appears after the reload result comes back, so it is polled for.
        assertEquals(main.getString(R.string.hot_accepted), await { ShadowToast.getTextOfLatestToast() })
    }
}
