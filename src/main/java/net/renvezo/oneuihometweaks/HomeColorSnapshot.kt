/*
 * Holds the label colour (font) and the status bar colour, each resolved by ColorPolicy.darkValue
 * from its own mode plus the shared wallpaper support flag and hints.
 */
package net.renvezo.oneuihometweaks

data class HomeColorSnapshot(val font: Int?, val status: Int?) {
    companion object {
        fun resolve(labelMode: Int, statusMode: Int, supportedWallpaper: Boolean, hints: Int?) =
            HomeColorSnapshot(
                ColorPolicy.darkValue(labelMode, supportedWallpaper, hints),
                ColorPolicy.darkValue(statusMode, supportedWallpaper, hints),
            )
    }
}
