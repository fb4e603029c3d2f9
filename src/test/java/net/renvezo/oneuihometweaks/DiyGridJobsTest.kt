/*
 * Drives the DIY grid features end to end inside one Robolectric process that acts as both the
 * module app and the launcher host. Setup turns on the diy_icon_grid preference and installs the
 * launcher package under uid 10123, so that asLauncher can present calls to ConfigProvider as
 * coming from that uid and package. One test carries a DiyGridBridge error string through
 * HostStatus into the main screen's status card. The other takes the grid save request left by the
 * main screen's button and hands it to GridSaveCoordinator with a failed bridge, expecting the
 * unavailable dialog.
 */
package net.renvezo.oneuihometweaks

import android.content.AttributionSource
import android.content.ContentProvider
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** The DIY grid jobs as the launcher joins them, with this test as the launcher process. */
@RunWith(RobolectricTestRunner::class)
class DiyGridJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The first entry of ConfigProvider.HOSTS serves as the launcher package everywhere in this
     * class: the installed package, the package context and the calling identity all use it.
     */
    private val launcher = ConfigProvider.HOSTS[0]
    private lateinit var host: Context

    @Before
    fun launcher() {
        Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, 1)
        // commit is used rather than apply, so the flag is already written before the activity or
        // the provider reads it in the same test.
        app.getSharedPreferences(ConfigProvider.PREFS, 0).edit().putBoolean("diy_icon_grid", true).commit()
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = launcher
            // The uid 10_123 has to match the uid that asLauncher gives to ShadowBinder and to the
            // AttributionSource, because those two values are how the caller identifies itself to
            // the provider.
            applicationInfo = ApplicationInfo().apply { packageName = launcher; uid = 10_123 }
        })
        // This is a package context for the launcher, so calls made through it name the launcher
        // package rather than the module's own.
        host = app.createPackageContext(launcher, 0)
    }

    /**
     * Runs block as the launcher's binder caller: its uid, and its package as the provider's
     * calling identity for this thread (what the binder side sets on a real call).
     */
    private fun <T> asLauncher(block: () -> T): T {
        // Reaches the in-process ConfigProvider object so that its per-thread calling identity can
        // be set directly.
        val provider = app.contentResolver.acquireContentProviderClient(ConfigProvider.URI)!!.localContentProvider!!
        @Suppress("UNCHECKED_CAST")
        val caller = ContentProvider::class.java.getDeclaredField("mCallingAttributionSource")
            .apply { isAccessible = true }.get(provider) as ThreadLocal<AttributionSource?>
        ShadowBinder.setCallingUid(10_123)
        caller.set(AttributionSource.Builder(10_123).setPackageName(launcher).build())
        try {
            return block()
        } finally {
            // Both identities are cleared in finally, so a block that throws does not leave later
            // calls in the test attributed to the launcher.
            caller.remove()
            ShadowBinder.reset()
        }
    }

    /**
     * Collects the text of every TextView under view, depth first and in child order, so card[1]
     * below is the second text shown on the card.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** On this host the launcher classes are missing, so enabling the grid ends in its error. */
    private fun failedBridge(): DiyGridBridge {
        val bridge = DiyGridBridge()
        bridge.observe(FrameLayout(app))
        bridge.setEnabled(true)
        // Polls up to 200 times at 10 ms each, about two seconds in all, draining the main looper
        // every round. Any diagnostic other than "waiting" ends the wait and returns the bridge.
        repeat(200) {
            ShadowLooper.idleMainLooper()
            if (bridge.diagnostic() != "waiting") return bridge
            Thread.sleep(10)
        }
        error("install did not finish")
    }

    @Test
    fun gridErrorReachesTheStatusCard() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val diagnostic = failedBridge().diagnostic()
        // The assertion message is the diagnostic itself, so a failure shows what the bridge
        // actually reported.
        assertTrue(diagnostic, diagnostic.startsWith("error: "))
        // The report is sent as the launcher with no feature name, and the bridge's diagnostic is
        // embedded in the detail text that the card is expected to show.
        asLauncher { HostStatus.reportFeature(host, null, "ACTIVE", "Launcher bridge; diyGrid=$diagnostic; folders=off") }
        ShadowLooper.idleMainLooper()
        // Child 6 of status_cards is taken to be the launcher's card, so reordering the cards
        // breaks this index.
        val card = texts(main.findViewById<ViewGroup>(R.id.status_cards).getChildAt(6))
        assertEquals(main.getString(R.string.status_error), card[1])
        assertTrue(card.toString(), card.any { it.startsWith("diyGrid=$diagnostic") })
    }

    @Test
    fun gridSaveRoundTripEndsUnavailable() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.save_grid_positions).performClick()
        // take_grid_request is called under the launcher identity, and the returned Bundle is
        // passed to the coordinator unchanged.
        val request = asLauncher { host.contentResolver.call(ConfigProvider.URI, "take_grid_request", null, null) }
        asLauncher { GridSaveCoordinator(failedBridge()).accept(host, request) }
        ShadowLooper.idleMainLooper()
        // getLatestDialog returns the dialog shown most recently, which here is the coordinator's
        // answer after the looper has drained.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(main.getString(R.string.grid_save_unavailable), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }
}
