package net.renvezo.oneuihometweaks

import android.app.WallpaperColors

/**
 * Turns a text-colour mode and the wallpaper's colour hints into 1 or 0, or null when no value
 * should be applied.
 */
object ColorPolicy {
    const val AUTO = 0
    const val BLACK = 1
    const val WHITE = 2
    const val OFF = 3
    const val LOCAL = 4

    @JvmStatic
    fun darkValue(mode: Int, supportedWallpaper: Boolean, hints: Int?): Int? {
        // OFF, LOCAL, an unknown mode, an unsupported wallpaper, or AUTO with null hints all give
        // null.
        if (!supportedWallpaper || mode == OFF) return null
        return when (mode) {
            BLACK -> 1
            WHITE -> 0
            AUTO ->
                hints?.let {
                    if ((it and WallpaperColors.HINT_SUPPORTS_DARK_TEXT) != 0) {
                        1
                    } else {
                        0
                    }
                }
            else -> null
        }
    }

    @JvmStatic
    fun isMainHomeEvent(which: Int): Boolean {
        val current = which and 0x3c
        return (which and 1) != 0 &&
            (current == 0 || current == 4)
    }
}
