/*
 * Moves the date ahead of the time in SystemUI's quick-settings clock by hooking the clock view
 * and rewriting its text after the native code builds it. install checks the build and the
 * reflected members, then hooks notifyTimeChanged, where reorder edits the text, and
 * onAttachedToWindow, where the view is tracked and refreshed. A worker thread reads the
 * configuration provider and posts the result to the main thread, where enabled, lastReport and
 * the tracked views are changed. Once failed is set it stays set: disable or generation retirement
 * unhooks and re-runs the native notifyTimeChanged to restore the native order.
 */
package net.renvezo.oneuihometweaks

import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.text.SpannableStringBuilder
import android.view.Display
import android.view.View
import android.widget.TextView
import net.renvezo.oneuihometweaks.compat.DexSymbols
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredField
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredMethod
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.util.WeakHashMap

class ClockDateHooks {
    private var context: Context? = null
    private val main = Handler(Looper.getMainLooper())
    private var enabled = false
    /**
     * Volatile because readConfig checks it on the worker thread while the hooks and disable set
     * it elsewhere.
     */
    @Volatile
    private var failed = false
    private var worker: Handler? = null
    private var configObserver: ContentObserver? = null
    private var notifyTime: Method? = null
    private var dateText: Method? = null
    private var lastSound: Field? = null
    private var timeText: Field? = null
    private var spokenTime: Field? = null

    /**
     * The weak keys let detached clock views be collected; the Boolean value only matters through
     * put returning null on a view's first sighting.
     */
    private val clocks: MutableMap<TextView, Boolean> = WeakHashMap()

    private val hooks = ArrayList<ModernHook.Handle>()

    /**
     * Holds the last reported state and detail so a repeated report is dropped; readConfig clears
     * it so each configuration change is reported again.
     */
    private var lastReport = ""

    fun install(app: Context, loader: ClassLoader?) {
        context = app
        try {
            // Any exception thrown in install reaches the catch below, and disable reports it as
            // UNSUPPORTED or ERROR.
            if (!HookCompatibility.matchesClockBuild(Build.VERSION.SDK_INT, Build.DISPLAY))
                throw UnsupportedOperationException("Unverified SystemUI build")
            val clock = DexSymbols.findClass(
                "com.android.systemui.statusbar.policy.QSClockIndicatorView",
                false,
                loader
            )
            val sound = DexSymbols.findClass(
                "com.android.systemui.statusbar.policy.QSClockBellSound",
                false,
                loader
            )
            if (!TextView::class.java.isAssignableFrom(clock))
                throw UnsupportedOperationException("Clock type changed")
            notifyTime = clock.compatibleDeclaredMethod(
                "notifyTimeChanged",
                sound
            )
            dateText = clock.compatibleDeclaredMethod(
                "getDateText",
                sound
            )
            lastSound = clock.compatibleDeclaredField(
                "lastQSClockBellSound"
            )
            timeText = sound.compatibleDeclaredField(
                "TimeText"
            )
            spokenTime = sound.compatibleDeclaredField(
                "TimeContentDescription"
            )
            // These checks make the String casts in reorder and the event read back from lastSound
            // in refreshClock valid.
            if (dateText!!.returnType != String::class.java ||
                lastSound!!.type != sound ||
                timeText!!.type != String::class.java ||
                spokenTime!!.type != String::class.java
            ) {
                throw UnsupportedOperationException("Clock date contract changed")
            }

            hooks += ModernHook.hookMethod(notifyTime!!, object : ModernHook.Callback() {
                override fun afterHookedMethod(p: ModernHook.Param) {
                    val view = p.thisObject as? TextView ?: return
                    // Skips the work when the native call threw, after a failure, or off the main
                    // thread. track runs even while disabled, so enabling later can refresh views
                    // already seen.
                    if (failed || p.hasThrowable() || Looper.myLooper() != Looper.getMainLooper())
                        return
                    try {
                        track(view)
                        if (enabled) reorder(view, p.args[0])
                    } catch (t: Throwable) {
                        disable(t)
                    }
                }
            })
            hooks += ModernHook.hookMethod(
                clock.compatibleDeclaredMethod(
                    "onAttachedToWindow"
                ),
                object : ModernHook.Callback() {
                    override fun afterHookedMethod(p: ModernHook.Param) {
                        if (failed || p.hasThrowable()) return
                        (p.thisObject as? TextView)?.let {
                            track(it)
                            // Posted because refreshClock returns early unless the view reports
                            // isAttachedToWindow.
                            main.post { refreshClock(it) }
                        }
                    }
                }
            )

            val thread = HandlerThread("OneUiClockDateConfig")
            thread.start()
            val handler = Handler(thread.looper)
            worker = handler
            // The handler runs onChange on the worker thread, so the provider query in readConfig
            // stays off the main thread.
            val observer = object : ContentObserver(handler) {
                override fun onChange(self: Boolean, uri: Uri?) = readConfig()
            }
            configObserver = observer
            // restoring = true lets refreshClock pass the failed check and re-run the native
            // notifyTimeChanged once more; with failed set, the hook leaves that output untouched.
            ModernHook.onGenerationRetired {
                failed = true
                enabled = false
                runCatching { app.contentResolver.unregisterContentObserver(observer) }
                worker?.removeCallbacksAndMessages(null)
                thread.quitSafely()
                clocks.keys.toList().forEach { refreshClock(it, restoring = true) }
            }
            // Tracks clock views that existed before the hooks took effect, then registers the
            // observer and reads the first configuration on the worker.
            ModernHook.afterGenerationActivation {
                SystemUiLiveObjects.snapshot("clock")
                    .filterIsInstance<TextView>()
                    .forEach(::track)
                app.contentResolver.registerContentObserver(ConfigProvider.URI!!, false, observer)
                worker?.post { readConfig() }
            }
            HookEntry.log("CLOCK_DATE_READY native notifyTimeChanged + getDateText")
        } catch (t: Throwable) {
            disable(t)
        }
    }

    private fun readConfig() {
        if (failed) return
        runCatching {
            val cursor = context!!.contentResolver.query(ConfigProvider.URI!!, null, null, null, null)
                ?: error("No configuration")
            cursor.use {
                if (!it.moveToFirst()) error("No configuration")
                // The feature is on only when all three columns are non-zero; a missing column
                // throws and leads to the onFailure path, which turns it off.
                val next =
                    it.getInt(it.getColumnIndexOrThrow("enabled")) != 0 &&
                        it.getInt(it.getColumnIndexOrThrow("systemui_enabled")) != 0 &&
                        it.getInt(it.getColumnIndexOrThrow("clock_date_left")) != 0
                main.post {
                    if (failed) return@post
                    enabled = next
                    lastReport = ""
                    val (state, detail) =
                        if (next) {
                            "ACTIVE" to "Clock date ready"
                        } else {
                            "OFF" to "Native clock order"
                        }
                    report(state, detail)
                    // Iterates over a copy because refreshClock re-enters the notifyTimeChanged
                    // hook, which calls track on the same map.
                    ArrayList(clocks.keys).forEach { view -> refreshClock(view) }
                }
            }
        }.onFailure {
            main.post {
                if (failed) return@post
                enabled = false
                ArrayList(clocks.keys).forEach { view -> refreshClock(view) }
                report("ERROR", "Clock configuration unavailable; native order restored")
            }
        }
    }

    private fun track(view: TextView) {
        // Registers each view with SystemUiLiveObjects only once, on the first put.
        if (clocks.put(view, true) == null) SystemUiLiveObjects.track("clock", view)
    }

    private fun refreshClock(view: TextView, restoring: Boolean = false) {
        // Reads as (failed && !restoring) || detached. Calling the native notifyTimeChanged with
        // the last event rebuilds the text, and the hook reorders it again when enabled; if no
        // event is stored, nothing happens.
        if (failed && !restoring || !view.isAttachedToWindow) return
        runCatching {
            (lastSound!!.get(view) ?: return@runCatching).let { notifyTime!!.invoke(view, it) }
        }.onFailure(::disable)
    }

    @Throws(ReflectiveOperationException::class)
    private fun reorder(view: TextView, sound: Any?) {
        val display = view.display
        // Only LTR clocks on the default display are changed; other clocks keep the native text.
        if (!view.isAttachedToWindow || display == null || display.displayId != Display.DEFAULT_DISPLAY)
            return
        if (view.layoutDirection != View.LAYOUT_DIRECTION_LTR) {
            report("UNSUPPORTED", "RTL clock keeps native order")
            return
        }
        val compactDate = dateText!!.invoke(view, sound) as String

        val visibleNow = timeText!!.get(sound) as String
        val spokenNow = spokenTime!!.get(sound) as String

        val current = view.text
        // parts returns null when the text cannot be split into a time segment followed by a date
        // segment.
        val visibleParts =
            ClockDateOrder.parts(current.toString(), visibleNow, spokenNow, compactDate)
        if (visibleParts == null) {
            // If the text is only the time, the date is hidden by settings, so this is reported as
            // ACTIVE rather than UNSUPPORTED.
            val detail =
                if (current.toString() == visibleNow || current.toString() == spokenNow) {
                    report("ACTIVE", "Date hidden by system settings")
                    return
                } else {
                    "Unrecognized native clock format; unchanged"
                }
            report("UNSUPPORTED", detail)
            return
        }
        // Example: "12:30 Mon 5" with timeEnd 5 and dateStart 6 becomes "Mon 5" + " " + "12:30" =
        // "Mon 5 12:30".
        view.text = move(current, visibleParts)
        // The description is reordered only if it splits in the same way; otherwise it is left as
        // it is.
        view.contentDescription?.let { description ->
            // The spoken description only carries the spoken time form.
            ClockDateOrder.parts(description.toString(), spokenNow, spokenNow, compactDate)
                ?.let { view.contentDescription = move(description, it) }
        }
        report("ACTIVE", "Date before time; native date visibility and format retained")
    }

    /**
     * Runs once, guarded by failed. Once the hooks are removed, the main-thread pass calls
     * notifyTimeChanged directly, so each attached clock gets the native order back.
     */
    private fun disable(t: Throwable) {
        if (failed) return
        failed = true
        enabled = false
        hooks.forEach { runCatching { it.unhook() } }
        configObserver?.let { o -> runCatching { context?.contentResolver?.unregisterContentObserver(o) } }
        worker?.removeCallbacksAndMessages(null)
        worker?.looper?.quitSafely()
        main.post {
            ArrayList(clocks.keys).forEach { view ->
                runCatching {
                    val event = lastSound!!.get(view)
                    if (view.isAttachedToWindow && event != null)
                        notifyTime!!.invoke(view, event)
                }
            }
            report(
                if (t is UnsupportedOperationException) "UNSUPPORTED" else "ERROR",
                "Clock date disabled: ${t.javaClass.simpleName}"
            )
        }
        HookEntry.log("CLOCK_DATE_DISABLED $t")
    }

    private fun report(state: String, detail: String) {
        val key = "$state:$detail"
        if (key == lastReport) return
        lastReport = key
        HostStatus.reportFeature(context, "clock_date", state, detail)
        HookEntry.log("CLOCK_DATE $key")
    }

    companion object {
        // Puts the date segment first, then the separator, then the time segment.
        @JvmStatic
        private fun move(original: CharSequence, parts: ClockDateOrder.Parts): CharSequence =
            SpannableStringBuilder()
                .append(original, parts.dateStart(), original.length)
                .append(original, parts.timeEnd(), parts.dateStart())
                .append(original, 0, parts.timeEnd())
    }
}
