/*
 * Installs and coordinates the theming of the SystemUI volume panel. install resolves the volume
 * classes and the blur presets, and hooks the context, blur and color methods with callbacks that
 * read mode and failed. It also starts a worker thread. refresh reads ConfigProvider on that
 * worker, then posts to the main thread to set mode, update VolumeStarHooks and rebuild the
 * tracked panel. disable is the one failure path, and it leaves native mode in force for good. The
 * generation callbacks register the listeners on activation and undo them on retirement.
 */
package net.renvezo.oneuihometweaks

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.Display
import android.view.View
import android.widget.ImageView
import java.lang.ref.WeakReference
import java.lang.reflect.Method
import java.util.function.Supplier
import net.renvezo.oneuihometweaks.compat.DexSymbols
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredMethod
import net.renvezo.oneuihometweaks.compat.compatibleField
import net.renvezo.oneuihometweaks.compat.compatibleName

class VolumeHooks {
    /**
     * The callback queues a refresh on the worker thread. The request is dropped while worker is
     * null.
     */
    private val volumeStar = VolumeStarHooks { worker?.post { refresh() } }

    /**
     * 0 keeps the native look. 1 picks the light blur preset and day mode, and 2 picks the dark
     * preset and night mode. Hook callbacks read it from any thread.
     */
    @Volatile internal var mode = 0
    /**
     * Set only by retirement. Once it is true, refresh and every main-thread task it queued return
     * at once.
     */
    @Volatile private var retired = false
    /**
     * Set by disable and never cleared here. While it is true, every callback does nothing and
     * refresh only reports failureDetail again.
     */
    @Volatile internal var failed = false
    private lateinit var context: Context
    private var main: Handler? = null
    internal var worker: Handler? = null
    private var recreate: Method? = null
    /**
     * The tracked VolumePanelImpl, held weakly. While it is empty, a mode change skips the
     * rebuild.
     */
    internal var panel = WeakReference<Any?>(null)
    private var failureDetail = "Volume hook stopped"
    private var lastBlur = ""
    private var lightPreset = 0
    private var darkPreset = 0

    /**
     * Assigns context and main, which refresh and disable rely on, so it has to run first. A
     * missing class, field or method, or a failed check, throws out of install.
     */
    fun install(app: Context, loader: ClassLoader) {
        context = app
        main = Handler(Looper.getMainLooper())
        val dependency = DexSymbols.findClass("com.android.systemui.volume.VolumeDependency", false, loader)
        val volumePanelImpl = DexSymbols.findClass("com.android.systemui.volume.VolumePanelImpl", false, loader)
        val standardWindow = DexSymbols.findClass("com.android.systemui.volume.view.standard.VolumePanelWindow", false, loader)
        val expandWindow = DexSymbols.findClass("com.android.systemui.volume.view.expand.VolumePanelExpandWindow", false, loader)
        val blur = DexSymbols.findClass("com.android.systemui.volume.util.BlurEffect", false, loader)
        val colors = DexSymbols.findClass("com.android.systemui.volume.util.ColorUtils", false, loader)
        val semBlur = DexSymbols.findClass("android.view.SemBlurInfo")
        lightPreset = semBlur.compatibleField("BLUR_UI_MEDIUM_ULTRA_THIN_LIGHT").getInt(null)
        darkPreset = semBlur.compatibleField("BLUR_UI_MEDIUM_ULTRA_THIN_DARK").getInt(null)
        volumeStar.install(app, loader, lightPreset, darkPreset)
        check(lightPreset != darkPreset) { "Ambiguous Samsung blur presets" }
        check(
            Dialog::class.java.isAssignableFrom(standardWindow) &&
                Dialog::class.java.isAssignableFrom(expandWindow),
        ) { "Volume window signature changed" }
        recreate = volumePanelImpl.compatibleDeclaredMethod("recreateVolumePanelForNewConfig")

        for (windowClass in arrayOf(standardWindow, expandWindow)) {
            for (constructor in windowClass.declaredConstructors) {
                // Every declared constructor of both window classes has to deoptimize. The first
                // failure stops install.
                check(ModernHook.deoptimize(constructor)) {
                    "Failed to deoptimize volume constructor"
                }
            }
        }

        DexEvidence.deoptimizeVolumeCalls(app.applicationInfo.sourceDir, loader)

        ModernHook.hookMethod(
            dependency.compatibleDeclaredMethod("get", Class::class.java),
            VolumeContextCallback(this),
        )
        ModernHook.hookAllConstructors(volumePanelImpl, VolumePanelTrackCallback(this))
        ModernHook.hookMethod(
            blur.compatibleDeclaredMethod(
                "setRealTimeBlur",
                View::class.java,
                Int::class.javaPrimitiveType,
                Float::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
            ),
            RealTimeBlurCallback(this),
        )
        ModernHook.hookMethod(
            blur.compatibleDeclaredMethod(
                "setCapturedBlur",
                ImageView::class.java,
                Int::class.javaPrimitiveType,
                Supplier::class.java,
            ),
            CapturedBlurCallback(this),
        )
        // Resource entry names that SingleColorCallback recolors. Any other color resource keeps
        // its native value.
        val foregrounds = setOf(
            "volume_icon_color",
            "volume_icon_caption_color",
            "volume_icon_muted_color",
            "volume_icon_setting_color",
            "volume_detail_icon_color",
            "volume_panel_bluetooth_device_icon_color",
            "volume_panel_title_color",
            "volume_panel_status_message_color",
            "volume_panel_fg_color",
        )
        ModernHook.hookMethod(
            colors.compatibleDeclaredMethod(
                "getSingleColorStateList",
                Int::class.javaPrimitiveType,
                Context::class.java,
            ),
            SingleColorCallback(this, foregrounds),
        )

        // Thread for the provider query in refresh. Both the observer and the unlock receiver
        // deliver work to it.
        val thread = HandlerThread("OneUiVolumeConfig").also { it.start() }
        val handler = Handler(thread.looper).also { worker = it }
        val observer = ConfigObserver(this, handler)
        val receiver = UnlockReceiver(this)
        // Setting retired first makes queued main tasks return at once. Pending worker work is
        // dropped before the thread quits. If a mode was active, mode goes back to 0 and the panel
        // is rebuilt directly on the thread that runs this callback.
        ModernHook.onGenerationRetired {
            retired = true
            runCatching { app.contentResolver.unregisterContentObserver(observer) }
            runCatching { app.unregisterReceiver(receiver) }
            worker?.removeCallbacksAndMessages(null)
            thread.quitSafely()
            if (mode != 0) {
                mode = 0
                volumeStar.setMode(0)
                panel.get()?.let { recreate?.invoke(it) }
            }
        }
        // Reuses a panel remembered by an earlier VolumePanelTrackCallback, registers the
        // listeners, then queues the first refresh.
        ModernHook.afterGenerationActivation {
            SystemUiLiveObjects.find("volume-panel")?.let {
                if (volumePanelImpl.isInstance(it)) panel = WeakReference(it)
            }
            app.contentResolver.registerContentObserver(ConfigProvider.URI, false, observer)
            app.registerReceiver(
                receiver,
                IntentFilter(Intent.ACTION_USER_UNLOCKED),
                Context.RECEIVER_NOT_EXPORTED,
            )
            worker?.post { refresh() }
        }
        HookEntry.log("VOLUME_HOOK_READY native context + native recreate")
    }

    /**
     * Returns true only for a view on the default display that is a VolumePanelView or
     * VolumePanelExpandView, or sits below one. The walk climbs parents until it reaches a parent
     * that is not a View. A detached view with no display returns false.
     */
    internal fun volumeView(view: View): Boolean {
        if (view.display == null || view.display.displayId != Display.DEFAULT_DISPLAY) return false
        var current: View? = view
        while (current != null) {
            val name = current.javaClass.compatibleName
            if (
                name == "com.android.systemui.volume.view.standard.VolumePanelView" ||
                name == "com.android.systemui.volume.view.expand.VolumePanelExpandView"
            ) return true
            current = current.parent as? View
        }
        return false
    }

    internal fun selectedPreset(): Int {
        // Any mode other than 1 gives the dark preset, so callers check mode != 0 first.
        val preset = if (mode == 1) lightPreset else darkPreset
        val message = "VOLUME_BLUR mode=$mode preset=$preset"
        // Logs only when the mode or preset changes, not on every blur call.
        if (message != lastBlur) {
            lastBlur = message
            HookEntry.log(message)
        }
        return preset
    }

    /**
     * Runs on the worker thread. Only the query happens here, and every state change is posted to
     * main.
     */
    internal fun refresh() {
        if (retired) return
        if (failed) {
            HostStatus.report(context, "ERROR", failureDetail)
            return
        }
        try {
            context.contentResolver.query(ConfigProvider.URI, null, null, null, null).use { cursor ->
                check(cursor != null && cursor.moveToFirst()) { "No configuration" }
                // Both flags must be non-zero. The volume value must be in 0..2, so a stored 5
                // becomes 0.
                val enabled = cursor.getInt(cursor.getColumnIndexOrThrow("enabled")) != 0 &&
                    cursor.getInt(cursor.getColumnIndexOrThrow("systemui_enabled")) != 0
                val candidate = if (enabled) {
                    cursor.getInt(cursor.getColumnIndexOrThrow("volume")).takeIf { it in 0..2 } ?: 0
                } else 0
                main!!.post {
                    if (retired || failed) return@post
                    // When the mode is unchanged, the rebuild is skipped and only the status is
                    // reported.
                    if (mode == candidate) {
                        reportMode(enabled)
                        return@post
                    }
                    mode = candidate
                    volumeStar.setMode(candidate)
                    runCatching {
                        // Rebuilds the tracked panel through recreateVolumePanelForNewConfig. If
                        // that throws, disable runs instead of reportMode.
                        panel.get()?.let(recreate!!::invoke)
                        reportMode(enabled)
                    }.onFailure { disable(it) }
                }
            }
        } catch (throwable: Throwable) {
            // A query failure, such as a null or empty cursor or a missing column, returns to
            // native mode. The panel is rebuilt only if a mode was active, and a failed rebuild
            // calls disable instead of posting this report.
            main!!.post {
                if (retired || failed) return@post
                val wasManaged = mode != 0
                mode = 0
                volumeStar.setMode(0)
                runCatching { if (wasManaged) panel.get()?.let(recreate!!::invoke) }
                    .onFailure { disable(it); return@post }
                HostStatus.report(
                    context,
                    "ERROR",
                    "Volume configuration unavailable; native mode; retries on unlock/config notification: " +
                        throwable.javaClass.simpleName,
                )
                HookEntry.log("VOLUME_CONFIG_UNAVAILABLE $throwable")
            }
        }
    }

    /**
     * Reports OFF when disabled, ERROR when VolumeStarHooks reports a failure, and ACTIVE
     * otherwise. The failure text replaces the mode detail.
     */
    private fun reportMode(enabled: Boolean) {
        val starFailure = if (enabled) volumeStar.failure() else null
        val status = when {
            !enabled -> "OFF"
            starFailure != null -> "ERROR"
            else -> "ACTIVE"
        }
        HostStatus.report(context, status, starFailure ?: "Volume mode=$mode")
    }

    /**
     * Can be called from hook callbacks on any thread. State and status change immediately, and
     * only the first call posts a rebuild to main. Later calls still overwrite failureDetail with
     * the newest exception type.
     */
    internal fun disable(throwable: Throwable) {
        val wasFailed = failed
        failed = true
        failureDetail = "Volume: ${throwable.javaClass.simpleName}"
        mode = 0
        volumeStar.setMode(0)
        HostStatus.report(context, "ERROR", failureDetail)
        HookEntry.log("VOLUME_DISABLED $throwable")
        if (!wasFailed) {
            // Rebuild the panel once so it returns to the native look.
            main?.post {
                runCatching { panel.get()?.let(recreate!!::invoke) }
                    .onFailure { HookEntry.log("VOLUME_NATIVE_RESTORE_ERROR ${it.javaClass.simpleName}") }
            }
        }
    }
}
