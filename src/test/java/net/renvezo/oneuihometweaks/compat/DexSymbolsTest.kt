/*
 * Tests DexSymbols, which resolves SystemUI class names through dex discovery, and
 * DexRuntimeCache, which stores discovery results per APK path and rule through DexKitProvider.
 * Before each test the provider is created and a dex-less base.apk is written to the cache
 * directory, so discovery finds no classes. The tests cover alias lookups on an unreviewed host
 * and discovery run for the callers that need it. They also cover the cache's claim, failure and
 * invalidation rules, and GenerationStore's encoding and digest.
 */
package net.renvezo.oneuihometweaks.compat

import android.app.Application
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.util.Log
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class DexSymbolsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val apk = File(app.cacheDir, "base.apk")

    @Before
    fun provider() {
        // A module attached by another test would point the native load at its APK.
        DexKitNative.moduleInfo = null
        // Created under the same authority that the content URIs below use.
        Robolectric.buildContentProvider(DexKitProvider::class.java).create("net.renvezo.oneuihometweaks.dexkit")
        // The APK's bytes identify it; writing different content later is how an update without a
        // status call is simulated.
        writeApk("one")
    }

    /** An APK without dex: the DexKit stand-in opens it and finds no classes. */
    private fun writeApk(content: String) {
        ZipOutputStream(apk.outputStream()).use {
            it.putNextEntry(ZipEntry("AndroidManifest.xml"))
            it.write(content.toByteArray())
        }
    }

    private fun packageChanged() {
        val intent = Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.android.systemui"))
        // Calls the receiver directly with a SystemUI replace intent, without sending a broadcast.
        DexKitPackageReceiver().onReceive(app, intent)
    }

    /**
     * Polls done for up to 20 s, draining the main looper each round so that callbacks posted
     * there can run.
     */
    private fun await(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun unreviewedHostRefusesProfileNamesAndAMissingProfileIsNotCachedAsTheApksResult() {
        val host = object : ContextWrapper(app) {
            override fun getPackageName() = "com.android.systemui"
            // The copied info keeps the app's values but points sourceDir at base.apk, so
            // discovery reads the test APK.
            override fun getApplicationInfo() = ApplicationInfo(app.applicationInfo).apply { sourceDir = apk.path }
        }
        val alias = "com.android.systemui.volume.VolumePanelImpl"
        // The app's start configured DexSymbols in an earlier test's sandbox: observe afresh.
        DexSymbols.detachObserver()
        DexSymbols.configure(host)
        assertThrows(ClassNotFoundException::class.java) { DexSymbols.findClass(alias, host.classLoader) }
        assertEquals(String::class.java, DexSymbols.findClass("java.lang.String"))

        // No profile ships for this SDK: discovery fails, the action still runs, nothing is proven.
        var prepared = false
        // prepared becomes true only when the action runs on the main looper, so the wait also
        // checks which thread ran it.
        DexSymbols.whenPrepared(app, true) { prepared = Looper.myLooper() == Looper.getMainLooper() }
        await { prepared }
        assertFalse(DexSymbols.canInstallNow(host))
        assertFalse(DexSymbols.provenTarget(host.classLoader))
        assertThrows(ClassNotFoundException::class.java) { DexSymbols.findClass(alias, false, host.classLoader) }
        // The failure was the module's, not the APK's: nothing was stored, so the next caller computes.
        var computed = false
        // The lambda runs only when nothing is stored, so computed shows that the failed discovery
        // was not cached.
        DexRuntimeCache.query(apk.path, DexSymbols.RULE) { computed = true; emptyMap() }
        assertTrue(computed)
    }

    @Test
    fun aReviewedStartWithoutProofLeavesDiscoveryToTheCallersThatNeedIt() {
        // SDK_INT is raised to 36 for this test and set back to 35 in finally.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 36)
        try {
            val info = ApplicationInfo(app.applicationInfo).apply { packageName = "com.android.systemui"; sourceDir = apk.path }
            shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                packageName = info.packageName
                longVersionCode = 36L
                applicationInfo = info
            })
            // An Application with the app as its base context but SystemUI's package name and the
            // installed info.
            val host = object : Application() {
                init { attachBaseContext(app) }
                override fun getPackageName() = info.packageName
                override fun getApplicationInfo() = info
            }
            DexSymbols.detachObserver()
            DexSymbols.configure(host)
            // The provider's signal for a dropped result makes the next preparation ask again,
            // whatever an earlier test left.
            app.contentResolver.notifyChange(Uri.parse("content://net.renvezo.oneuihometweaks.dexkit/ready"), null)
            shadowOf(Looper.getMainLooper()).idle()
            var started = false
            // The preparation action runs before whenPrepared returns, as the assertion right
            // after it shows.
            DexSymbols.whenPrepared(host, false) { started = true }
            assertTrue(started)
            var discovered = false
            DexSymbols.whenDiscovered(host) { discovered = true }
            await { discovered }
            // Discovery ran (and failed: no profile ships) before the action, instead of being skipped.
            assertTrue(ShadowLog.getLogsForTag("OneUIHomeTweaks").any { it.type == Log.WARN && "DEX_SYMBOLS_UNAVAILABLE" in it.msg })
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
    }

    @Test
    fun providerClaimsStoresAndDropsChangedTargets() {
        DexRuntimeCache.configure(app)
        var runs = 0
        // A name left open stays a key without a value, computed and cached alike.
        val first = DexRuntimeCache.query(apk.path, "volume-v2") { runs++; mapOf("a" to "1", "b" to null) }
        assertEquals(mapOf("a" to "1", "b" to null), first)
        assertEquals(first, DexRuntimeCache.query(apk.path, "volume-v2") { runs++; emptyMap<String, String>() })
        // The second query returned the stored map without running its lambda.
        assertEquals(1, runs)

        // A claim taken over while computing cannot save.
        val stale = assertThrows(IllegalStateException::class.java) {
            // The inner query for the same key takes over the claim and stores c=2, so the outer
            // query can no longer save its own result and throws.
            DexRuntimeCache.query(apk.path, "scroll-v2:x") { DexRuntimeCache.query(apk.path, "scroll-v2:x") { mapOf("c" to "2") } }
        }
        assertEquals("Discovery claim changed", stale.message)
        assertEquals(mapOf("c" to "2"), DexRuntimeCache.query(apk.path, "scroll-v2:x") { error("cached") })

        // Failures are stored too, until the target changes.
        val failed = assertThrows(IllegalStateException::class.java) {
            DexRuntimeCache.query(apk.path, "diy-position-v2") { error("boom") }
        }
        // A stored failure records its exception class and message, and the next query throws it
        // again without computing.
        assertEquals("Discovery unavailable for this version: failed (IllegalStateException: boom)", failed.message)
        assertThrows(IllegalStateException::class.java) { DexRuntimeCache.query(apk.path, "diy-position-v2") { mapOf("d" to "3") } }
        packageChanged()
        // After the change signal, with the APK bytes unchanged, volume-v2 is still served from
        // the store and its lambda does not run.
        assertEquals(first, DexRuntimeCache.query(apk.path, "volume-v2") { runs++; emptyMap<String, String>() })
        // An update no status call reported: what was stored for the old APK counts as absent.
        writeApk("changed")
        assertEquals(mapOf("d" to "3"), DexRuntimeCache.query(apk.path, "diy-position-v2") { mapOf("d" to "3") })
        // With new bytes the stored volume-v2 entry no longer counts, so the lambda runs and runs
        // reaches 2.
        assertEquals(emptyMap<String, String>(), DexRuntimeCache.query(apk.path, "volume-v2") { runs++; emptyMap<String, String>() })
        assertEquals(2, runs)
    }

    @Test
    fun generationStoreRoundTripsAndRejectsDamage() {
        // Unsorted keys and a long non-ASCII value test ordering and length handling.
        val result = GenerationStore.Result("ready", linkedMapOf("b" to "2", "a" to "ü".repeat(1000)))
        val bytes = GenerationStore.encode(result)
        assertEquals(result, GenerationStore.decode(bytes))
        // The encoding does not depend on map order: the sorted copy gives the same bytes.
        assertArrayEquals(bytes, GenerationStore.encode(result.copy(bindings = result.bindings.toSortedMap())))
        // Three damaged inputs: one byte short, one byte altered at index 20, and unrelated bytes;
        // decode must throw on each.
        for (damaged in listOf(bytes.copyOf(bytes.size - 1), bytes.clone().also { it[20] = (it[20] + 1).toByte() }, "junk".toByteArray())) {
            assertThrows(Exception::class.java) { GenerationStore.decode(damaged) }
        }
        // digest must turn "abc" into exactly this 64-character lowercase hex string.
        assertEquals(
            "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
            GenerationStore.digest("abc"),
        )
    }
}
