/*
 * Keeps preloaded drawable constant states for the ringer-mode sound animation and for a set of
 * static tile bitmaps. It hooks the getDrawable methods of SystemUI quick-settings icons so they
 * build fresh drawables from those states instead of reloading resources. Preparation runs on the
 * worker handler. It is triggered by enabling, ringer broadcasts, configuration changes and
 * lookups whose Resources miss the cache, and its result is published through the volatile
 * prepared field that the hooks read. Listeners are registered only after generation activation,
 * and retirement cancels work, clears state and unregisters them.
 */
package net.renvezo.oneuihometweaks

import android.content.BroadcastReceiver
import android.content.ComponentCallbacks
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.AssetManager
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.AudioManager
import android.os.Handler
import android.util.SparseArray
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean
import net.renvezo.oneuihometweaks.compat.DexSymbols
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredField
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredMethod

class QuickPanelIconCache(
    private val app: Context,
    private val worker: Handler,
    loader: ClassLoader?,
) : ComponentCallbacks {
    /**
     * Each icon pairs a resource id, the entry name that id must resolve to at startup, and the
     * frame count that prepare() checks.
     */
    private enum class SoundIcon(val id: Int, val entry: String, val frames: Int) {
        SOUND(0x7e081016, "quick_panel_icon_sound", 40),
        VIBRATE(0x7e08102d, "quick_panel_icon_sound_vibrate", 28),
        SILENT(0x7e081023, "quick_panel_icon_sound_mute", 32)
    }

    /**
     * Snapshot of one preparation: the sound animation's state plus static tile states, tagged
     * with the AssetManager, configuration copy and density they were loaded under.
     */
    private data class Prepared(
        val icon: SoundIcon,
        val assets: AssetManager,
        val configuration: Configuration,
        val densityDpi: Int,
        val state: Drawable.ConstantState,
        val tiles: SparseArray<Drawable.ConstantState>,
    ) {
        /**
         * Compares the AssetManager by identity but the configuration by value, so equal settings
         * over different assets still miss.
         */
        fun matches(resources: Resources): Boolean =
            assets === resources.assets &&
                densityDpi == resources.displayMetrics.densityDpi &&
                configuration == resources.configuration
    }

    private val audio = checkNotNull(app.getSystemService(AudioManager::class.java))
    /**
     * Each flag lets its hit message be logged once per instance.
     */
    private val loggedHit = AtomicBoolean()
    private val loggedTileHit = AtomicBoolean()
    private var enabled = false
    /**
     * One shared Runnable, so removeCallbacks can cancel a pending run before it is reposted,
     * collapsing bursts of triggers into one preparation.
     */
    private val prepareIcons = Runnable { prepare() }
    /**
     * Registered with the worker handler, so onReceive runs on that thread.
     */
    private val ringerChanges = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            schedulePreparation()
        }
    }

    /**
     * Set only by the retirement listener; after that no preparation is scheduled or run.
     */
    @Volatile
    private var retired = false

    /**
     * Written on the worker and read by the hook callbacks on whichever thread calls getDrawable;
     * null makes the hooks fall through to the original method.
     */
    @Volatile
    private var prepared: Prepared? = null

    /**
     * Last caller Resources that missed the cache; prepare() loads from it so the rebuilt cache
     * fits that caller, and the weak reference keeps it from being held alive.
     */
    @Volatile
    private var tileResources = WeakReference<Resources>(null)

    init {
        val resources = app.resources
        // Construction fails if any id no longer resolves to its expected entry name.
        SoundIcon.entries.forEach { icon ->
            require(resources.getResourceEntryName(icon.id) == icon.entry)
        }
        val animation = DexSymbols.findClass(
            "com.android.systemui.qs.tileimpl.QSTileImpl\$AnimationIcon",
            false,
            loader,
        )
        val draw = animation.compatibleDeclaredMethod("getDrawable", Context::class.java)
        val resourceField = animation.compatibleDeclaredField("mAnimatedResId")
        // Signature checks make construction fail rather than hook a method with an unexpected
        // shape.
        require(draw.returnType == Drawable::class.java && resourceField.type == Int::class.javaPrimitiveType)
        // Only the animation whose mAnimatedResId equals the prepared icon id is replaced;
        // mutate() keeps state changes on the returned drawable from reaching others built from
        // the same constant state.
        val hook = ModernHook.hookMethod(draw, object : ModernHook.Callback() {
            override fun beforeHookedMethod(param: ModernHook.Param) {
                val cache = prepared ?: return
                if (resourceField.getInt(param.thisObject) != cache.icon.id) return
                val resources = matchingResources(cache, param.args[0]) ?: return
                param.setResult(cache.state.newDrawable(resources).mutate())
                if (loggedHit.compareAndSet(false, true)) {
                    HookEntry.log("QUICK_PANEL_SOUND_ICONS_REUSED ${cache.icon.name}")
                }
            }
        })
        // Collects static hooks as they are installed, so a later failure can remove the ones
        // already placed.
        val staticHooks = ArrayList<ModernHook.Handle>()

        // runCatching tolerates listeners that were never registered, for example when activation
        // did not happen or registration failed.
        val retiredListener: () -> Unit = {
            retired = true
            worker.removeCallbacks(prepareIcons)
            prepared = null
            tileResources.clear()
            runCatching { app.unregisterComponentCallbacks(this) }
            runCatching { app.unregisterReceiver(ringerChanges) }
        }
        ModernHook.onGenerationRetired(retiredListener)
        // If registration throws, the animation hook is removed and any partial receiver
        // registration is undone; the static hooks stay.
        ModernHook.afterGenerationActivation {
            try {
                app.registerReceiver(
                    ringerChanges,
                    IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION),
                    null,
                    worker,
                    Context.RECEIVER_NOT_EXPORTED,
                )
                app.registerComponentCallbacks(this)
            } catch (e: RuntimeException) {
                hook.unhook()
                runCatching { app.unregisterReceiver(ringerChanges) }
                HookEntry.log("QUICK_PANEL_ICON_LISTENER_UNAVAILABLE ${e.javaClass.simpleName}")
            }
        }

        // Static tile hooks are optional: a failure here only logs and leaves the animation hook
        // in place.
        try {
            val resource = DexSymbols.findClass(
                "com.android.systemui.qs.tileimpl.QSTileImpl\$ResourceIcon",
                false,
                loader,
            )
            val resId = resource.compatibleDeclaredField("mResId")
            require(resId.type == Int::class.javaPrimitiveType)
            val callback = object : ModernHook.Callback() {
                override fun beforeHookedMethod(param: ModernHook.Param) {
                    val cache = prepared ?: return
                    // Only ids that prepareStaticTiles kept within its byte budget are served; any
                    // other id falls through.
                    val state = cache.tiles[resId.getInt(param.thisObject)] ?: return
                    val resources = matchingResources(cache, param.args[0]) ?: return
                    param.setResult(state.newDrawable(resources))
                    if (loggedTileHit.compareAndSet(false, true)) {
                        HookEntry.log("QUICK_PANEL_STATIC_ICONS_REUSED")
                    }
                }
            }
            // Both methods share one callback, so visible and invisible variants come from the
            // same cached state.
            listOf("getDrawable", "getInvisibleDrawable").forEach { name ->
                val method = resource.compatibleDeclaredMethod(name, Context::class.java)
                require(method.returnType == Drawable::class.java)
                staticHooks.add(ModernHook.hookMethod(method, callback))
            }
        } catch (e: Exception) {
            staticHooks.forEach { it.unhook() }
            HookEntry.log("QUICK_PANEL_STATIC_ICON_HOOK_UNAVAILABLE ${e.javaClass.simpleName}")
        }
    }

    /**
     * Returns the caller's Resources only when they match the cache. On a miss it remembers them
     * and schedules a rebuild, but only once for each distinct Resources object, so repeated
     * misses from one context post no extra work.
     */
    private fun matchingResources(cache: Prepared, context: Any?): Resources? {
        val resources = (context as? Context)?.resources ?: return null
        if (cache.matches(resources)) return resources
        if (tileResources.get() !== resources) {
            tileResources = WeakReference(resources)
            schedulePreparation()
        }
        return null
    }

    /**
     * Does nothing after retirement or when the value is unchanged; disabling drops the cache at
     * once so the hooks fall through immediately.
     */
    fun setEnabled(value: Boolean) {
        if (retired || enabled == value) return
        enabled = value
        worker.removeCallbacks(prepareIcons)
        if (value) {
            worker.post(prepareIcons)
        } else {
            tileResources.clear()
            prepared = null
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        schedulePreparation()
    }

    /**
     * Clearing through post puts it after any prepare() already running on the worker, so that run
     * cannot republish over it.
     */
    override fun onLowMemory() {
        worker.removeCallbacks(prepareIcons)
        worker.post { prepared = null }
    }

    private fun schedulePreparation() {
        if (retired) return
        worker.removeCallbacks(prepareIcons)
        worker.post(prepareIcons)
    }

    /**
     * Runs on the worker: picks the icon for the current ringer mode, exits if a matching cache
     * already holds it, and otherwise loads and checks the animation before publishing a new
     * snapshot.
     */
    private fun prepare() {
        if (retired || !enabled) return
        val resources = tileResources.get() ?: app.resources
        try {
            // Unknown ringer modes leave the current cache untouched.
            val icon = when (audio.ringerMode) {
                AudioManager.RINGER_MODE_SILENT -> SoundIcon.SILENT
                AudioManager.RINGER_MODE_VIBRATE -> SoundIcon.VIBRATE
                AudioManager.RINGER_MODE_NORMAL -> SoundIcon.SOUND
                else -> return
            }
            val existing = prepared?.takeIf { it.matches(resources) }
            if (existing?.icon == icon) return

            val configuration = Configuration(resources.configuration)
            val assets = resources.assets
            val density = resources.displayMetrics.densityDpi
            // Cleared before loading, so the hooks stop serving the old icon while a new one is
            // built or if loading throws.
            prepared = null
            val animation = resources.getDrawable(icon.id, null) as? AnimationDrawable ?: return
            val state = animation.constantState ?: return
            // A wrong frame count, a non-one-shot animation or a wrong frame duration throws
            // IllegalStateException, and a non-bitmap frame throws ClassCastException; both are
            // caught and logged, leaving the cache empty.
            check(animation.numberOfFrames == icon.frames && animation.isOneShot)
            // Sums the allocation sizes of all frames; for example, 40 frames of 256 KB each total
            // 10 MB, under the 16 MB limit.
            var bytes = 0L
            repeat(icon.frames) { index ->
                check(animation.getDuration(index) == FRAME_DURATION_MS)
                val bitmap = (animation.getFrame(index) as BitmapDrawable).bitmap
                bytes += bitmap.allocationByteCount.toLong()
            }
            // Static tiles are reused from a matching cache, so a ringer change reloads only the
            // animation.
            val tiles = existing?.tiles ?: prepareStaticTiles(resources)
            val next = Prepared(
                icon = icon,
                assets = assets,
                configuration = configuration,
                densityDpi = density,
                state = state,
                tiles = tiles,
            )
            // If the Resources changed while loading, nothing is published or logged.
            if (bytes <= MAX_BITMAP_BYTES && next.matches(resources)) {
                prepared = next
                HookEntry.log("QUICK_PANEL_SOUND_ICONS_PREPARED ${icon.name} bytes=$bytes")
            } else if (bytes > MAX_BITMAP_BYTES) {
                HookEntry.log("QUICK_PANEL_SOUND_ICONS_SKIPPED bytes=$bytes")
            }
        } catch (e: RuntimeException) {
            HookEntry.log("QUICK_PANEL_SOUND_ICONS_UNAVAILABLE ${e.javaClass.simpleName}")
        }
    }

    /**
     * Keeps each listed tile whose id still resolves to its entry name and loads as a
     * BitmapDrawable. Tiles that would push the total past 2 MB are skipped, but smaller later
     * ones can still fit. Missing resources are skipped instead of failing.
     */
    private fun prepareStaticTiles(resources: Resources):
        SparseArray<Drawable.ConstantState> {
        val tiles = SparseArray<Drawable.ConstantState>(STATIC_TILE_NAMES.size)
        var bytes = 0L
        STATIC_TILE_NAMES.forEach { (id, name) ->
            val bitmap = try {
                if (resources.getResourceEntryName(id) == name) {
                    resources.getDrawable(id, null) as? BitmapDrawable
                } else {
                    null
                }
            } catch (e: Resources.NotFoundException) {
                null
            } ?: return@forEach
            val state = bitmap.constantState ?: return@forEach
            val size = bitmap.bitmap.allocationByteCount.toLong()
            // For example, with 1.5 MB used, 512 KB remains, so a 600 KB tile is skipped and a 400
            // KB one is kept.
            if (size <= MAX_STATIC_BYTES - bytes) {
                bytes += size
                tiles.put(id, state)
            }
        }
        // An empty array is still returned and cached, so the static hooks simply find no entries.
        if (tiles.size() > 0) {
            HookEntry.log("QUICK_PANEL_STATIC_ICONS_PREPARED count=${tiles.size()} bytes=$bytes")
        }
        return tiles
    }

    private companion object {
        /**
         * Every animation frame must last exactly this many milliseconds.
         */
        const val FRAME_DURATION_MS = 16
        const val MAX_BITMAP_BYTES = 16L * 1024L * 1024L
        const val MAX_STATIC_BYTES = 2L * 1024L * 1024L

        /**
         * Resource ids paired with the entry names they must resolve to; ids whose names differ
         * are left out of the cache.
         */
        val STATIC_TILE_NAMES = mapOf(
            0x7e08053a to "airplane_off_00000",
            0x7e0805e1 to "camera_on_00035",
            0x7e080697 to "donotdisturb_on_00030",
            0x7e080d08 to "location_on_00040",
            0x7e080db1 to "microphone_on_00035",
            0x7e080dc6 to "mobilehotspot_off_00000",
            0x7e080f74 to "privacydisplay_on_00034",
            0x7e0816e2 to "wifi_off_00000",
        )
    }
}
