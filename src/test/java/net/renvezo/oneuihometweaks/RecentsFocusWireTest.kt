/*
 * Verifies that RecentsFocusServer, installed as a hook on ActivityTaskManagerService.onTransact,
 * accepts recents focus requests only from this app's uid and with the expected interface token.
 * Requests go through a Binder whose onTransact forwards to the hooked method via
 * XposedModule.invoke. Each outcome is read from the last rejection line in the OneUIHomeTweaks
 * log. install sets up a launcher package, the process uid, SDK level 36 and the matching build
 * fingerprint, and asserts that the server's install returns true under them.
 */
package net.renvezo.oneuihometweaks

import android.content.pm.PackageInfo
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.Parcel
import com.android.server.wm.ActivityTaskManagerService
import io.github.libxposed.api.XposedModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowPackageManager
import org.robolectric.shadows.ShadowBinder
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowProcess
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class RecentsFocusWireTest {
    private val context = RuntimeEnvironment.getApplication()
    private val atm = ActivityTaskManagerService(context)
    /**
     * onTransact is protected, so it is looked up by reflection and called through
     * XposedModule.invoke, which runs the hooks installed on it.
     */
    private val onTransact = ActivityTaskManagerService::class.java.getDeclaredMethod(
        "onTransact", Int::class.java, Parcel::class.java, Parcel::class.java, Int::class.java,
    )

    // The task manager as the launcher and the module app reach it: every call runs the hooks.
    private val endpoint = object : Binder() {
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int) =
            XposedModule.invoke(onTransact, atm, code, data, reply, flags) as Boolean
    }

    private fun install() {
        XposedModule.clearHooks()
        ModernHook.attach(object : XposedModule() {})
        Shadow.extract<ShadowPackageManager>(context.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.sec.android.app.launcher"
            // The launcher package gets uid 10_123, which differs from both this app's uid and the
            // refused uid used below.
            applicationInfo = android.content.pm.ApplicationInfo().apply { packageName = this@apply.packageName; uid = 10_123 }
        })
        ShadowProcess.setUid(1000)
        // SDK_INT is raised only around the install call and set back to 35 in finally, so a
        // failing install does not leave the raised level for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 36)
        ShadowBuild.setFingerprint(Android16Hooks.FINGERPRINT)
        try {
            assertTrue(RecentsFocusServer.install(RecentsFocusWireTest::class.java.classLoader!!))
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
    }

    /**
     * Returns the newest rejection message; last throws when none was logged, which fails the
     * test.
     */
    private fun rejection(): String = ShadowLog.getLogsForTag("OneUIHomeTweaks")
        .last { "RECENTS_FOCUS_REQUEST_REJECTED" in it.msg }.msg

    private companion object {
        const val REFUSED = "RECENTS_FOCUS_REQUEST_REJECTED SecurityException"
    }

    @Test
    fun serverTakesTheWireTokenFromTheModuleUid() {
        install()
        ShadowBinder.setCallingUid(context.applicationInfo.uid)
        // Past the token and uid checks the request reaches the server, which this stand-in task
        // manager cannot build.
        assertThrows(SecurityException::class.java) { RecentsFocusWire.call(endpoint, RecentsFocusWire.DISCOVER) }
        // An accepted request still throws, but its log line is not the refusal, so the token and
        // uid checks passed.
        assertNotEquals(REFUSED, rejection())

        // An unknown uid is refused with exactly the REFUSED line.
        ShadowBinder.setCallingUid(10_999)
        assertThrows(SecurityException::class.java) { RecentsFocusWire.call(endpoint, RecentsFocusWire.DISCOVER) }
        assertEquals(REFUSED, rejection())

        ShadowBinder.setCallingUid(context.applicationInfo.uid)
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        // The parcel is built by hand rather than through RecentsFocusWire so that it can carry a
        // different token; the server answers by writing an exception into the reply.
        data.writeInterfaceToken("other.recents.focus.v1")
        data.writeBundle(android.os.Bundle())
        endpoint.transact(RecentsFocusWire.DISCOVER, data, reply, 0)
        assertThrows(SecurityException::class.java) { reply.readException() }
        assertEquals(REFUSED, rejection())
    }
}
