package net.renvezo.oneuihometweaks

import android.view.KeyEvent
import android.view.MotionEvent
import kotlin.math.abs

/**
 * Reads the native navigation gestures over a held live tile in root coordinates: a swipe up from
 * the bottom region is Home, an inward swipe from a side region is Back. A gesture is tracked by
 * its down time. The down and the moves inside the slop reach the view; the move that crosses the
 * slop in a region's direction returns the command unconsumed (the caller turns it into a cancel
 * for the view), and every later event of that gesture is consumed.
 */
internal class RecentsNavigationGesture(
    private val width: Int,
    private val height: Int,
    private val leftInset: Int,
    private val rightInset: Int,
    private val bottomInset: Int,
    private val touchSlop: Int,
) {
    class Decision(private val consume: Boolean, private val command: Int) {
        fun consume() = consume
        fun command() = command
    }

    private var downTime = Long.MIN_VALUE
    private var startX = 0f
    private var startY = 0f
    private var home = false
    private var left = false
    private var right = false
    private var fired = false

    init {
        require(width > 0 && height > 0 && touchSlop > 0 && bottomInset in 1 until height) { "Invalid navigation bounds" }
        require(leftInset > 0 && rightInset > 0 && leftInset + rightInset < width) { "Native back regions unusable" }
    }

    fun event(downTime: Long, actionMasked: Int, pointerCount: Int, x: Float, y: Float): Decision {
        if (actionMasked == MotionEvent.ACTION_DOWN) {
            this.downTime = downTime
            startX = x
            startY = y
            home = y >= height - bottomInset
            left = x < leftInset
            right = x >= width - rightInset
            fired = false
            return NONE
        }
        if (downTime != this.downTime) return NONE
        val ends = actionMasked == MotionEvent.ACTION_UP || actionMasked == MotionEvent.ACTION_CANCEL
        if (ends) this.downTime = Long.MIN_VALUE
        if (fired) return CONSUME
        // A second pointer or an end before the slop leaves the gesture to the view.
        if (pointerCount != 1 || ends) {
            this.downTime = Long.MIN_VALUE
            return NONE
        }
        if (actionMasked != MotionEvent.ACTION_MOVE) return NONE
        val dx = x - startX
        val dy = y - startY
        if (abs(dx) < touchSlop && abs(dy) < touchSlop) return NONE
        val decision = when {
            home && -dy >= touchSlop && -dy > abs(dx) -> HOME
            left && dx >= touchSlop && dx > abs(dy) -> BACK
            right && -dx >= touchSlop && -dx > abs(dy) -> BACK
            // Past the slop in no region's direction: the view keeps the gesture.
            else -> null
        }
        if (decision == null) this.downTime = Long.MIN_VALUE else fired = true
        return decision ?: NONE
    }

    companion object {
        val NONE = Decision(false, 0)
        private val CONSUME = Decision(true, 0)
        private val HOME = Decision(false, KeyEvent.KEYCODE_HOME)
        private val BACK = Decision(false, KeyEvent.KEYCODE_BACK)
    }
}
