package net.renvezo.oneuihometweaks

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.UserManager
import java.lang.ref.WeakReference

/**
 * Holds a host's start until the owner user's first unlock, when credential storage (the crash
 * guard's files, the module's providers) becomes readable.
 */
internal object HostStartupGate {
    fun unlocked(context: Context): Boolean =
        context.getSystemService(UserManager::class.java).isUserUnlocked

    /**
     * Runs action once on the main thread: at once when already unlocked, otherwise on
     * ACTION_USER_UNLOCKED. It is handed the newest activity created meanwhile and not destroyed,
     * so a home activity created before the start is not missed.
     */
    fun whenUnlocked(app: Application, action: (Activity?) -> Unit) {
        var latest = WeakReference<Activity>(null)
        val activities = object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(a: Activity, b: Bundle?) { latest = WeakReference(a) }
            override fun onActivityStarted(a: Activity) = Unit
            override fun onActivityResumed(a: Activity) = Unit
            override fun onActivityPaused(a: Activity) = Unit
            override fun onActivityStopped(a: Activity) = Unit
            override fun onActivitySaveInstanceState(a: Activity, b: Bundle) = Unit
            override fun onActivityDestroyed(a: Activity) { if (latest.get() === a) latest.clear() }
        }
        app.registerActivityLifecycleCallbacks(activities)
        UnlockStartup({ unlocked(app) }) { check ->
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) = check()
            }
            app.registerReceiver(receiver, IntentFilter(Intent.ACTION_USER_UNLOCKED), Context.RECEIVER_NOT_EXPORTED)
            ({ app.unregisterReceiver(receiver) })
        }.run {
            app.unregisterActivityLifecycleCallbacks(activities)
            action(latest.get()?.takeUnless(Activity::isDestroyed))
        }
    }
}
