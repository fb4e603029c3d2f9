/*
 * On the SDK 37 build that the version check accepts, this keeps BatteryService.setPassThrough
 * from running while the main thread holds BatteryService.mLock inside the pass-through settings
 * callback. A hook on the synthetic callback method marks the thread with a ThreadLocal
 * PendingWrite. When the setPassThrough hook sees that marker with the lock held, it records the
 * requested value and skips the call. After the callback returns or throws, the marker is cleared
 * and the recorded value is written through setPassThrough with the lock released.
 */
package net.renvezo.oneuihometweaks

import android.os.Build
import android.os.Looper
import android.os.Trace
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import net.renvezo.oneuihometweaks.compat.DexSymbols
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredField
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredMethod

/**
 * Defers the pass-through write requested by the settings observer until the callback
 * has left the BatteryService `mLock` monitor, then performs it through the real
 * `setPassThrough` while keeping exception propagation.
 */
object StockBatteryLockHooks {
    private class PendingWrite(val lock: Any, var requested: Boolean? = null)

    fun install(loader: ClassLoader) {
        if (Build.VERSION.SDK_INT != 37 ||
            !HookCompatibility.matchesClockBuild(37, Build.DISPLAY)
        ) return

        val hooks = mutableListOf<ModernHook.Handle>()
        try {
            val service = DexSymbols.findClass(
                "com.android.server.BatteryService", false, loader
            )
            val observer = DexSymbols.findClass(
                "com.android.server.BatteryService\$16", false, loader
            )
            val intentRunnable = DexSymbols.findClass(
                "com.android.server.BatteryService\$27", false, loader
            )
            val synthetic = compatibleDeclaredMethod(
                intentRunnable,
                "run\$com\$android\$server\$BatteryService\$PassThroughSettingsObserver\$1"
            )
            val setPassThrough = compatibleDeclaredMethod(
                service, "setPassThrough", Boolean::class.java
            )
            setPassThrough.isAccessible = true
            val outer = compatibleDeclaredField(observer, "this\$0").also {
                it.isAccessible = true
            }
            val intent = compatibleDeclaredField(intentRunnable, "val\$intent").also {
                it.isAccessible = true
            }
            val monitor = compatibleDeclaredField(service, "mLock").also {
                it.isAccessible = true
            }

            // Install stops if either method cannot be deoptimized: check throws, and the catch
            // block below unhooks everything and logs the error.
            check(ModernHook.deoptimize(synthetic)) { "Observer may inline the driver write" }
            check(ModernHook.deoptimize(compatibleDeclaredMethod(intentRunnable, "run"))) {
                "Observer dispatch may inline the settings callback"
            }

            val pending = ThreadLocal<PendingWrite>()
            // Only the first call made under the monitor is captured; later calls, calls made
            // outside the lock, and calls on unmarked threads run at once.
            hooks += ModernHook.aroundMethod(setPassThrough) { chain ->
                val write = pending.get()
                if (write == null || write.requested != null || !Thread.holdsLock(write.lock)) {
                    chain.proceed()
                } else {
                    write.requested = chain.args[0] as Boolean
                    null
                }
            }
            hooks += ModernHook.aroundMethod(synthetic) { chain ->
                if (Looper.myLooper() != Looper.getMainLooper() || pending.get() != null) {
                    return@aroundMethod chain.proceed()
                }
                // The runnable's captured value must be the settings observer; the owning
                // BatteryService and its mLock are reached through it.
                val callback = intent[chain.thisObject]
                if (!observer.isInstance(callback)) {
                    return@aroundMethod chain.proceed()
                }
                val lock = monitor[outer[callback]] ?: return@aroundMethod chain.proceed()
                // If the lock is already held on entry, deferring the write would not move it
                // outside the monitor, so the call proceeds normally.
                if (Thread.holdsLock(lock)) return@aroundMethod chain.proceed()

                val write = PendingWrite(lock)
                pending.set(write)
                // first stays true on a normal return. The catch path clears it so the finally
                // block does not write a second time. The marker is removed before each write, so
                // the setPassThrough hook lets that write through.
                var first = true
                val result = try {
                    chain.proceed()
                } catch (error: Throwable) {
                    first = false
                    // On failure, the deferred write still runs before the original error is
                    // rethrown; if the write itself throws, that exception propagates instead.
                    pending.remove()
                    write.requested?.let { writeOutsideLock(setPassThrough, it) }
                    throw error
                } finally {
                    if (first) {
                        pending.remove()
                        write.requested?.let { writeOutsideLock(setPassThrough, it) }
                    }
                }
                result
            }
            HookEntry.log("STOCK_BATTERY_LOCK_READY")
        } catch (error: Exception) {
            hooks.asReversed().forEach { it.unhook() }
            HookEntry.log("STOCK_BATTERY_LOCK_UNAVAILABLE ${error.javaClass.simpleName}: ${error.message}")
        }
    }

    /**
     * Invokes setPassThrough with a null receiver and unwraps InvocationTargetException, so
     * callers see the method's own exception.
     */
    private fun writeOutsideLock(setPassThrough: Method, requested: Boolean) {
        val traced = Trace.isEnabled()
        if (traced) Trace.beginSection("OneUI battery pass-through write outside lock")
        try {
            setPassThrough.invoke(null, requested)
        } catch (error: InvocationTargetException) {
            throw error.targetException
        } finally {
            if (traced) Trace.endSection()
        }
    }
}
