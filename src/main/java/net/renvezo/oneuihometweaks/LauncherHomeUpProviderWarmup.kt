/*
 * Briefly connects to the Home Up content provider on a background thread whenever Recents is
 * created on the default display. install checks the platform, the launcher version and the
 * provider, then hooks RecentsActivity.onCreate to call request. request hands connect to a single
 * worker thread, and connect either queues a delayed release or releases at once. The active flag
 * spans the whole cycle, so at most one client is held at a time and further requests are dropped
 * until release clears it.
 */
package net.renvezo.oneuihometweaks

import android.app.Activity
import android.app.Application
import android.content.ContentProviderClient
import android.os.Build
import android.os.Bundle
import android.os.Trace
import android.view.Display
import net.renvezo.oneuihometweaks.compat.DexSymbols
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredMethod
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Opens a connection to the Home Up provider when Recents is created on the default display and
 * holds it briefly before releasing it.
 */
internal class LauncherHomeUpProviderWarmup(private val app: Application) {
    private val active = AtomicBoolean()
    private val worker = ScheduledThreadPoolExecutor(1) { task ->
        Thread(task, "HomeUpProviderWarmup")
    }.apply {
        // The single core thread exits after ten idle seconds, so no thread lingers between
        // warmups.
        setKeepAliveTime(10L, TimeUnit.SECONDS)
        allowCoreThreadTimeOut(true)
    }

    private fun request() {
        // A second request arriving while a client is held or being acquired returns here without
        // doing anything.
        if (!active.compareAndSet(false, true)) return
        try {
            worker.execute { connect() }
        } catch (_: RejectedExecutionException) {
            active.set(false)
        }
    }

    private fun connect() {
        val traced = Trace.isEnabled()
        if (traced) Trace.beginSection("OneUI Home Up provider warmup")
        var client: ContentProviderClient? = null
        var held = false
        try {
            // A null client returns early, and the finally block then clears the flag because
            // nothing is held.
            client = app.contentResolver.acquireUnstableContentProviderClient(AUTHORITY) ?: return
            val acquired = client
            worker.schedule({ release(acquired) }, HOLD_MILLIS, TimeUnit.MILLISECONDS)
            held = true
        } catch (_: RejectedExecutionException) {
        } catch (e: RuntimeException) {
            // Other runtime failures are logged by class name only, and finally still closes any
            // acquired client or clears the flag.
            HookEntry.log("LAUNCHER_HOME_UP_PROVIDER_WARMUP_FAILED ${e::class.java.simpleName}")
        } finally {
            if (traced) Trace.endSection()
            // A scheduled release owns the client once the hold has been queued.
            if (!held) {
                if (client != null) release(client) else active.set(false)
            }
        }
    }

    private fun release(client: ContentProviderClient) {
        try {
            client.close()
        } finally {
            // This sits in finally so the flag clears even if close throws.
            active.set(false)
        }
    }

    companion object {
        private const val AUTHORITY = "com.samsung.android.app.homestar.provider"
        private const val HOME_UP = "com.samsung.android.app.homestar"
        private const val HOLD_MILLIS = 1_500L

        fun install(app: Application, loader: ClassLoader) {
            // Does nothing unless SDK_INT is 37 and HookCompatibility accepts both the build
            // display string and, below, the launcher's version code.
            if (Build.VERSION.SDK_INT != 37 || !HookCompatibility.matchesClockBuild(37, Build.DISPLAY)) return
            try {
                val version = app.packageManager.getPackageInfo(app.packageName, 0).longVersionCode
                if (!HookCompatibility.matchesLauncherVersion(37, version)) return
                val provider = app.packageManager.resolveContentProvider(AUTHORITY, 0)
                // Only a provider that resolves to the expected package and is enabled gets
                // warmed.
                if (provider == null || provider.packageName != HOME_UP || !provider.enabled) return

                val recents = DexSymbols.findClass("com.android.quickstep.RecentsActivity", false, loader)
                    .compatibleDeclaredMethod("onCreate", Bundle::class.java)
                val warmup = LauncherHomeUpProviderWarmup(app)
                // When the hook generation is retired the worker shuts down, and later execute and
                // schedule calls are then rejected and handled in request and connect.
                ModernHook.onGenerationRetired(warmup.worker::shutdown)
                ModernHook.aroundMethod(recents) { continuation ->
                    if ((continuation.thisObject as? Activity)?.display?.displayId == Display.DEFAULT_DISPLAY) warmup.request()
                    continuation.proceed()
                }
                HookEntry.log("LAUNCHER_HOME_UP_PROVIDER_WARMUP_READY")
            } catch (e: Exception) {
                HookEntry.log("LAUNCHER_HOME_UP_PROVIDER_WARMUP_UNAVAILABLE ${e::class.java.simpleName}")
            }
        }
    }
}
