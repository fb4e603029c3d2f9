/*
 * Pure checks for applying a home layout. Applying needs home resumed, recents not resumed, and
 * the window focused and stable. Bounds must have a clear orientation with no insets on the long
 * sides, and two sizes match only when both are positive and equal.
 */
package net.renvezo.oneuihometweaks

object HomeLayoutPolicy {
    const val SETTLE_MS = 750L
    const val MAX_WAIT_MS = 10_000L

    @JvmStatic
    fun canApply(
        homeResumed: Boolean,
        recentsResumed: Boolean,
        focused: Boolean,
        stable: Boolean,
    ): Boolean = homeResumed && !recentsResumed && focused && stable

    @JvmStatic
    fun consistent(
        width: Int,
        height: Int,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
    ): Boolean {
        // For example, 1080×2340 needs left and right insets of 0, while a square or empty size is
        // never consistent.
        if (width <= 0 || height <= 0 || width == height) return false
        if (width < height) return left == 0 && right == 0
        return top == 0 && bottom == 0
    }

    @JvmStatic
    fun sameBounds(width: Int, height: Int, otherWidth: Int, otherHeight: Int): Boolean =
        width > 0 && height > 0 && width == otherWidth && height == otherHeight
}
