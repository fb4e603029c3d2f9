/*
 * Draws a static preview of four icons with "Aa" labels over a background that is light on the
 * left half and dark on the right half, clipped to a rounded rectangle. onSizeChanged rebuilds the
 * clip path that onDraw uses. Setting labelMode to a new value redraws the view.
 */
package net.renvezo.oneuihometweaks

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import com.google.android.material.color.MaterialColors

class HomeAppearancePreview(context: Context, attrs: AttributeSet?) :
    View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val clip = Path()
    private val bounds = RectF()
    /**
     * Used to convert dp sizes to pixels.
     */
    private val density = resources.displayMetrics.density
    private val labelFont = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    private val iconTint = MaterialColors.getColor(this, androidx.appcompat.R.attr.colorPrimary)
    private val iconForeground = MaterialColors.getColor(this, com.google.android.material.R.attr.colorOnPrimary)

    /**
     * Mode 1 draws all labels black and mode 2 draws them white. Any other value, including the
     * default 4, draws the first two labels black and the last two white.
     */
    var labelMode = 4
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    init {
        // The view is drawing only, so it is hidden from accessibility services.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        bounds.set(0f, 0f, w.toFloat(), h.toFloat())
        clip.reset()
        clip.addRoundRect(bounds, 24f * density, 24f * density, Path.Direction.CW)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val d = density
        val width = bounds.width()
        val height = bounds.height()
        // save and restore limit the rounded clip to this draw pass.
        canvas.save()
        canvas.clipPath(clip)
        canvas.drawColor(Color.rgb(0xEB, 0xEE, 0xF5))
        // Right half is dark so automatic labels can show both colours.
        paint.color = Color.rgb(0x19, 0x1C, 0x24)
        canvas.drawRect(width / 2f, 0f, width, height, paint)
        repeat(4) { index ->
            val centerX = width * (index + .5f) / 4f
            paint.color = iconTint
            // Each icon is a 38dp by 38dp rounded square that reaches from 30dp above the centre
            // line to 8dp below it.
            canvas.drawRoundRect(
                centerX - 19f * d,
                height / 2f - 30f * d,
                centerX + 19f * d,
                height / 2f + 8f * d,
                12f * d,
                12f * d,
                paint
            )
            paint.color = iconForeground
            canvas.drawCircle(centerX, height / 2f - 11f * d, 7f * d, paint)
            paint.color = when (labelMode) {
                1 -> Color.BLACK
                2 -> Color.WHITE
                else -> if (index < 2) Color.BLACK else Color.WHITE
            }
            paint.textAlign = Paint.Align.CENTER
            paint.typeface = labelFont
            paint.textSize = 16f * d
            // The label baseline sits 31dp below the vertical centre, under the icon.
            canvas.drawText("Aa", centerX, height / 2f + 31f * d, paint)
        }
        canvas.restore()
    }
}
