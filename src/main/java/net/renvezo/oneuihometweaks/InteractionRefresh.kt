/*
 * Raises the display's minimum refresh rate while the user touches the launcher or the
 * notification shade, and lets it fall again soon after. The hooked touch dispatch calls pulse,
 * which pushes a shared deadline forward and posts the expire runnable on the main handler; stop
 * clears that deadline. Both hand the real decision to updateToken on a serial worker, which holds
 * a minimum-rate token only while settings, screen, power, thermal and keyguard state all allow
 * it. Setting changes rerun refreshSettings to update allowed, and broadcasts start or end bursts.
 * Everything registered at activation is undone when the hook generation retires.
 */
package net.renvezo.oneuihometweaks

import android.app.Activity
import android.app.Application
import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.view.Display
import android.view.MotionEvent
import android.view.View
import java.lang.ref.WeakReference

/**
 * One instance per process; home picks the launcher activity hooks or the shade view hook, and
 * also picks the config column and token tag.
 */
internal class InteractionRefresh(
    private val app: Application,
    private val home: Boolean
) {
    /**
     * Runs expire, the content observer callbacks and the stop calls posted from the worker.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Serial, so token acquire and release never overlap; active and unavailable are only touched
     * inside updateToken, which runs here.
     */
    private val worker = BackgroundExecutors.serial("OneUiInteractionRefresh")
    private val power = checkNotNull(app.getSystemService(PowerManager::class.java))
    /**
     * Lazy, so the hidden-API reflection first runs on the worker during an acquire; if it throws
     * there, updateToken's catch sees active still null and sets unavailable.
     */
    private val nativeToken by lazy { SamsungRateToken() }
    /**
     * Token returned by acquire, or null while none is held.
     */
    private var active: Any? = null
    /**
     * Once set, updateToken returns at once for the rest of this instance's life.
     */
    private var unavailable = false
    /**
     * Uptime in ms when the current burst should end; 0 means no burst.
     */
    private var deadline = 0L
    /**
     * End of the window after unlock; a launcher activity that gains focus before then still gets
     * the rest of it.
     */
    private var unlockUntil = 0L
    private var homeActivity: WeakReference<Activity> = WeakReference(null)

    /**
     * Volatile because these are written on one thread and read on another: allowed on the worker,
     * wantsRate on the main thread, retired from the retirement callback.
     */
    @Volatile private var allowed = false
    @Volatile private var wantsRate = false
    @Volatile private var retired = false

    // Re-arms itself until the latest deadline has passed, then drops the rate request.
    private val expire = object : Runnable {
        override fun run() {
            // Example: deadline 10550 and now 10300 give a delay of 250, so it posts itself again
            // for 250 ms instead of stopping.
            val delay = deadline - SystemClock.uptimeMillis()
            if (delay > 0L) {
                main.postDelayed(this, delay)
            } else {
                stop()
            }
        }
    }

    private fun install(loader: ClassLoader) {
        // Shared by both touch hooks; it runs before the original dispatch and never changes its
        // arguments or result.
        val callback = object : ModernHook.Callback() {
            override fun beforeHookedMethod(param: ModernHook.Param) {
                if (!allowed) {
                    return
                }
                val decor = if (home) {
                    (param.thisObject as? Activity)
                        ?.takeIf { it.javaClass.name in HOME_ACTIVITIES && it.hasWindowFocus() }
                        ?.window
                        ?.peekDecorView()
                } else {
                    param.thisObject as? View
                }
                // A null decor (not a launcher class, no window focus, or no decor view yet) also
                // gives a null id, so those touches are ignored, as are touches on other displays.
                if (decor?.display?.displayId != Display.DEFAULT_DISPLAY) {
                    return
                }
                val event = param.args[0] as? MotionEvent ?: return
                // DOWN and MOVE keep 550 ms ahead, UP only 350 ms; since pulse takes the later
                // deadline, a move at 1000 (deadline 1550) followed by up at 1100 (1450) still
                // ends at 1550. Other actions are ignored.
                when (event.actionMasked) {
                    MotionEvent.ACTION_CANCEL -> stop()
                    MotionEvent.ACTION_UP -> pulse(TOUCH_TAIL_MS)
                    MotionEvent.ACTION_DOWN,
                    MotionEvent.ACTION_MOVE -> pulse(TOUCH_MS)
                }
            }
        }
        if (home) {
            ModernHook.hookMethod(
                Activity::class.java.getDeclaredMethod(
                    "dispatchTouchEvent",
                    MotionEvent::class.java
                ),
                callback
            )
            // Tracks which launcher activity on the default display holds focus.
            ModernHook.hookMethod(
                Activity::class.java.getDeclaredMethod(
                    "onWindowFocusChanged",
                    Boolean::class.javaPrimitiveType
                ),
                object : ModernHook.Callback() {
                    override fun afterHookedMethod(param: ModernHook.Param) {
                        val activity = param.thisObject as? Activity ?: return
                        if (activity.javaClass.name !in HOME_ACTIVITIES ||
                            activity.window.peekDecorView()?.display
                                ?.displayId != Display.DEFAULT_DISPLAY
                        ) {
                            return
                        }
                        // Regaining focus resumes what is left of the unlock window: unlock at 0
                        // sets unlockUntil to 900, and focus at 400 calls pulse(500).
                        if (param.args[0] == true) {
                            homeActivity = WeakReference(activity)
                            val remaining = unlockUntil - SystemClock.uptimeMillis()
                            if (remaining > 0L) {
                                pulse(remaining)
                            }
                        } else if (homeActivity.get() === activity) {
                            homeActivity.clear()
                            stop()
                        }
                    }
                }
            )
        } else {
            // The shade view class is looked up through the given loader without being
            // initialized.
            ModernHook.hookMethod(
                Class.forName(
                    "com.android.systemui.shade.NotificationShadeWindowView",
                    false,
                    loader
                ).getDeclaredMethod(
                    "dispatchTouchEvent",
                    MotionEvent::class.java
                ),
                callback
            )
        }
        val observer = object : ContentObserver(main) {
            override fun onChange(selfChange: Boolean) = refreshSettings()
        }
        val resolver = app.contentResolver
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (retired) {
                    return
                }
                when (intent.action) {
                    Intent.ACTION_USER_PRESENT -> {
                        unlockUntil = SystemClock.uptimeMillis() + UNLOCK_MS
                        // In home mode an unfocused launcher gets no pulse now; the window kept in
                        // unlockUntil is picked up by the focus hook instead.
                        if (!home || homeActivity.get()?.hasWindowFocus() == true) {
                            pulse(UNLOCK_MS)
                        }
                    }
                    // A power-save change in either direction ends the burst and drops any unlock
                    // window.
                    Intent.ACTION_SCREEN_OFF,
                    PowerManager.ACTION_POWER_SAVE_MODE_CHANGED -> {
                        unlockUntil = 0L
                        stop()
                    }
                }
            }
        }
        // retired and allowed go false first, so pending worker reads and later broadcasts bail
        // out; removing main callbacks drops expire and queued stops; stop then hands a final
        // updateToken to the worker before shutdown, and with allowed false that call releases a
        // held token.
        ModernHook.onGenerationRetired {
            retired = true
            allowed = false
            runCatching { resolver.unregisterContentObserver(observer) }
            runCatching { app.unregisterReceiver(receiver) }
            main.removeCallbacksAndMessages(null)
            stop()
            worker.shutdown()
        }
        // allowed starts false, so touches do nothing until this first refreshSettings has read
        // the settings.
        ModernHook.afterGenerationActivation {
            resolver.registerContentObserver(requireNotNull(ConfigProvider.URI), false, observer)
            resolver.registerContentObserver(
                Settings.System.getUriFor("peak_refresh_rate"),
                false,
                observer
            )
            resolver.registerContentObserver(
                Settings.Secure.getUriFor("refresh_rate_mode"),
                false,
                observer
            )
            app.registerReceiver(
                receiver,
                IntentFilter().apply {
                    addAction(Intent.ACTION_USER_PRESENT)
                    addAction(Intent.ACTION_SCREEN_OFF)
                    addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)
                },
                Context.RECEIVER_NOT_EXPORTED
            )
            refreshSettings()
        }
        HookEntry.log("INTERACTION_REFRESH_READY ${app.packageName}")
    }

    /**
     * Reads on the worker; any exception, missing row or missing column counts as not allowed.
     */
    private fun refreshSettings() {
        if (retired) {
            return
        }
        worker.execute {
            val value = runCatching {
                val resolver = app.contentResolver
                // Missing settings default to 120 and 1; the negated >= also rejects a NaN peak
                // rate.
                if (!(Settings.System.getFloat(resolver, "peak_refresh_rate", 120f) >= RATE) ||
                    Settings.Secure.getInt(resolver, "refresh_rate_mode", 1) != 1
                ) {
                    return@runCatching false
                }
                // All four checks are needed: the global flag, the flag for this process type, and
                // KEY must each be 1.
                resolver.query(requireNotNull(ConfigProvider.URI), null, null, null, null).use { cursor ->
                    cursor?.moveToFirst() == true &&
                        cursor.getInt(cursor.getColumnIndexOrThrow("enabled")) == 1 &&
                        cursor.getInt(
                            cursor.getColumnIndexOrThrow(
                                if (home) "home_enabled" else "systemui_enabled"
                            )
                        ) == 1 &&
                        cursor.getInt(cursor.getColumnIndexOrThrow(KEY)) == 1
                }
            }.getOrDefault(false)
            // Retirement may have happened during the read, so the result is dropped.
            if (retired) {
                return@execute
            }
            allowed = value
            if (!value) {
                // Posted because stop changes deadline and the expire callback, which belong to
                // the main thread.
                main.post { stop() }
            }
        }
    }

    private fun pulse(duration: Long) {
        if (!allowed) {
            return
        }
        val now = SystemClock.uptimeMillis()
        // The deadline only moves forward, so a short pulse never cuts a longer one short.
        deadline = maxOf(deadline, now + duration)
        if (!wantsRate) {
            wantsRate = true
            // Only the first pulse posts expire. Later pulses move the deadline, and expire
            // re-posts itself until then.
            main.postDelayed(expire, deadline - now)
        }
        // Queued on every pulse; it returns early when the token already matches.
        worker.execute { updateToken() }
    }

    private fun stop() {
        // Cleared even without a burst, so the next pulse starts from now rather than from an old
        // deadline.
        deadline = 0L
        if (!wantsRate) {
            return
        }
        wantsRate = false
        main.removeCallbacks(expire)
        worker.execute { updateToken() }
    }

    // Runs on the worker; acquires or releases the rate token to match the current state.
    private fun updateToken() {
        if (unavailable) {
            return
        }
        // A missing keyguard service gives null, which is not false, so no token is wanted.
        val wanted = allowed &&
            wantsRate &&
            power.isInteractive &&
            !power.isPowerSaveMode &&
            power.currentThermalStatus < PowerManager.THERMAL_STATUS_MODERATE &&
            app.getSystemService(KeyguardManager::class.java)?.isKeyguardLocked == false
        try {
            val current = active
            if (wanted == (current != null)) {
                return
            }
            if (wanted) {
                active = nativeToken.acquire(
                    if (home) HOME_TAG else SYSTEM_UI_TAG
                )
                // A null token is treated as a denial and stops all further attempts.
                if (active == null) {
                    unavailable = true
                    HookEntry.log("INTERACTION_REFRESH_DENIED ${app.packageName}")
                }
                return
            }
            // current is non-null here, since wanted is false and the states differ.
            nativeToken.release(current!!)
            active = null
        } catch (error: Exception) {
            // A failed acquire disables the feature; a failed release leaves active set, so the
            // next updateToken tries to release again.
            if (active == null) {
                unavailable = true
            }
            HookEntry.log(
                "INTERACTION_REFRESH_FAILED ${app.packageName} " +
                    error.javaClass.simpleName
            )
        }
    }

    // Minimum refresh rate request through the hidden IDisplayManager token API.
    private class SamsungRateToken {
        /**
         * The same Binder is passed as owner on every acquire.
         */
        private val owner = Binder()
        private val iface =
            Class.forName("android.hardware.display.IDisplayManager")
        private val acquire =
            iface.getMethod(
                "acquireRefreshRateMinLimitToken",
                IBinder::class.java,
                Int::class.javaPrimitiveType,
                String::class.java
            )
        /**
         * release is looked up on the type acquire returns.
         */
        private val release = acquire.returnType.getMethod("release")
        private val proxy = requireNotNull(
            Class.forName("android.hardware.display.IDisplayManager\$Stub")
                .getMethod("asInterface", IBinder::class.java)
                .invoke(
                    null,
                    Class.forName("android.os.ServiceManager")
                        .getMethod("getService", String::class.java)
                        .invoke(null, "display") as IBinder
                )
        )

        /**
         * Asks for RATE (120) as the minimum.
         */
        fun acquire(tag: String): Any? = acquire.invoke(proxy, owner, RATE, tag)
        fun release(token: Any) = release.invoke(token)
    }

    companion object {
        const val KEY = "interaction_refresh"

        /**
         * install does nothing unless the SDK, model and build check all match exactly.
         */
        fun supported(): Boolean =
            Build.VERSION.SDK_INT == 37 &&
                Build.MODEL == "SM-S948Q" &&
                HookCompatibility.matchesClockBuild(Build.VERSION.SDK_INT, Build.DISPLAY)

        fun install(app: Application, loader: ClassLoader, home: Boolean) {
            if (!supported()) {
                return
            }
            // A failure in the constructor or in hooking is logged, and this process is left
            // unhooked.
            runCatching { InteractionRefresh(app, home).install(loader) }.onFailure {
                HookEntry.log(
                    "INTERACTION_REFRESH_UNAVAILABLE ${app.packageName} ${it.javaClass.simpleName}"
                )
            }
        }

        private const val RATE = 120
        private const val TOUCH_MS = 550L
        private const val TOUCH_TAIL_MS = 350L
        private const val UNLOCK_MS = 900L
        private const val SYSTEM_UI_TAG = "OneUIHomeTweaks:SystemUI"
        private const val HOME_TAG = "OneUIHomeTweaks:Home"
        private val HOME_ACTIVITIES = setOf(
            "com.sec.android.app.launcher.Launcher",
            "com.sec.android.app.launcher.activities.LauncherActivity"
        )
    }
}
