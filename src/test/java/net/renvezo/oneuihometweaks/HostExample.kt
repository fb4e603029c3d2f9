package net.renvezo.oneuihometweaks

import android.app.Application
import android.content.ContentProvider
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Build
import android.os.Looper
import android.os.Process
import io.github.libxposed.api.XposedInterface
import io.github.libxposed.api.XposedModule
import io.github.libxposed.api.XposedModuleInterface
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBinder
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowContentProvider
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowProcess
import org.robolectric.util.ReflectionHelpers

/**
 * The host example, a start command and not a test (`mvn -B -q test -Pexample`; the default test
 * run leaves it out). It plays the Xposed framework's part through the libxposed stand-in: on a
 * Galaxy S948Q with the reviewed Android 17 build, it loads HookEntry into system_server, SystemUI,
 * the wallpaper preview host and the launcher, calls the callbacks in the framework's order, runs
 * the hooked Application.attach through the stand-in's chain, hot-reloads each host, and prints
 * the module's log lines and the status each host reported to ConfigProvider. The phone's own
 * launcher and SystemUI classes are not here, so the module's own lookups fail and its own error
 * paths report it.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    private lateinit var module: Application
    private lateinit var provider: ContentProvider
    private var printed = 0

    private class Loaded(
        override val processName: String,
        override val isSystemServer: Boolean,
        override val savedInstanceState: Any? = null,
        override val oldHookHandles: List<XposedInterface.HookHandle> = emptyList(),
    ) : XposedModuleInterface.HotReloadedParam

    /** The host's base context: the module's Robolectric context under the host's own name. */
    private class HostContext(base: Context, private val info: ApplicationInfo) : ContextWrapper(base) {
        override fun getPackageName(): String = info.packageName
        override fun getApplicationInfo(): ApplicationInfo = info
    }

    @Test
    fun run() {
        module = RuntimeEnvironment.getApplication()
        provider = module.contentResolver.acquireContentProviderClient(ConfigProvider.URI)!!.use { it.localContentProvider!! }
        device()
        process("system_server", Process.SYSTEM_UID, null)
        // Each host at the version DexKitConfig.KNOWN_VERSIONS lists for Android 17: the reviewed path.
        process("com.android.systemui", 10_041, installed("com.android.systemui", 10_041, 37L))
        process(AuxiliaryHostRuntime.PREVIEW, 10_097, installed(AuxiliaryHostRuntime.PREVIEW, 10_097, 301_038_000L))
        process(HookEntry.LAUNCHER, 10_102, installed(HookEntry.LAUNCHER, 10_102, Android17Hooks.LAUNCHER_VERSION))
        println("== Host status in ConfigProvider (what the main screen's cards show)")
        val reports = module.getSharedPreferences("host_status", Context.MODE_PRIVATE)
        reports.all.keys.filter { it.endsWith(".state") }.sorted().forEach { key ->
            val host = key.removeSuffix(".state")
            println("  $host: ${reports.getString(key, "")} - ${reports.getString("$host.detail", "")}")
        }
    }

    /** The Build values the module reads, as the reviewed Android 17 build reports them. */
    private fun device() {
        ShadowBuild.setManufacturer("samsung")
        ShadowBuild.setModel("SM-S948Q")
        ShadowBuild.setDevice("m3q")
        ShadowBuild.setFingerprint(Android17Hooks.FINGERPRINT)
        ReflectionHelpers.setStaticField(Build::class.java, "DISPLAY", Android17Hooks.BUILD)
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 37)
    }

    private fun installed(name: String, uid: Int, version: Long): ApplicationInfo {
        val info = ApplicationInfo().apply {
            packageName = name
            processName = name
            this.uid = uid
            flags = ApplicationInfo.FLAG_SYSTEM
            sourceDir = "/system/priv-app/$name/$name.apk"
        }
        shadowOf(module.packageManager).installPackage(PackageInfo().apply {
            packageName = name
            longVersionCode = version
            applicationInfo = info
        })
        return info
    }

    /** One host process: a fresh hook table, the framework's callbacks in order, then a hot reload. */
    private fun process(name: String, uid: Int, host: ApplicationInfo?) {
        println("== $name")
        XposedModule.clearHooks()
        ShadowProcess.setUid(uid)
        // The provider sees each report as the host's binder call.
        ShadowBinder.setCallingUid(uid)
        Shadow.extract<ShadowContentProvider>(provider).setCallingPackage(name)
        val systemServer = host == null
        val loader = javaClass.classLoader!!
        val entry = HookEntry()
        step("onModuleLoaded") { entry.onModuleLoaded(Loaded(name, systemServer)) }
        if (entry.isDetached) return
        if (host == null) {
            step("onSystemServerStarting") {
                entry.onSystemServerStarting(object : XposedModuleInterface.SystemServerStartingParam {
                    override val classLoader = loader
                })
            }
        } else {
            step("onPackageReady") {
                entry.onPackageReady(object : XposedModuleInterface.PackageReadyParam {
                    override val packageName = name
                    override val applicationInfo: ApplicationInfo = host
                    override val isFirstPackage = true
                    override val classLoader = loader
                })
            }
            val attach = Application::class.java.getDeclaredMethod("attach", Context::class.java)
            step("Application.attach") { XposedModule.invoke(attach, Application(), HostContext(module, host)) }
        }
        // The framework hands the new generation the old one's hooks: all this process holds.
        val old = XposedModule.hookHandles()
        var saved: Any? = null
        var accepted = false
        step("onHotReloading") {
            accepted = entry.onHotReloading(object : XposedModuleInterface.HotReloadingParam {
                override fun setSavedInstanceState(state: Any?) { saved = state }
            })
            println("  reload accepted=$accepted")
        }
        if (accepted) step("onHotReloaded") { HookEntry().onHotReloaded(Loaded(name, systemServer, saved, old)) }
    }

    /** Runs one callback, lets the posted work run, then prints the module's new log lines. */
    private fun step(title: String, callback: () -> Unit) {
        println("-- $title")
        runCatching(callback).onFailure { println("  threw $it") }
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(25)
        }
        val logs = ShadowLog.getLogs()
        var last: String? = null
        logs.drop(printed).filter { it.tag == "OneUIHomeTweaks" || it.tag == "XposedStandIn" }.forEach { item ->
            // HookEntry.log writes each line to logcat and to the framework's log, which the
            // stand-in keeps in logcat too: each is printed once.
            if (item.msg != last) println("  ${item.msg}${item.throwable?.let { " ($it)" } ?: ""}")
            last = item.msg
        }
        printed = logs.size
    }
}
