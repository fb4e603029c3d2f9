/*
 * After a hooked call builds layout params for a child view, sets them up with the slot that the
 * cell's state holds for that view's model. It keeps the scale from argument 5, and only
 * searchable views are matched, through their item id.
 */
package net.renvezo.oneuihometweaks

import android.graphics.Point
import android.view.View
import android.view.ViewGroup
import java.lang.reflect.Method

class LayoutParamsSlotHook(
    private val bridge: DiyGridBridge,
    private val searchable: Class<*>,
    private val viewItemId: Method,
) : ModernHook.Callback() {
    override fun afterHookedMethod(p: ModernHook.Param) {
        if (!bridge.ready || !bridge.enabled || bridge.failed || !DiyGridBridge.onMain() ||
            p.hasThrowable()
        ) {
            return
        }
        try {
            val cell = p.thisObject as ViewGroup
            bridge.register(cell)
            val state = bridge.layouts[p.thisObject]
            val view = p.args[0] as View?
            if (state == null || !searchable.isInstance(view) || !state.valid()) return
            val model = state.models[viewItemId.invoke(view) as Int?]?.get() ?: return
            // Without a stored slot, the params stay as the original call built them.
            val slot = state.position(model) ?: return
            val layout = p.result!!
            bridge.call(
                layout,
                "setup",
                arrayOf(Point::class.java, java.lang.Float.TYPE),
                Point(slot.x(), slot.y()),
                p.args[5],
            )
        } catch (error: Throwable) {
            bridge.disable(error)
        }
    }
}
