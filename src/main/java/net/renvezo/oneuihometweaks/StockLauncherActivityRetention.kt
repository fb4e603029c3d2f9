/*
 * Stops the system server from destroying the One UI launcher's home or recents activity when it
 * is released for low memory. install resolves the window-manager classes, methods and fields from
 * the given loader and checks their return and field types. It then deoptimizes
 * releaseSomeActivities and wraps ActivityRecord.destroyImmediately; any exception is logged and
 * leaves available false. The hook reads the volatile policy on every call, so it can be changed
 * after install without hooking again.
 */
package net.renvezo.oneuihometweaks

import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Trace

import net.renvezo.oneuihometweaks.compat.DexSymbols
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredField
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredMethod
import net.renvezo.oneuihometweaks.compat.compatibleMethod

object StockLauncherActivityRetention {
    const val HOME_KEY = "keep_home_activity"
    const val RECENTS_KEY = "keep_recents_activity"

    private const val HOME_ACTIVITY =
        "com.sec.android.app.launcher.activities.LauncherActivity"
    private const val RECENTS_ACTIVITY = "com.android.quickstep.RecentsActivity"

    /**
     * Read once into a local per hook call, so the home and recents checks see one snapshot; the
     * default has both flags off, which makes every call proceed.
     */
    @Volatile var policy = Policy()
    /**
     * Becomes true only after the hook is in place; it stays false on an unsupported device or
     * after any failure during install.
     */
    @Volatile var available = false
        private set

    data class Policy(
        val home: Boolean = false,
        val recents: Boolean = false,
    )

    fun supportsDevice(): Boolean = Android17Hooks.supportsRecentsFocus(Build.VERSION.SDK_INT, Build.FINGERPRINT)

    fun install(loader: ClassLoader) {
        /**
         * On an unsupported device, install returns here without hooking anything.
         */
        if (!supportsDevice()) return
        try {
            val windowProcessController = DexSymbols.findClass(
                "com.android.server.wm.WindowProcessController",
                false,
                loader,
            )
            val activityRecord = DexSymbols.findClass("com.android.server.wm.ActivityRecord", false, loader)
            val releaseSomeActivities = compatibleDeclaredMethod(windowProcessController, "releaseSomeActivities")
            val destroyImmediately = compatibleDeclaredMethod(
                activityRecord,
                "destroyImmediately",
                String::class.java,
            )
            // A failed check throws IllegalStateException, which the catch below logs, so no hook
            // is installed when a signature differs.
            check(releaseSomeActivities.returnType == Void.TYPE)
            check(destroyImmediately.returnType == java.lang.Boolean.TYPE)

            val infoField = compatibleDeclaredField(activityRecord, "info").apply { isAccessible = true }
            val userIdField = compatibleDeclaredField(activityRecord, "mUserId").apply { isAccessible = true }
            val appField = compatibleDeclaredField(activityRecord, "app").apply { isAccessible = true }
            val atmServiceField = compatibleDeclaredField(activityRecord, "mAtmService")
                .apply { isAccessible = true }
            // mHomeProcess is looked up on the declared type of mAtmService, not on a fixed class
            // name.
            val atmServiceClass = atmServiceField.type
            val homeProcessField = compatibleDeclaredField(atmServiceClass, "mHomeProcess")
                .apply { isAccessible = true }
            val isHomeActivity = compatibleMethod(activityRecord, "isActivityTypeHome").apply { isAccessible = true }
            val isRecentsActivity = compatibleMethod(activityRecord, "isActivityTypeRecents")
                .apply { isAccessible = true }
            // These type checks make the later identity comparison between the activity's process
            // and the home process compare objects of one type.
            check(infoField.type == ActivityInfo::class.java)
            check(homeProcessField.type == windowProcessController)
            check(appField.type == windowProcessController)
            // If deoptimize returns false, this fails with the given message and the catch logs
            // it.
            check(ModernHook.deoptimize(releaseSomeActivities)) { "Activity removal may be inlined" }

            // Keeps the launcher's home or recents activity alive when it would be destroyed for low memory.
            ModernHook.aroundMethod(destroyImmediately) { chain ->
                val retention = policy
                val activity = chain.thisObject
                // Fast path: the original destroy runs when both flags are off, the reason is
                // anything but "low-mem", there is no receiver, or the activity belongs to a user
                // other than 0.
                if ((!retention.home && !retention.recents) ||
                    chain.args[0] != "low-mem" ||
                    activity == null ||
                    userIdField.getInt(activity) != 0
                ) return@aroundMethod chain.proceed()
                val info = infoField.get(activity) as? ActivityInfo
                val process = appField.get(activity)
                val atmService = atmServiceField.get(activity)
                // Only launcher activities running in the process that the activity task manager
                // records as the home process go on to be checked.
                if (info?.packageName != "com.sec.android.app.launcher" ||
                    process == null ||
                    atmService == null ||
                    process !== homeProcessField.get(atmService)
                ) return@aroundMethod chain.proceed()

                // targetActivity is used first, so an alias whose target is LauncherActivity
                // counts as home; the activity type must also match the flag being kept.
                val retainedKind = when (info.targetActivity ?: info.name) {
                    HOME_ACTIVITY ->
                        if (retention.home && isHomeActivity.invoke(activity) == true) "home" else null
                    RECENTS_ACTIVITY ->
                        if (retention.recents && isRecentsActivity.invoke(activity) == true) "recents" else null
                    else -> null
                }
                if (retainedKind == null) return@aroundMethod chain.proceed()
                // Marks an empty trace section only while tracing is on, so the retention shows in
                // a trace at no cost otherwise.
                if (Trace.isEnabled()) {
                    Trace.beginSection("OneUI $retainedKind retained during activity reclaim")
                    Trace.endSection()
                }
                HookEntry.log("LAUNCHER_ACTIVITY_RETAINED_LOW_MEMORY $retainedKind")
                // The original destroy is skipped and false is returned to the caller as the
                // result.
                false
            }
            available = true
            HookEntry.log("LAUNCHER_ACTIVITY_RETENTION_READY")
        } catch (error: Exception) {
            // Only Exception is caught; errors such as linkage errors still propagate.
            HookEntry.log("LAUNCHER_ACTIVITY_RETENTION_UNAVAILABLE ${error.javaClass.simpleName}: ${error.message}")
        }
    }
}
