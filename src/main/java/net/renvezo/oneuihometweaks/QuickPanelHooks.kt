/*
 * Hooks the Quick Panel through a platform-specific Adapter and keeps it in step with the
 * configuration row served by ConfigProvider. A background HandlerThread reads that row on content
 * changes, on user unlock and once after generation activation. It then posts the parsed sizes and
 * flags to the main thread, which refreshes the adapter and preview and reports status. size and
 * legacy read those volatile fields and fall back to 100 and false when disabled. fail is one-way:
 * it unhooks every handle passed to add, and later reads and posts return early.
 */
package net.renvezo.oneuihometweaks

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import net.renvezo.oneuihometweaks.compat.DexSymbols

internal class QuickPanelHooks {

    private val handles = mutableListOf<ModernHook.Handle>()
    private val main = Handler(Looper.getMainLooper())

    @Volatile
    private var enabled = false

    @Volatile
    private var legacy = false

    /**
     * Four percentages in QuickPanelPolicy.KEYS order, replaced as a whole array on the main
     * thread so other threads never see a half-updated set.
     */
    @Volatile
    private var sizes = intArrayOf(100, 100, 100, 100)
    private val refreshState = QuickPanelPolicy.RefreshState()

    @Volatile
    private var failed = false

    @Volatile
    private var legacyFailed = false

    private var adapter: Adapter? = null
    private var preview: QuickPanelNativePreview? = null
    private var iconCache: QuickPanelIconCache? = null
    private var routinesDetail: QuickPanelRoutinesDetail? = null
    private var context: Context? = null
    private var lastReport = ""

    /**
     * For example, with sizes [80, 90, 100, 100] and the feature on, size(0) is 80; after fail, or
     * when qs_enabled is 0, it is 100.
     */
    fun size(index: Int): Int = if (enabled && !failed) sizes[index] else 100

    fun legacy(): Boolean = enabled && legacy && !failed && !legacyFailed
    fun needsRefresh(): Boolean = refreshState.any()
    fun needsSizeRefresh(index: Int): Boolean = refreshState.size(index)
    fun needsLegacyRefresh(): Boolean = refreshState.legacyChanged
    fun add(handle: ModernHook.Handle) { handles += handle }

    /**
     * Any throw along the way, including the firmware and SDK checks, ends in fail, which reports
     * UNSUPPORTED for UnsupportedOperationException.
     */
    fun install(app: Context?, loader: ClassLoader) {
        context = app
        try {
            // Only run on a reviewed build or when the dex symbols prove the target
            if (!HookCompatibility.matchesClockBuild(Build.VERSION.SDK_INT, Build.DISPLAY) &&
                !DexSymbols.provenTarget(loader)
            ) {
                throw UnsupportedOperationException("Unreviewed Quick Panel firmware")
            }
            adapter = when (Build.VERSION.SDK_INT) {
                36 -> QuickPanelAndroid16(this, loader)
                37 -> QuickPanelAndroid17(this, loader)
                else -> throw UnsupportedOperationException("Unreviewed Quick Panel platform")
            }
            // A preview that cannot be built is only logged; the panel hooks keep running with
            // preview left null.
            preview = runCatching { QuickPanelNativePreview(context!!, loader) }
                .getOrElse {
                    HookEntry.log("QUICK_PANEL_PREVIEW_UNAVAILABLE ${it.javaClass.simpleName}")
                    null
                }
            val thread = HandlerThread("OneUiQuickPanelConfig").also { it.start() }
            val handler = Handler(thread.looper)
            // These helpers exist only on SDK 37 with a non-null app, and each can fail on its own
            // without stopping the others.
            if (Build.VERSION.SDK_INT == 37 && app != null) {
                try {
                    iconCache = QuickPanelIconCache(app, handler, loader)
                } catch (e: Exception) {
                    HookEntry.log("QUICK_PANEL_SOUND_ICONS_UNAVAILABLE ${e.javaClass.simpleName}")
                }
                try {
                    routinesDetail = QuickPanelRoutinesDetail(app, handler, loader)
                } catch (e: Exception) {
                    HookEntry.log("QUICK_PANEL_ROUTINES_DETAIL_UNAVAILABLE ${e.javaClass.simpleName}")
                }
            }
            // A null app throws here, so install ends in fail.
            val context = requireNotNull(this.context)
            val observer = object : ContentObserver(handler) {
                override fun onChange(selfChange: Boolean, uri: Uri?) {
                    read()
                }
            }
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    handler.post(::read)
                }
            }
            // Setting failed first makes main-thread posts already queued return early before the
            // observer, receiver, thread and helpers are released.
            ModernHook.onGenerationRetired {
                failed = true
                enabled = false
                runCatching { context.contentResolver.unregisterContentObserver(observer) }
                runCatching { context.unregisterReceiver(receiver) }
                handler.removeCallbacksAndMessages(null)
                thread.quitSafely()
                routinesDetail?.close()
                preview?.dispose()
                adapter?.close()
            }
            // Listeners are registered only after activation, and the first read is queued on the
            // background handler straight away.
            ModernHook.afterGenerationActivation {
                context.contentResolver.registerContentObserver(ConfigProvider.URI!!, false, observer)
                context.registerReceiver(
                    receiver,
                    IntentFilter(Intent.ACTION_USER_UNLOCKED),
                    Context.RECEIVER_NOT_EXPORTED,
                )
                handler.post(::read)
            }
            HookEntry.log("QUICK_PANEL_READY platform=${Build.VERSION.SDK_INT}")
        } catch (error: Throwable) {
            fail(error)
        }
    }

    /**
     * Runs on the background handler; it parses the row there but changes the shared fields only
     * inside the main-thread post.
     */
    fun read() {
        if (failed) return
        runCatching {
            context!!.contentResolver.query(ConfigProvider.URI!!, null, null, null, null).use { cursor ->
                if (cursor == null || !cursor.moveToFirst()) error("No configuration")
                // systemUiEnabled needs both enabled and systemui_enabled nonzero, and
                // quickEnabled also needs qs_enabled. With values 1, 1 and 0, the icon and
                // routines helpers stay on while sizes revert to 100.
                val systemUiEnabled = cursor.getInt(cursor.getColumnIndexOrThrow("enabled")) != 0 &&
                    cursor.getInt(cursor.getColumnIndexOrThrow("systemui_enabled")) != 0
                val quickEnabled = systemUiEnabled &&
                    cursor.getInt(cursor.getColumnIndexOrThrow("qs_enabled")) != 0
                val legacyDesign = cursor.getInt(cursor.getColumnIndexOrThrow("qs_legacy_design")) != 0
                val newSizes = IntArray(4) {
                    QuickPanelPolicy.percent(
                        cursor.getInt(cursor.getColumnIndexOrThrow(QuickPanelPolicy.KEYS[it])),
                    )
                }
                iconCache?.setEnabled(systemUiEnabled)
                routinesDetail?.setEnabled(systemUiEnabled)
                preview?.register()
                main.post {
                    if (failed) return@post
                    // Changes are recorded only while the feature is on, before the fields are
                    // overwritten.
                    if (quickEnabled) refreshState.record(newSizes, legacyDesign)
                    sizes = newSizes
                    enabled = quickEnabled
                    legacy = legacyDesign
                    runCatching {
                        adapter!!.refresh()
                        preview?.refresh()
                        val state = when {
                            // PARTIAL means the legacy design was requested but stopLegacy has
                            // already turned it off.
                            quickEnabled && legacyDesign && legacyFailed -> "PARTIAL"
                            quickEnabled -> "ACTIVE"
                            else -> "OFF"
                        }
                        report(
                            state,
                            if (quickEnabled) "${newSizes.contentToString()}" else "Native Quick Panel sizes",
                        )
                    }.onFailure(::fail)
                }
            }
        }.onFailure {
            // A missing row or column, or a failed query, turns the helpers off and clears
            // enabled, so size returns 100. The stored sizes and legacy values are left unchanged.
            iconCache?.setEnabled(false)
            routinesDetail?.setEnabled(false)
            main.post {
                if (failed) return@post
                enabled = false
                runCatching { adapter?.refresh() }.onFailure(::fail)
                    .onSuccess { report("ERROR", "Configuration unavailable; native sizes restored") }
            }
        }
    }

    fun report(state: String, detail: String) {
        val message = "$state:$detail"
        // An identical state and detail pair is not reported again, so repeated reads with
        // unchanged configuration stay silent.
        if (message == lastReport) return
        lastReport = message
        HostStatus.reportFeature(context, "quick_panel", state, detail, 368)
    }

    /**
     * Sets only legacyFailed, so legacy() turns false while the size controls keep working.
     */
    fun stopLegacy(error: Throwable) {
        legacyFailed = true
        report("PARTIAL", "Legacy design unavailable; size controls remain active")
        HookEntry.log("QUICK_PANEL_LEGACY_DISABLED $error")
    }

    /**
     * Runs only once because of the failed check. routinesDetail is closed at once, and the
     * adapter is closed on the main thread before the report.
     */
    fun fail(error: Throwable) {
        if (failed) return
        failed = true
        enabled = false
        handles.forEach { runCatching { it.unhook() } }
        runCatching { routinesDetail?.close() }
        main.post {
            runCatching { adapter?.close() }
            report(
                if (error is ReflectiveOperationException || error is UnsupportedOperationException) "UNSUPPORTED" else "ERROR",
                "Quick Panel stopped: ${error.javaClass.simpleName}: ${error.message.orEmpty()}",
            )
        }
        HookEntry.log("QUICK_PANEL_DISABLED $error")
    }

    /**
     * The adapter's refresh is called on the main thread after each configuration change; close is
     * called on failure or when the generation is retired.
     */
    interface Adapter {
        fun refresh()
        fun close()
    }
}
