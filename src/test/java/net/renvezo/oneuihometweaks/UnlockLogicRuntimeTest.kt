/*
 * Checks that UnlockLogicRuntime keeps its running code when the module package is replaced by one
 * signed with a different key. install registers the module package with a version and a single
 * signing certificate. The test starts the runtime at version 368, installs 369 under another
 * signer and broadcasts the replacement. It then waits for the rejection log line before checking
 * the version the runtime reports.
 */
package net.renvezo.oneuihometweaks

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSigningInfo
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class UnlockLogicRuntimeTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The module package as installed, at [version] and signed by [signer]. */
    private fun install(version: Long, signer: String) {
        // The SigningInfo is created by reflection and gets its signatures through its shadow.
        val signing = ReflectionHelpers.callConstructor(SigningInfo::class.java)
        Shadow.extract<ShadowSigningInfo>(signing).setSignatures(arrayOf(Signature(signer)))
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = BuildConfig.APPLICATION_ID
            longVersionCode = version
            signingInfo = signing
            applicationInfo = app.applicationInfo
        })
    }

    @Test
    fun updateSignedByAnotherKeyIsNeverLoaded() {
        install(368, "0a0b")
        UnlockLogicRuntime.start(app)
        install(369, "0c0d")
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:${BuildConfig.APPLICATION_ID}")))
        shadowOf(Looper.getMainLooper()).idle()
        val rejected = "UNLOCK_CODE_RELOAD_REJECTED SecurityException"
        // Polls the log for up to 5,000 ms in 10 ms steps; check fails the test with "no
        // rejection" once the deadline passes.
        val deadline = System.currentTimeMillis() + 5_000
        while (ShadowLog.getLogsForTag("OneUIHomeTweaks").none { it.msg == rejected }) {
            check(System.currentTimeMillis() < deadline) { "no rejection" }
            Thread.sleep(10)
        }
        // The runtime still reports the version it started with, 368.
        assertEquals(368L, UnlockLogicRuntime.capture().version)
    }
}
