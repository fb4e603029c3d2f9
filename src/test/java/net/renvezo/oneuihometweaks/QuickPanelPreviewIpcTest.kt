/*
 * Shows the quick panel screen's preview message going from loading to unavailable once a backend
 * registers through ConfigProvider as SystemUI. The test installs a SystemUI package with a chosen
 * uid and opens QuickPanelActivity. It then registers a QuickPanelNativePreview while both the
 * Binder calling uid and the provider's calling attribution source claim that package and uid, and
 * restores both afterwards.
 */
package net.renvezo.oneuihometweaks

import android.content.ContentProvider
import android.content.AttributionSource
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Process
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBinder
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPackageManager

@RunWith(RobolectricTestRunner::class)
class QuickPanelPreviewIpcTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun systemUiWithoutARendererAnswersNoPreview() {
        // The provider must exist under its real authority before the activity starts, so the
        // screen's requests reach it.
        val provider = Robolectric.setupContentProvider(ConfigProvider::class.java, ConfigProvider.URI.authority)
        Shadow.extract<ShadowPackageManager>(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.android.systemui"
            applicationInfo = ApplicationInfo().apply { packageName = "com.android.systemui"; uid = SYSTEMUI_UID }
        })
        val screen = Robolectric.buildActivity(QuickPanelActivity::class.java).setup().get()
        // Child 1 of the preview view is the message TextView; the main looper is drained so the
        // screen's first state is shown before it is read.
        val message = screen.findViewById<QuickPanelPreview>(R.id.qs_preview).getChildAt(1) as TextView
        ShadowLooper.idleMainLooper()
        assertEquals(app.getString(R.string.qs_preview_loading), message.text.toString())

        // This SDK has no preview renderer; SystemUI's config thread registers the backend all the
        // same, as SystemUI's package and uid.
        val backend = QuickPanelNativePreview(app, javaClass.classLoader!!)
        ShadowBinder.setCallingUid(SYSTEMUI_UID)
        // setCallingAttributionSource is not public, so it is reached by reflection; the source it
        // returns is put back once registration is done.
        val caller = ContentProvider::class.java.getDeclaredMethod("setCallingAttributionSource", AttributionSource::class.java)
            .apply { isAccessible = true }
        val previous = caller.invoke(provider, AttributionSource.Builder(SYSTEMUI_UID).setPackageName("com.android.systemui").build())
        // register runs while both identities claim SystemUI; afterwards the calling uid is set
        // back to this process so later calls are not attributed to SystemUI.
        backend.register()
        caller.invoke(provider, previous)
        ShadowBinder.setCallingUid(Process.myUid())

        // The registration's update reaches the screen through the main looper, which must be
        // drained before the text is read.
        ShadowLooper.idleMainLooper()
        assertEquals(app.getString(R.string.qs_preview_unavailable), message.text.toString())
    }

    private companion object {
        const val SYSTEMUI_UID = 10_042
    }
}
