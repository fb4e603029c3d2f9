/*
 * Sends HostStatus reports from simulated host contexts through ConfigProvider, then reads what
 * lands in the host_status preferences. host() installs the package and makes both the binder uid
 * and the provider's calling package that host, so the provider sees one consistent caller. An
 * accepted feature report is stored under host.feature with .state, .detail and .version keys.
 * Refused reports and reports with a null context leave the file empty.
 */
package net.renvezo.oneuihometweaks

import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBinder
import org.robolectric.shadows.ShadowContentProvider

/** HostStatus as a host process sends it, through ConfigProvider as the manifest declares it. */
@RunWith(RobolectricTestRunner::class)
class HostStatusTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val reports = app.getSharedPreferences("host_status", Context.MODE_PRIVATE)

    /** A host's context; its binder calls reach the provider as that installed host's. */
    private fun host(name: String): Context {
        // The uid is 10000 plus the length of the name, for example 10020 for
        // com.android.systemui.
        val uid = 10_000 + name.length
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = name
            applicationInfo = ApplicationInfo().apply { packageName = name; this.uid = uid }
        })
        // The binder uid is set process-wide, so the most recent host() call decides whom every
        // later report comes from.
        ShadowBinder.setCallingUid(uid)
        val provider = app.contentResolver.acquireContentProviderClient(ConfigProvider.URI)!!.use { it.localContentProvider!! }
        Shadow.extract<ShadowContentProvider>(provider).setCallingPackage(name)
        // Only getPackageName is overridden; everything else, the content resolver included, is
        // the app's own.
        return object : ContextWrapper(app) {
            override fun getPackageName(): String = name
        }
    }

    @Test
    fun featureStatusIsStoredUnderItsHost() {
        HostStatus.reportFeature(host("com.android.systemui"), "quick_panel", "LIMITED", "Legacy layout only")
        val key = "com.android.systemui.quick_panel"
        assertEquals(
            listOf("LIMITED", "Legacy layout only", 368),
            listOf(reports.getString("$key.state", null), reports.getString("$key.detail", null), reports.getInt("$key.version", 0)),
        )
    }

    @Test
    fun refusedReportsAreSwallowedAndStoreNothing() {
        // Only SystemUI may report a feature; a context naming another host than the caller is refused.
        HostStatus.reportFeature(host(ConfigProvider.HOSTS[0]), "quick_panel", "ACTIVE", "")
        val launcher = host(ConfigProvider.HOSTS[0])
        HostStatus.report(object : ContextWrapper(launcher) {
            override fun getPackageName(): String = "com.android.systemui"
        }, "ACTIVE", "")
        HostStatus.report(null, "ACTIVE", "")
        // All three refused calls return without throwing, and not even a partial key is written.
        assertEquals(emptyMap<String, Any?>(), reports.all)
    }
}
