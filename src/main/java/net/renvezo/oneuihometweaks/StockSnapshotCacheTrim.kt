/*
 * Limits how many running-task snapshots the window manager's SnapshotCache keeps, on SDK 37 only.
 * install looks up the cache's static cap, lock, running map, entry timestamp and remove method by
 * reflection. It then wraps TaskSnapshotCache.putSnapshot so that after each store the cap field
 * is set to keep, and the oldest entries by timestamp are removed under the cache's own lock until
 * the map fits. The stock cap is read once at install and written back when the hook generation is
 * retired or when setup fails.
 */
package net.renvezo.oneuihometweaks

import android.os.Build
import android.util.ArrayMap
import io.github.libxposed.api.XposedInterface
import java.lang.reflect.Field
import net.renvezo.oneuihometweaks.compat.DexSymbols
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredField
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredMethod

/** Caps the system's running-task snapshot cache to the N most recent entries. */
object StockSnapshotCacheTrim {

    const val KEY = "snapshot_keep"
    const val MIN = 2
    const val MAX = 20
    const val AOSP = 5

    /** Effective cap, also written into `sMaxSnapshotCache` so stock trimming obeys it. */
    @Volatile
    var keep: Int = AOSP
        set(value) {
            // Clamps into 2..20, so 1 becomes 2 and 50 becomes 20.
            field = value.coerceIn(MIN, MAX)
        }

    fun install(loader: ClassLoader) {
        // The field and method names looked up below are only used at this SDK level; on any other
        // level the cache is left alone.
        if (Build.VERSION.SDK_INT != 37) return

        val handles = mutableListOf<ModernHook.Handle>()
        var maxField: Field? = null
        var stock = 0
        try {
            val snapshotCache = DexSymbols.findClass("com.android.server.wm.SnapshotCache", false, loader)
            val taskSnapshotCache = DexSymbols.findClass("com.android.server.wm.TaskSnapshotCache", false, loader)
            // The timestamp lives on the inner CacheEntry; mRunningCache only holds entries.
            val cacheEntry = DexSymbols.findClass("com.android.server.wm.SnapshotCache\$CacheEntry", false, loader)

            maxField = snapshotCache.compatibleDeclaredField("sMaxSnapshotCache").apply { isAccessible = true }
            val lockField = snapshotCache.compatibleDeclaredField("mLock").apply { isAccessible = true }
            val cacheField = snapshotCache.compatibleDeclaredField("mRunningCache").apply { isAccessible = true }
            val timestampField = cacheEntry.compatibleDeclaredField("timestamp").apply { isAccessible = true }
            val removeMethod = snapshotCache.compatibleDeclaredMethod("removeRunningEntry", Int::class.javaObjectType).apply { isAccessible = true }
            // single throws if there is no non-bridge putSnapshot, or more than one, and the outer
            // catch then aborts setup.
            val putSnapshotMethod = taskSnapshotCache.declaredMethods.single { it.name == "putSnapshot" && !it.isBridge && !it.isSynthetic }.apply { isAccessible = true }

            // Read before any hook writes the field, so it holds the stock cap that is restored
            // later.
            stock = maxField.getInt(null)
            val max: Field = maxField

            handles += ModernHook.aroundMethod(putSnapshotMethod) { chain: XposedInterface.Chain ->
                val result = chain.proceed()
                try {
                    val cache = chain.thisObject!!
                    // Read once, so the field write and the loop bound use the same value even if
                    // keep changes at the same time.
                    val keep = keep
                    max.setInt(null, keep) // covers stock trims that read the field

                    val lock = lockField.get(cache)!!
                    // Takes the lock SnapshotCache itself uses, so other threads can't change the
                    // map during the scan and removal.
                    synchronized(lock) {
                        @Suppress("UNCHECKED_CAST")
                        val map = cacheField.get(cache) as ArrayMap<Int, Any>
                        // Each pass scans every entry and removes one. With keep 5 and 7 entries,
                        // two passes remove the two smallest timestamps. On a tie the earliest
                        // index wins, because the comparison is strict.
                        while (map.size > keep) {
                            var oldestTask: Int? = null
                            var oldestTime = Long.MAX_VALUE
                            for (i in 0 until map.size) {
                                val time = timestampField.getLong(map.valueAt(i))
                                if (time < oldestTime) {
                                    oldestTime = time
                                    oldestTask = map.keyAt(i)
                                }
                            }
                            // Stops the loop if the scan found no entry.
                            val task = oldestTask ?: break
                            removeMethod.invoke(cache, task)
                        }
                    }
                } catch (e: Exception) {
                    // Errors are logged and swallowed, so the result of the original store is
                    // still returned.
                    HookEntry.log("STOCK_SNAPSHOT_TRIM_FAILED ${e::class.java.simpleName}")
                }
                result
            }

            // Restore the stock cap when this hook generation is retired.
            ModernHook.onGenerationRetired { max.setInt(null, stock) }
            HookEntry.log("STOCK_SNAPSHOT_TRIM_READY stock=$stock keep=$keep")
        } catch (e: Exception) {
            // Removes any hooks already installed, in reverse order.
            handles.asReversed().forEach { it.unhook() }
            // Writes the cap back only if a positive stock value was read, and ignores failures
            // here.
            runCatching { if (stock > 0) maxField?.setInt(null, stock) }
            HookEntry.log("STOCK_SNAPSHOT_TRIM_UNAVAILABLE ${e::class.java.simpleName}: ${e.message}")
        }
    }

}
