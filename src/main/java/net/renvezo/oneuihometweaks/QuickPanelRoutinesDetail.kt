/*
 * Lets the Routines custom tile in the quick panel reuse the detail adapter it already holds,
 * instead of running the original getDetailAdapter again. The constructor resolves fields and
 * methods on CustomTile and on the QuickTile factory by reflection. It then hooks the factory to
 * tag the Routines tile being composed on the main thread, and hooks getDetailAdapter to return
 * the cached adapter for the tagged tile. A Gate, fed by setEnabled and a version check, switches
 * this on. A package receiver, registered only after generation activation, refreshes the gate,
 * and close() unhooks the hooks, unregisters the receiver and retires the instance for good.
 */
package net.renvezo.oneuihometweaks

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PatternMatcher
import java.lang.ref.WeakReference
import java.util.WeakHashMap
import net.renvezo.oneuihometweaks.compat.DexSymbols
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredField
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredMethod

internal class QuickPanelRoutinesDetail(
    private val app: Context,
    private val worker: Handler,
    loader: ClassLoader?,
) {
    private val customTile = DexSymbols.findClass(
        "com.android.systemui.qs.external.CustomTile",
        false,
        loader,
    )
    private val componentField = customTile.compatibleDeclaredField("mComponent")
    private val adapterField = customTile.compatibleDeclaredField("mDetailAdapter")
    private val detailViewField = customTile.compatibleDeclaredField("mDetailView")
    private val supportField = customTile.compatibleDeclaredField("mIsSupportDetailView")
    private val serviceField = customTile.compatibleDeclaredField("mService")
    /**
     * asBinder is looked up on the declared type of mService, so the binder comes from whatever
     * interface that field declares.
     */
    private val binderMethod = serviceField.type.compatibleDeclaredMethod("asBinder")

    init {
        // A type mismatch throws here, before any hook is installed.
        check(
            componentField.type == ComponentName::class.java &&
                binderMethod.returnType == IBinder::class.java
        )
    }

    private val quickTileField = DexSymbols.findClass(
        "com.android.systemui.samsung.quicksetting.domain.model.items" +
            ".QuickTile",
        false,
        loader,
    ).compatibleDeclaredField("tile")
    /**
     * This is the same class that owns the tile field; it selects the factory overload whose third
     * parameter is a QuickTile.
     */
    private val tileViewParameter = DexSymbols.findClass(
        "com.android.systemui.samsung.quicksetting.domain.model.items" +
            ".QuickTile",
        false,
        loader,
    )
    /**
     * single throws unless exactly one QuickTile method with 8 parameters takes a QuickTile as its
     * third parameter.
     */
    private val tileFactory = DexSymbols.findClass(
        "com.android.systemui.samsung.quicksetting.ui.tiles.QuickTileKt",
        false,
        loader,
    ).declaredMethods.single {
        it.name == "QuickTile" &&
            it.parameterCount == 8 &&
            it.parameterTypes[2] == tileViewParameter
    }
    private val getDetailAdapter =
        customTile.compatibleDeclaredMethod("getDetailAdapter")
    private val tileThread: Looper = Looper.getMainLooper()

    // A new generation invalidates every cached availability from an earlier state.
    @Volatile
    private var gate = Gate(false, 0)
    /**
     * Holds the last value from setEnabled; refreshGate combines it with the installed version.
     */
    private var enabledByConfig = false
    /**
     * Limits the reuse log to the first cache hit of this instance.
     */
    private var reportedHit = false

    @Volatile
    private var retired = false
    /**
     * Holds the installed hooks so they can be removed on close, or when init fails partway.
     */
    private val handles = mutableListOf<ModernHook.Handle>()

    /**
     * The gate is replaced as a whole, so one volatile read gives a matching enabled flag and
     * generation.
     */
    private data class Gate(val enabled: Boolean, val generation: Long)

    /**
     * Weak references keep the cache from holding the adapter or binder alive. An entry counts
     * only while both still match the tile's current objects and the generation is current.
     */
    private data class DetailAvailability(
        val adapter: WeakReference<Any>,
        val binder: WeakReference<IBinder>,
        val generation: Long,
    )

    /**
     * Keyed weakly by tile, so an entry goes away once its tile is collected.
     */
    private val availability =
        WeakHashMap<Any, DetailAvailability>()

    // Routines tile currently being composed on this thread.
    private val composingTile = ThreadLocal<Any?>()
    private val packageChanges = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            refreshGate()
        }
    }

    init {
        try {
        handles.add(
            ModernHook.aroundMethod(tileFactory) { chain ->
                if (gate.enabled && Looper.myLooper() == tileThread) {
                    // args[2] is the QuickTile model, and its tile field holds the tile that is
                    // checked against ROUTINES_TILE.
                    val tile = quickTileField[chain.args[2]]
                    if (customTile.isInstance(tile) &&
                        componentField[tile] == ROUTINES_TILE
                    ) {
                        // The outer tag is saved and restored so that nested compositions unwind
                        // correctly; when there is no outer tag, the entry is removed so no value
                        // is left on the thread.
                        val outer = composingTile.get()
                        composingTile.set(tile)
                        try {
                            chain.proceed()
                        } finally {
                            if (outer == null) {
                                composingTile.remove()
                            } else {
                                composingTile.set(outer)
                            }
                        }
                    } else {
                        chain.proceed()
                    }
                } else {
                    chain.proceed()
                }
            },
        )
        // Reuse the existing adapter while the tile service binder it was checked against stays alive.
        handles.add(
            ModernHook.aroundMethod(getDetailAdapter) { chain ->
                val tile = chain.thisObject ?: return@aroundMethod chain.proceed()
                // The gate is read once so the whole call works against a single generation; it is
                // compared again before a result is cached.
                val current = gate
                // Any call outside the composition of this same tile on this thread goes straight
                // to the original method.
                if (!current.enabled || composingTile.get() !== tile) {
                    return@aroundMethod chain.proceed()
                }
                if (detailViewField[tile] != null) return@aroundMethod chain.proceed()
                val adapter = adapterField[tile]
                val service = serviceField[tile]
                val binder = service?.let(binderMethod::invoke) as? IBinder
                // All three conditions are needed: an existing adapter, the detail support flag,
                // and a live service binder; otherwise any cached entry is dropped.
                if (adapter == null || supportField.getBoolean(tile) != true ||
                    binder?.isBinderAlive != true
                ) {
                    availability.remove(tile)
                    return@aroundMethod chain.proceed()
                }

                val cached = availability[tile]
                // A hit needs the same generation, adapter and binder. For example, after
                // refreshGate moves the generation from 4 to 5, an entry stored under 4 misses
                // once and is then stored again under 5.
                if (cached?.generation == current.generation &&
                    cached.adapter.get() === adapter && cached.binder.get() === binder
                ) {
                    if (!reportedHit) {
                        reportedHit = true
                        HookEntry.log("QUICK_PANEL_ROUTINES_DETAIL_REUSED")
                    }
                    return@aroundMethod adapter
                }

                val tieredAdapter = chain.proceed()
                // A result is cached only if the original returned the adapter already held in the
                // field, the service still yields the same live binder, and the gate has not
                // changed during the call.
                val accepted = tieredAdapter === adapter &&
                    binderMethod.invoke(service) === binder &&
                    binder.isBinderAlive &&
                    gate == current
                if (accepted) {
                    availability[tile] = DetailAvailability(
                        WeakReference(adapter),
                        WeakReference(binder),
                        current.generation,
                    )
                } else {
                    availability.remove(tile)
                }
                tieredAdapter
            },
        )
        // Matches add, remove and replace broadcasts only for the Routines package, through a
        // literal scheme-specific part.
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_PACKAGE_ADDED)
            addAction(Intent.ACTION_PACKAGE_REMOVED)
            addAction(Intent.ACTION_PACKAGE_REPLACED)
            addDataScheme("package")
            addDataSchemeSpecificPart(
                ROUTINES_TILE.packageName,
                PatternMatcher.PATTERN_LITERAL,
            )
        }
        // Registration waits for generation activation and is skipped if close() ran first. The
        // worker handler makes refreshGate run on that thread.
        ModernHook.afterGenerationActivation {
            if (!retired) {
                app.registerReceiver(
                    packageChanges,
                    filter,
                    null,
                    worker,
                    Context.RECEIVER_EXPORTED,
                )
            }
        }
        } catch (throwable: Exception) {
            // Hooks installed before a failure are removed, then the error propagates.
            handles.forEach { it.unhook() }
            throw throwable
        }
    }

    fun setEnabled(value: Boolean) {
        // Repeated values and any call after close are ignored.
        if (retired || enabledByConfig == value) return
        enabledByConfig = value
        refreshGate()
    }

    fun close() {
        if (retired) return
        retired = true
        handles.forEach { it.unhook() }
        // unregisterReceiver throws if the receiver was never registered, for example when close()
        // runs before activation.
        runCatching { app.unregisterReceiver(packageChanges) }
    }

    // Enabled only for the Routines build whose tile detail this hook was written against.
    private fun refreshGate() {
        val current = if (retired || !enabledByConfig) {
            false
        } else {
            // Any failure, including the package not being installed, leaves the gate off.
            runCatching {
                app.packageManager.getPackageInfo(
                    ROUTINES_TILE.packageName,
                    0,
                ).longVersionCode == ROUTINES_VERSION
            }.getOrDefault(false)
        }
        // The generation grows on every refresh, even when enabled is unchanged, so every package
        // change invalidates the cached entries.
        gate = Gate(current, gate.generation + 1)
    }

    private companion object {
        /**
         * This is compared exactly with longVersionCode; any other build leaves the gate off.
         */
        const val ROUTINES_VERSION = 510_209_000L

        val ROUTINES_TILE = ComponentName(
            "com.samsung.android.app.routines",
            "com.samsung.android.app.routines.LifestyleModeTile",
        )
    }
}
