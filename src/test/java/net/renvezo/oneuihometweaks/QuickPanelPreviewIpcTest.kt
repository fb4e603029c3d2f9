package net.renvezo.oneuihometweaks

import android.content.ContentProvider
import android.content.AttributionSource
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.os.Process
import android.view.View
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBinder
import org.robolectric.shadows.ShadowPackageManager

@RunWith(RobolectricTestRunner::class)
class QuickPanelPreviewIpcTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Draws one marker view while the native bars are captured. */
    private class Bars : QuickPanelHooks.Adapter, QuickPanelNativePreview.Renderer {
        val roots = mutableListOf<FrameLayout>()
        override fun refresh() {}
        override fun close() {}
        override fun ready() = true
        override fun populate(root: FrameLayout?) { root!!.addView(View(root.context)); roots += root }
        override fun clear(root: FrameLayout?) = root!!.removeAllViews()
    }

    @Test
    fun appShowsSystemUisPreviewThroughTheProvider() {
        val provider = Robolectric.setupContentProvider(ConfigProvider::class.java, ConfigProvider.URI.authority)
        Shadow.extract<ShadowPackageManager>(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.android.systemui"
            applicationInfo = ApplicationInfo().apply { packageName = "com.android.systemui"; uid = SYSTEMUI_UID }
        })
        val bars = Bars()
        val backend = QuickPanelNativePreview(app, javaClass.classLoader!!, bars)
        // The registration reaches the provider as SystemUI's package and uid.
        ShadowBinder.setCallingUid(SYSTEMUI_UID)
        val caller = ContentProvider::class.java.getDeclaredMethod("setCallingAttributionSource", AttributionSource::class.java)
            .apply { isAccessible = true }
        val previous = caller.invoke(provider, AttributionSource.Builder(SYSTEMUI_UID).setPackageName("com.android.systemui").build())
        backend.refresh()
        caller.invoke(provider, previous)

        ShadowBinder.setCallingUid(Process.myUid())
        val view = QuickPanelPreview(app, null)
        view.start()
        view.layout(0, 0, 300, 120)
        val root = bars.roots.single()
        assertEquals(1, root.childCount)
        assertEquals(View.GONE, view.getChildAt(1).visibility)

        view.stop()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, root.childCount)
    }

    private companion object {
        const val SYSTEMUI_UID = 10_042
    }
}
