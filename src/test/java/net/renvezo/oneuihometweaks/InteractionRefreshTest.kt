package net.renvezo.oneuihometweaks

import android.app.Activity
import android.app.KeyguardManager
import android.content.Intent
import android.os.Build
import android.os.Looper
import android.view.MotionEvent
import com.sec.android.app.launcher.activities.LauncherActivity
import io.github.libxposed.api.XposedModule
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class InteractionRefreshTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Waits until the refresh worker has run what was queued for it and stays idle. */
    private fun awaitWorker() {
        val deadline = System.currentTimeMillis() + 20_000
        var idle = 0
        while (idle < 5) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(20)
            val worker = Thread.getAllStackTraces().keys.firstOrNull { it.name == "OneUiInteractionRefresh" }
            idle = if (worker == null || worker.state == Thread.State.TIMED_WAITING) idle + 1 else 0
        }
    }

    @Test
    fun unlockWhileTouchesHoldTheRequestAsksForTheRate() {
        XposedModule.clearHooks()
        ModernHook.attach(object : XposedModule() {})
        app.getSharedPreferences(ConfigProvider.PREFS, 0).edit().putBoolean(InteractionRefresh.KEY, true).commit()
        val keyguard = shadowOf(app.getSystemService(KeyguardManager::class.java))
        keyguard.setKeyguardLocked(true)
        // The reviewed Android 17 build on the supported model, as the launcher starts it.
        val display = Build.DISPLAY
        ShadowBuild.setModel("SM-S948Q")
        ReflectionHelpers.setStaticField(Build::class.java, "DISPLAY", Android17Hooks.BUILD)
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 37)
        try {
            InteractionRefresh.install(app, app.classLoader, true)
        } finally {
            ReflectionHelpers.setStaticField(Build::class.java, "DISPLAY", display)
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
        awaitWorker()
        val home = Robolectric.buildActivity(LauncherActivity::class.java).setup().windowFocusChanged(true).get()
        val focus = Activity::class.java.getDeclaredMethod("onWindowFocusChanged", Boolean::class.javaPrimitiveType)
        XposedModule.invoke(focus, home, true)
        // A touch while the keyguard is locked: the request stands, no rate is asked for yet.
        val touch = Activity::class.java.getDeclaredMethod("dispatchTouchEvent", MotionEvent::class.java)
        XposedModule.invoke(touch, home, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        awaitWorker()
        assertTrue(ShadowLog.getLogsForTag("OneUIHomeTweaks").none { "INTERACTION_REFRESH_FAILED" in it.msg })

        // Unlocked while that request is pending: the rate is asked for now. No display service
        // here serves the token, so the failed attempt is what shows.
        keyguard.setKeyguardLocked(false)
        app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
        shadowOf(Looper.getMainLooper()).idle()
        awaitWorker()
        assertTrue(ShadowLog.getLogsForTag("OneUIHomeTweaks").any { "INTERACTION_REFRESH_FAILED" in it.msg })
    }
}
