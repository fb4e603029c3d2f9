package net.renvezo.oneuihometweaks

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import com.google.android.material.navigation.NavigationBarView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * The app's start command, not a test (README: `mvn -B -q test -Dtest=AppScreens`): opens the
 * launcher activity as a user does, with the providers the manifest declares, walks its four pages
 * and the two screens it opens, and saves each as target/screens/NAME.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
class AppScreens {
    private val out = File("target/screens").apply { mkdirs() }

    @Test
    fun open() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val navigation = main.findViewById<NavigationBarView>(R.id.navigation)
        listOf(R.id.nav_status to "main-status", R.id.nav_home to "main-home",
            R.id.nav_appearance to "main-appearance", R.id.nav_settings to "main-settings").forEach { (tab, name) ->
            navigation.selectedItemId = tab
            save(main, name)
        }
        listOf(R.id.quick_panel_settings to "quick-panel", R.id.layout_diagnostics to "home-layout").forEach { (button, name) ->
            main.findViewById<View>(button).performClick()
            val intent = shadowOf(main).nextStartedActivity
            val screen = Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent)
                .setup().get()
            save(screen, name)
        }
    }

    private fun save(activity: Activity, name: String) {
        ShadowLooper.idleMainLooper()
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File(out, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved ${File(out, "$name.png").absolutePath}")
    }
}
