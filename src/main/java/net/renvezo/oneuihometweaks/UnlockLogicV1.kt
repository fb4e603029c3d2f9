/*
 * Contract for swappable unlock animation logic. It supplies stage durations, wallpaper zoom and
 * opacity curves, and per-item plans, and writes frame results into objects supplied by the
 * caller.
 */
package net.renvezo.oneuihometweaks

interface UnlockLogicV1 {
    /**
     * Values overlap (HOME and ICON are 0, WIDGET and WALLPAPER 1, DOCK and LOCKSCREEN 2), so
     * these form separate numbering sets.
     */
    companion object {
        const val HOME = 0

        const val ICON = 0

        const val WIDGET = 1

        const val DOCK = 2

        const val APP = 3

        const val WALLPAPER = 1

        const val LOCKSCREEN = 2
    }

    val apiVersion: Int
        get() = 1

    fun duration(stage: Int): Long

    fun wallpaperZoom(): Float

    fun wallpaperProgress(progress: Float): Float

    fun appOpacity(progress: Float): Float

    fun homeOpacity(progress: Float): Float

    fun appFrame(progress: Float, out: UnlockAppFrame)

    fun lockscreenFrame(progress: Float, out: UnlockLockscreenFrame)

    fun planHomeItem(
        kind: Int,
        dx: Float,
        dy: Float,
        radius: Float,
        density: Float,
    ): UnlockItemPlan

    fun homeItemFrame(plan: UnlockItemPlan, progress: Float, out: UnlockItemFrame)
}
