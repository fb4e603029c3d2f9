/*
 * Puts an ImageView at a fixed size into its FrameLayout host, at the content rectangle's top
 * leading corner, by measuring and laying it out directly. create checks the view and host and
 * captures the current params. Until the caller installs new default params of the target size,
 * handlesRequest and apply both decline. After that, handlesRequest claims layout requests coming
 * from the host or the view and records that it did.
 */
package net.renvezo.oneuihometweaks

import android.graphics.Rect
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

internal class SearchBackgroundPlacement private constructor(
    private val host: FrameLayout,
    private val view: ImageView,
    private val width: Int, private val height: Int,
    private val left: Int, private val top: Int,
    private val previousParams: FrameLayout.LayoutParams,
) {
    /**
     * This is set once a request has been claimed and is never reset here.
     */
    var skippedRequest = false
        private set

    fun handlesRequest(requester: Any?): Boolean {
        if (
            (requester !== host && requester !== view) ||
            !hasStockParams()
        ) return false
        skippedRequest = true
        return true
    }

    fun apply(): Boolean {
        if (
            !hasStockParams() || view.visibility == View.GONE ||
            view.parent !== host
        ) return false
        // forceLayout makes measure recompute instead of reusing a cached result; any size other
        // than the exact specs aborts before layout.
        view.forceLayout()
        view.measure(
            View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY),
        )
        if (view.measuredWidth != width || view.measuredHeight != height) return false
        view.layout(left, top, left + width, top + height)
        return true
    }

    private fun hasStockParams(): Boolean {
        val params = view.layoutParams as? FrameLayout.LayoutParams ?: return false
        // The params must be a new instance, because the captured ones had a different size; a
        // match here means the target params were installed.
        return params !== previousParams &&
            params.defaultPlacement() &&
            params.width == width && params.height == height
    }

    companion object {
        fun create(
            host: FrameLayout,
            view: ImageView,
            width: Int,
            height: Int,
            content: Rect,
        ): SearchBackgroundPlacement? {
            val params = view.layoutParams as? FrameLayout.LayoutParams ?: return null
            // Params that already have the target size, a non-positive size, or a size that does
            // not fit content all yield no placement.
            if (
                !params.defaultPlacement() ||
                (params.width == width && params.height == height) ||
                width <= 0 || height <= 0 ||
                width > content.width() || height > content.height() ||
                view.parent !== host || !view.isAttachedToWindow ||
                view.visibility == View.GONE || view.adjustViewBounds ||
                host.layoutMode != FrameLayout.LAYOUT_MODE_CLIP_BOUNDS
            ) return null
            // In RTL the view sits against the right edge: with content Rect(24, 100, 1056, 300)
            // and width 600, left is 456 instead of 24, and top is 100 either way.
            val left = if (host.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                content.right - width
            } else {
                content.left
            }
            return SearchBackgroundPlacement(
                host,
                view,
                width,
                height,
                left,
                content.top,
                params,
            )
        }

        /**
         * Default placement means exactly FrameLayout.LayoutParams, unspecified gravity, no
         * relative margins and all four margins zero.
         */
        private fun FrameLayout.LayoutParams.defaultPlacement() =
            javaClass == FrameLayout.LayoutParams::class.java &&
                gravity == FrameLayout.LayoutParams.UNSPECIFIED_GRAVITY && !isMarginRelative &&
                leftMargin == 0 && rightMargin == 0 &&
                topMargin == 0 && bottomMargin == 0
    }
}
