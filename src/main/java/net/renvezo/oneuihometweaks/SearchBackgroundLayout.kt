/*
 * Captures an ImageView's parent, FrameLayout params and paddings at construction. canKeepLayout
 * later reports whether all of them still hold and the view is attached, laid out, not gone and
 * sized exactly to those params.
 */
package net.renvezo.oneuihometweaks

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

/** Snapshot of an ImageView's layout, used to tell whether it is still unchanged. */
internal class SearchBackgroundLayout(
    val view: ImageView,
    val traceName: String,
) {
    private val parent = view.parent
    private val params = view.layoutParams as? FrameLayout.LayoutParams
    private val width = params?.width ?: 0
    private val height = params?.height ?: 0
    private val leftPadding = view.paddingLeft
    private val topPadding = view.paddingTop
    private val rightPadding = view.paddingRight
    private val bottomPadding = view.paddingBottom

    /**
     * Missing or replaced params give false. Requiring a width and height above zero excludes
     * MATCH_PARENT and WRAP_CONTENT, so only fixed sizes pass, and the measured and laid-out sizes
     * must both equal them.
     */
    fun canKeepLayout(): Boolean = params?.let {
        it.javaClass == FrameLayout.LayoutParams::class.java &&
            view.layoutParams === it &&
            view.parent === parent &&
            parent != null &&
            view.isAttachedToWindow &&
            view.isLaidOut &&
            view.visibility != View.GONE &&
            !view.adjustViewBounds &&
            !view.baselineAlignBottom &&
            width > 0 &&
            height > 0 &&
            it.width == width &&
            it.height == height &&
            view.measuredWidth == width &&
            view.measuredHeight == height &&
            view.width == width &&
            view.height == height &&
            view.paddingLeft == leftPadding &&
            view.paddingTop == topPadding &&
            view.paddingRight == rightPadding &&
            view.paddingBottom == bottomPadding
    } == true
}
