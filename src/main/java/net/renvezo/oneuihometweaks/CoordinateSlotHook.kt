/*
 * Replaces a hooked coordinate getter's result with the x or y of the slot that a registered state
 * gives that exact model object. It does this only inside a projection on the main thread, and any
 * failure disables the bridge.
 */
package net.renvezo.oneuihometweaks

import java.util.ArrayList

class CoordinateSlotHook(
    private val bridge: DiyGridBridge,
    private val coordinate: String,
) : ModernHook.Callback() {
    override fun afterHookedMethod(p: ModernHook.Param) {
        if (!bridge.ready || !bridge.enabled || bridge.failed || p.hasThrowable() ||
            !DiyGridBridge.onMain() || bridge.projectionDepth == 0 || !bridge.eligible(p.thisObject!!)
        ) {
            return
        }
        try {
            for (state in ArrayList(bridge.states.values)) {
                val model = state.models[bridge.number(p.thisObject!!, "getId")]
                    ?.get() ?: continue
                // The id lookup can return a different object that shares the id, so identity is
                // required before the slot is used.
                if (model !== p.thisObject || !state.valid()) continue
                val slot = state.position(p.thisObject!!) ?: return
                // Any coordinate name other than "getX" yields the y value.
                p.result = if (coordinate == "getX") slot.x() else slot.y()
                return
            }
        } catch (error: Throwable) {
            bridge.disable(error)
        }
    }
}
