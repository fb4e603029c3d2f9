/*
 * Holds the constants that identify the supported Android 16 build, including launcher class
 * names, the top-task method name and two behaviour flags. It also provides the checks that gate
 * features on that build.
 */
package net.renvezo.oneuihometweaks

import android.os.Build

internal object Android16Hooks {
    const val FINGERPRINT =
        "samsung/m3qjpnw/m3q:16/BP4A.251205.006/S948QOPS1AZHL_SJP1AZHL:user/release-keys"
    const val BUILD = "BP4A.251205.006.S948QOPS1AZHL"
    const val LAUNCHER_VERSION = 1_750_305_027L
    const val TASK_SCENE_VIEW = "com.honeyspace.ui.common.taskScene.TaskSceneView"
    const val TASK_SCENE_DATA = "com.honeyspace.ui.common.taskScene.TaskSceneData"
    const val TOP_TASK_METHOD = "getTopTask"
    const val TOP_TASK_TAKES_DISPLAY = false
    const val FINISH_TAKES_TO_HOME = false

    /**
     * Recents focus needs both the BAKLAVA SDK level and an exact fingerprint match, so a null
     * fingerprint never qualifies.
     */
    @JvmStatic
    fun supportsRecentsFocus(sdk: Int, fingerprint: String?): Boolean =
        sdk == Build.VERSION_CODES.BAKLAVA && fingerprint == FINGERPRINT

    @JvmStatic
    fun supports(
        sdk: Int,
        manufacturer: String?,
        model: String?,
        device: String?,
        display: String?,
    ): Boolean =
        sdk == Build.VERSION_CODES.BAKLAVA
}
