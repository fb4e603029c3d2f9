/*
 * Remembers a ViewGroup's size, child count and display configuration, so callers can run costly
 * layout work only when any of these change between update calls.
 */
package net.renvezo.oneuihometweaks

import android.view.ViewGroup

class WorkspaceGeometry {
    /**
     * The -1 start values match no real width or child count, so the first update on a laid-out
     * view returns true.
     */
    private var width = -1
    private var height = -1
    private var children = -1
    private var orientation = -1
    private var widthDp = -1
    private var heightDp = -1
    private var densityDpi = -1

    fun update(view: ViewGroup): Boolean {
        val configuration = view.resources.configuration
        if (
            width == view.width &&
            height == view.height &&
            children == view.childCount &&
            orientation == configuration.orientation &&
            widthDp == configuration.screenWidthDp &&
            heightDp == configuration.screenHeightDp &&
            densityDpi == configuration.densityDpi
        ) {
            // False means nothing changed since the last call; otherwise all seven values are
            // stored and true is returned, so rotating the screen swaps width and height and
            // yields true once.
            return false
        }
        width = view.width
        height = view.height
        children = view.childCount
        orientation = configuration.orientation
        widthDp = configuration.screenWidthDp
        heightDp = configuration.screenHeightDp
        densityDpi = configuration.densityDpi
        return true
    }
}
