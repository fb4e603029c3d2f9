/*
 * Captures the native brightness and volume bar views from SystemUI by hooking each bar's
 * four-argument updateLayout, then draws those views side by side inside a preview root. The init
 * block installs the hooks. Each hooked call stores that bar's track and button views and then
 * runs the ready callback. ready() reports whether both tracks have been captured, and populate()
 * adds a full-size view that redraws the captured views on every draw pass. The views are painted
 * into that view's canvas, not added to the preview hierarchy, and clear() removes the drawing
 * view.
 */
package net.renvezo.oneuihometweaks

import android.graphics.Canvas
import android.graphics.RectF
import android.view.View
import android.widget.FrameLayout
import net.renvezo.oneuihometweaks.compat.DexSymbols
import net.renvezo.oneuihometweaks.compat.compatibleName

internal class QuickPanelPreviewAndroid16(loader: ClassLoader?, ready: Runnable) :
    QuickPanelNativePreview.Renderer {
    /**
     * Slot 0 holds the brightness bar's views and slot 1 the volume bar's, in the order of the
     * names array.
     */
    private val tracks = arrayOfNulls<View>(2)
    private val buttons = arrayOfNulls<View>(2)

    init {
        val names = arrayOf("BrightnessBar", "VolumeBar")
        for (index in names.indices) {
            val owner = DexSymbols.findClass(
                "com.android.systemui.qs.bar.${names[index]}",
                false,
                loader,
            )
            // If several four-parameter updateLayout methods exist, the last declared one is
            // hooked; if none exists, construction fails.
            val update = owner.declaredMethods.lastOrNull {
                it.compatibleName() == "updateLayout" &&
                    it.parameterCount == 4
            } ?: throw NoSuchMethodException("Native View layout")
            // Capture the bar's native views each time SystemUI lays it out.
            ModernHook.hookMethod(update, object : ModernHook.Callback() {
                @Suppress("UNCHECKED_CAST")
                override fun afterHookedMethod(param: ModernHook.Param) {
                    if (param.hasThrowable()) return
                    (tracks as Array<Any?>)[index] = param.args[if (index == 0) 3 else 2]
                    (buttons as Array<Any?>)[index] = param.args[if (index == 0) 2 else 1]
                    // This runs after every layout pass, not only the first, so the caller can be
                    // notified many times.
                    ready.run()
                }
            })
        }
    }

    /**
     * Only the tracks are required; a missing button leaves its band empty because drawNative
     * skips null views.
     */
    override fun ready(): Boolean =
        tracks[0] != null && tracks[1] != null

    override fun populate(root: FrameLayout?) {
        root!!.addView(object : View(root.context) {
            override fun onDraw(canvas: Canvas) {
                super.onDraw(canvas)
                // Bar 0 takes the left half and bar 1 the right half, with the track in the top
                // 76% and the button in the bottom 24%. For example, a 400x100 view gives bar 1 a
                // track box at x 200, 200 wide and 76 high, and a button box from y 76, 24 high.
                for (index in 0..1) {
                    val left = width * index / 2f
                    // Declared after left so that left still reads the view's full width; from
                    // here on, width means the half width.
                    val width = width / 2f
                    drawNative(
                        canvas,
                        tracks[index],
                        left,
                        0f,
                        width,
                        height * 0.76f,
                    )
                    drawNative(
                        canvas,
                        buttons[index],
                        left,
                        height * 0.76f,
                        width,
                        height * 0.24f,
                    )
                }
            }
        }, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
        ))
    }

    override fun clear(root: FrameLayout?) {
        root!!.removeAllViews()
    }

    companion object {
        // Draws the source view, including its transform, fitted and centered in the given box.
        @JvmStatic
        private fun drawNative(
            canvas: Canvas,
            source: View?,
            left: Float,
            top: Float,
            width: Float,
            height: Float,
        ) {
            source?.let { view ->
                if (view.width <= 0 || view.height <= 0) return
                val bounds = RectF(
                    0f,
                    0f,
                    view.width.toFloat(),
                    view.height.toFloat(),
                )
                // Mapping the view's own size through its matrix gives the box the view covers
                // after scale, rotation and translation, relative to its layout origin.
                view.matrix.mapRect(bounds)
                if (bounds.width() <= 0f || bounds.height() <= 0f) return
                // The uniform fit keeps the aspect ratio. For example, bounds of 300x60 in a
                // 200x76 box give scale min(0.667, 1.267) = 0.667, a drawn size of 200x40, and a
                // vertical centering offset of (76 - 40) / 2 = 18.
                val scale = minOf(
                    width / bounds.width(),
                    height / bounds.height(),
                )
                canvas.save()
                canvas.translate(
                    left + (width - bounds.width() * scale) / 2f,
                    top + (height - bounds.height() * scale) / 2f,
                )
                canvas.scale(scale, scale)
                // This shift moves the transformed box's top-left corner to the origin before the
                // view's own matrix is applied on the next line; the save and restore keep all of
                // this from leaking into the next drawNative call.
                canvas.translate(-bounds.left, -bounds.top)
                canvas.concat(view.matrix)
                view.draw(canvas)
                canvas.restore()
            }
        }
    }
}
