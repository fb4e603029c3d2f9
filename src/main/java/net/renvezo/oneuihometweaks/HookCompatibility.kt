/*
 * Routes each compatibility question to a per-SDK hook table, so callers never test the SDK level
 * themselves. The boolean checks answer false for a level without a branch. The name lookups and
 * recentsCalls instead fall back to the Android 16 values for any level other than 37.
 * RecentsCalls carries the answers about the top-task call and the finish call as one value.
 */
package net.renvezo.oneuihometweaks

import android.os.Build

/**
 * Dispatches the reviewed-build checks by SDK level: 36 to Android16Hooks, 37 to Android17Hooks.
 * Any other level matches nothing.
 */
internal object HookCompatibility {
    /**
     * Holds which method fetches the top task, whether that method takes a display argument and
     * whether the finish call takes a to-home flag. Callers read these record-style through the
     * accessors.
     */
    class RecentsCalls(
        private val topTaskMethod: String,
        private val topTaskTakesDisplay: Boolean,
        private val finishTakesToHome: Boolean,
    ) {
        fun topTaskMethod(): String = topTaskMethod
        fun topTaskTakesDisplay(): Boolean = topTaskTakesDisplay
        fun finishTakesToHome(): Boolean = finishTakesToHome
    }

    /**
     * Reads the running device's SDK level and build fields; a level such as 35 reaches the else
     * branch and answers false.
     */
    fun isCurrentSupported(): Boolean = with(Build.VERSION.SDK_INT) {
        when (this) {
            Build.VERSION_CODES.BAKLAVA ->
                Android16Hooks.supports(this, Build.MANUFACTURER, Build.MODEL, Build.DEVICE, Build.DISPLAY)
            37 -> Android17Hooks.supports(this, Build.MANUFACTURER, Build.MODEL, Build.DEVICE, Build.DISPLAY)
            else -> false
        }
    }

    fun matchesClockBuild(sdk: Int, display: String?): Boolean = when (sdk) {
        Build.VERSION_CODES.BAKLAVA -> display == Android16Hooks.BUILD
        37 -> Android17Hooks.matchesBuild(display)
        else -> false
    }

    fun matchesLauncherVersion(sdk: Int, versionCode: Long): Boolean = when (sdk) {
        Build.VERSION_CODES.BAKLAVA -> versionCode == Android16Hooks.LAUNCHER_VERSION
        37 -> versionCode == Android17Hooks.LAUNCHER_VERSION
        else -> false
    }

    /**
     * Both tables are asked, so a match in either one counts; which levels each accepts is decided
     * inside them.
     */
    fun supportsRecentsFocus(sdk: Int, fingerprint: String?): Boolean =
        Android16Hooks.supportsRecentsFocus(sdk, fingerprint) || Android17Hooks.supportsRecentsFocus(sdk, fingerprint)

    /**
     * Any level but 37, including levels the checks above reject, gets the Android 16 name.
     */
    fun taskSceneView(sdk: Int): String =
        if (sdk == 37) Android17Hooks.TASK_SCENE_VIEW else Android16Hooks.TASK_SCENE_VIEW

    fun taskSceneData(sdk: Int): String =
        if (sdk == 37) Android17Hooks.TASK_SCENE_DATA else Android16Hooks.TASK_SCENE_DATA

    fun recentsCalls(sdk: Int): RecentsCalls =
        if (sdk == 37) {
            RecentsCalls(Android17Hooks.TOP_TASK_METHOD, Android17Hooks.TOP_TASK_TAKES_DISPLAY, Android17Hooks.FINISH_TAKES_TO_HOME)
        } else {
            RecentsCalls(Android16Hooks.TOP_TASK_METHOD, Android16Hooks.TOP_TASK_TAKES_DISPLAY, Android16Hooks.FINISH_TAKES_TO_HOME)
        }
}
