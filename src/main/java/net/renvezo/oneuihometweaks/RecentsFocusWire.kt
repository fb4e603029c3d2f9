/*
 * Sends one operation as a Binder transaction carrying an interface token and a bundle, and checks
 * the reply bundle's version. With direct transport the operation number is the transaction code.
 * Through the task manager every transaction uses the DISCOVER code, and the real operation rides
 * in the OPERATION key with the TASK_MANAGER flag set. Both parcels are recycled on every path.
 */
package net.renvezo.oneuihometweaks

import android.os.Bundle
import android.os.IBinder
import android.os.Parcel
import kotlin.jvm.JvmStatic

object RecentsFocusWire {
    /**
     * Serves both as the discovery request and as the carrier code for tunnelled operations.
     */
    const val DISCOVER = 0x00F0_4F55
    const val DESCRIPTOR = "net.renvezo.oneuihometweaks.recents.focus.v1"
    const val STATUS = 1
    const val ARM = 2
    const val BEGIN = 3
    const val END = 4
    const val STOP = 5
    const val KEEP_LAUNCHER_SCREENS = 6
    const val TASK_MANAGER = "activity_task_transport"
    const val OPERATION = "operation"

    @JvmStatic
    fun call(
        endpoint: IBinder,
        operation: Int,
        extras: Bundle? = null,
        viaTaskManager: Boolean = false,
    ): Bundle {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        return try {
            data.writeInterfaceToken(DESCRIPTOR)
            // Through the task manager every operation travels as DISCOVER, with the real code in the bundle.
            val payload = if (operation == DISCOVER || viaTaskManager) {
                // The bundle is copied so the caller's extras are not modified.
                Bundle(extras ?: Bundle.EMPTY).apply {
                    putBoolean(TASK_MANAGER, true)
                    if (operation != DISCOVER)
                        putInt(OPERATION, operation)
                }
            }
            else extras ?: Bundle.EMPTY
            data.writeBundle(payload)
            val code = if (viaTaskManager) DISCOVER else operation
            // A false result from `transact` becomes an error.
            if (!endpoint.transact(code, data, reply, 0)) error("Focus backend not loaded")
            // Rethrows an exception that the remote side wrote into the reply.
            reply.readException()
            reply.readBundle(RecentsFocusWire::class.java.classLoader)
                ?.also {
                    // A missing "protocol" reads as 0 and a missing "build" as -1, which fails the
                    // check; a null bundle fails too.
                    check(RecentsFocusCompatibility.accepts(
                        it.getInt("protocol", 0), it.getInt("build", -1)
                    )) { "Focus backend version mismatch" }
                }
                ?: error("Focus backend version mismatch")
        } finally {
            data.recycle()
            reply.recycle()
        }
    }
}
