/*
 * Connects to a focus backend over Binder and hands out leases for focus requests on a task.
 * `connect` looks up the "activity_task" service and sends it DISCOVER. The reply either makes
 * that service the transport or names a separate backend binder. `connect` then registers the
 * backend through the config provider to get an anchor binder. `begin` needs a stored connection
 * and sends BEGIN with a fresh owner binder. `end` sends END with the same owner. Every call
 * rewrites the shared `state` string.
 */
package net.renvezo.oneuihometweaks

import android.content.Context
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import net.renvezo.oneuihometweaks.compat.DexSymbols
import net.renvezo.oneuihometweaks.compat.compatibleMethod

class RecentsFocusClient {
    @Volatile private var connection: Connection? = null
    /**
     * Remembers the last logged connect failure, so a repeated failure is logged once.
     */
    private var lastFailure: String? = null
    /**
     * The last state the backend reported, or "backend-missing"/"error" set locally on failure.
     */
    @Volatile private var state = "backend-missing"

    fun diagnostic(): String = state

    fun connect(context: Context) {
        runCatching {
            val current = connection
            var backend = current?.backend
            var viaTaskManager = current?.viaTaskManager == true
            // A previous backend that is still alive is reused, so a reconnect only re-registers
            // and refreshes status.
            if (backend == null || !backend.isBinderAlive) {
                val manager = DexSymbols.findClass("android.os.ServiceManager")
                    .compatibleMethod("getService", String::class.java)
                    .invoke(null, "activity_task") as IBinder
                backend = manager
                val discovery = RecentsFocusWire.call(manager, RecentsFocusWire.DISCOVER)
                viaTaskManager = discovery.getBoolean(RecentsFocusWire.TASK_MANAGER)
                // With task-manager transport the activity task service itself becomes the
                // backend; otherwise the reply must carry a "backend" binder, and `checkNotNull`
                // throws into `onFailure` when it is absent.
                if (!viaTaskManager)
                    backend = checkNotNull(discovery.getBinder("backend"))
            }
            val extras = Bundle().apply {
                putBinder("backend", backend)
                putBoolean(RecentsFocusWire.TASK_MANAGER, viaTaskManager)
            }
            // The provider's "focus_register" call returns the anchor; a missing reply or anchor
            // fails the whole connect.
            val anchor = context.contentResolver.call(
                ConfigProvider.URI, "focus_register", null, extras
            )?.getBinder("anchor") ?: error("No provider anchor")
            connection = Connection(backend, anchor, viaTaskManager)
            state = RecentsFocusWire.call(backend, RecentsFocusWire.STATUS, viaTaskManager = viaTaskManager)
                .getString("state", "error")
            lastFailure = null
        }.onFailure {
            // Any failure drops the connection, so `begin` returns null until a later `connect`
            // succeeds.
            connection = null
            state = "backend-missing"
            val message = "${it.javaClass.simpleName}: ${it.message}"
            if (message != lastFailure) {
                lastFailure = message
                HookEntry.log("RECENTS_FOCUS_CONNECT_UNAVAILABLE $message")
            }
        }
    }

    fun begin(task: Int, mode: Int): Lease? {
        val connection = connection ?: return null
        // Mode 0 means no focus request, so the backend is not called at all.
        if (RecentsFocusPolicy.mode(mode) == 0) return null
        val backend = connection.backend
        val anchor = connection.anchor
        // A new binder per request identifies this lease; `end` sends the same owner back.
        val owner = Binder()
        return runCatching {
            val response = RecentsFocusWire.call(backend, RecentsFocusWire.BEGIN, Bundle().apply {
                putBinder("owner", owner); putBinder("anchor", anchor)
                putInt("task", task); putInt("mode", mode)
            }, connection.viaTaskManager)
            state = response.getString("state", "error")
            // `state` is updated even when the request is rejected, but a lease is returned only
            // when "accepted" is true.
            Lease(backend, owner, connection.viaTaskManager).takeIf { response.getBoolean("accepted") }
        }.getOrElse { state = "error"; null }
    }

    fun end(lease: Lease?) {
        // A null lease from a skipped or rejected `begin` is ignored.
        if (lease == null) return
        runCatching {
            val response = RecentsFocusWire.call(
                lease.backend,
                RecentsFocusWire.END,
                Bundle().apply { putBinder("owner", lease.owner) },
                lease.viaTaskManager
            )
            state = response.getString("state", "error")
        }.onFailure { state = "error" }
    }

    private data class Connection(
        val backend: IBinder,
        val anchor: IBinder,
        val viaTaskManager: Boolean,
    )

    /**
     * The lease keeps its own backend and transport, so `end` reaches the same backend even after
     * `connect` has replaced the connection.
     */
    data class Lease(val backend: IBinder, val owner: IBinder, val viaTaskManager: Boolean)
}
