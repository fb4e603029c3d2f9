/*
 * Holds the constants and gates for the supported Android 17 (SDK 37) builds. Two firmware builds
 * share one base build and are each accepted. The launcher classes live in the taskscene package,
 * the top-task method takes a display id, and finishing goes to home. The supports check requires
 * a case-insensitive samsung manufacturer, the exact model and device, and one of the two display
 * builds.
 */
package net.renvezo.oneuihometweaks

internal object Android17Hooks {
    const val BUILD = "CP2A.260605.016.S948QOPU1BZI9"
    const val BZJC_BUILD = "CP2A.260605.016.S948QOPU1BZJC"
    const val FINGERPRINT =
        "samsung/m3qjpnw/m3q:17/CP2A.260605.016/S948QOPU1BZI9_SJP1BZI9:user/release-keys"
    const val BZJC_FINGERPRINT =
        "samsung/m3qjpnw/m3q:17/CP2A.260605.016/S948QOPU1BZJC_SJP1BZJC:user/release-keys"
    const val CANDIDATE_FIRMWARE = "S948QOPU1BZI9"
    const val LAUNCHER_VERSION = 1_800_705_053L
    const val TASK_SCENE_VIEW = "com.honeyspace.common.taskscene.TaskSceneView"
    const val TASK_SCENE_DATA = "com.honeyspace.common.taskscene.TaskSceneData"
    const val TOP_TASK_METHOD = "runningTaskForDisplayId"
    const val TOP_TASK_TAKES_DISPLAY = true
    const val FINISH_TAKES_TO_HOME = true

    /**
     * A null display never matches either build string.
     */
    fun matchesBuild(display: String?): Boolean =
        display == BUILD || display == BZJC_BUILD

    @JvmStatic
    fun supportsRecentsFocus(sdk: Int, fingerprint: String?): Boolean =
        sdk == 37 && (
            fingerprint == FINGERPRINT || fingerprint == BZJC_FINGERPRINT
        )

    @JvmStatic
    fun supports(
        sdk: Int,
        manufacturer: String?,
        model: String?,
        device: String?,
        display: String?,
    ): Boolean =
        sdk == 37 &&
            "samsung".equals(manufacturer, ignoreCase = true) &&
            model == "SM-S948Q" &&
            device == "m3q" &&
            matchesBuild(display)
}
