/*
 * Tracks the live Xposed framework service and uses it to ask the framework to hot-reload this
 * module inside SystemUI. A single listener stores the bound service in an atomic reference and
 * clears it when that service dies. reloadSystemUi reads the reference on a serial background
 * worker, checks the state of the SystemUI target, and reports a ReloadRequest outcome through its
 * callback. Connection logging and reload checks share that worker, so they run one at a time in
 * the order they were submitted.
 */
package net.renvezo.oneuihometweaks

import android.content.Context
import android.util.Log
import io.github.libxposed.service.HookedTarget
import io.github.libxposed.service.HotReloadResult
import io.github.libxposed.service.XposedService
import io.github.libxposed.service.XposedServiceHelper
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import net.renvezo.oneuihometweaks.compat.DexSymbols

internal object FrameworkServiceConnection {
    enum class ReloadRequest {
        ALREADY_CURRENT,
        INITIAL_LOAD,
        UNAVAILABLE,
        BUSY,
        ACCEPTED,
        REJECTED
    }

    private const val TAG = "OneUIModsBinder"
    private val registered = AtomicBoolean()
    /**
     * Holds the most recently bound service, or null when nothing is bound or the bound service
     * has died.
     */
    private val current = AtomicReference<XposedService>()

    private val worker: ThreadPoolExecutor by lazy {
        BackgroundExecutors.serial("XposedServiceMetadata", true)
    }

    fun register(context: Context) {
        DexSymbols.configure(context)
        // Only the first call installs the listener, but DexSymbols.configure above runs on every
        // call.
        if (!registered.compareAndSet(false, true)) return
        val packageName = context.packageName
        XposedServiceHelper.registerListener(object : XposedServiceHelper.OnServiceListener {
            override fun onServiceBind(service: XposedService) {
                current.set(service)
                // Reading the service fields can throw, so the logging runs on the worker inside a
                // try instead of in the bind callback.
                worker.execute {
                    try {
                        Log.i(
                            TAG,
                            "CONNECTED $packageName api=${service.apiVersion} " +
                                "framework=${service.frameworkName} version=${service.frameworkVersionCode}"
                        )
                    } catch (e: RuntimeException) {
                        Log.w(TAG, "METADATA_UNAVAILABLE $packageName", e)
                    }
                }
            }

            override fun onServiceDied(service: XposedService) {
                // Clears the reference only if the dying service is still the stored one, so a
                // late death notice for an old binding cannot erase a newer one.
                current.compareAndSet(service, null)
                Log.w(TAG, "DISCONNECTED $packageName")
            }
        })
    }

    fun reloadSystemUi(callback: (ReloadRequest) -> Unit) {
        // The callback runs on the worker thread, except for the hot reload result, which arrives
        // through the service's own callback.
        worker.execute {
            try {
                val service = current.get()
                if (service == null || service.apiVersion < 102) {
                    callback(ReloadRequest.UNAVAILABLE)
                    return@execute
                }
                // SystemUI running for the primary user (user id 0)
                val target = service.runningTargets.singleOrNull { target ->
                    target.processName == "com.android.systemui" &&
                        target.uid / 100000 == 0
                }
                // singleOrNull also gives null when several processes match, so both zero and
                // duplicate targets yield UNAVAILABLE. For example, uid 10057 / 100000 = 0
                // matches, while uid 1010057 gives 10 and is skipped.
                if (target == null) {
                    callback(ReloadRequest.UNAVAILABLE)
                    return@execute
                }
                if (target.loadedVersionCode < 133L) {
                    callback(ReloadRequest.INITIAL_LOAD)
                    return@execute
                }
                // A target that is already reloading gives BUSY, and an up-to-date target needs
                // nothing, so only the remaining states request a reload.
                when (target.state) {
                    HookedTarget.State.RELOADING -> {
                        callback(ReloadRequest.BUSY)
                        return@execute
                    }
                    HookedTarget.State.UP_TO_DATE -> {
                        callback(ReloadRequest.ALREADY_CURRENT)
                        return@execute
                    }
                    else -> Unit
                }
                service.hotReloadModule(target, null) { _, result ->
                    val status = result.status()
                    // Any status other than the three mapped ones becomes REJECTED, and only that
                    // case is logged with the framework's message.
                    val request = when (status) {
                        HotReloadResult.Status.SUCCEEDED -> ReloadRequest.ACCEPTED
                        HotReloadResult.Status.IN_PROGRESS -> ReloadRequest.BUSY
                        HotReloadResult.Status.UNSUPPORTED -> ReloadRequest.UNAVAILABLE
                        else -> ReloadRequest.REJECTED
                    }
                    if (request == ReloadRequest.REJECTED) {
                        Log.w(TAG, "SystemUI hot reload ${status.name}: ${result.message()}")
                    }
                    callback(request)
                }
            } catch (e: RuntimeException) {
                // Any RuntimeException from querying the service or requesting the reload becomes
                // UNAVAILABLE.
                Log.w(TAG, "SystemUI hot reload unavailable", e)
                callback(ReloadRequest.UNAVAILABLE)
            }
        }
    }
}
