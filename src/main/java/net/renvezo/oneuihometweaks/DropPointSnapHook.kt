/*
 * Before a hooked drop on a cell, swaps the requested point argument for the cell state's snapped
 * point. The swap is skipped when the point is unset, the state is invalid or the placement guard
 * refuses. Afterwards the cell's state is marked dirty and a render is queued, whether or not
 * snapping happened.
 */
package net.renvezo.oneuihometweaks

import android.graphics.Point

class DropPointSnapHook(
    private val bridge: DiyGridBridge,
) : ModernHook.Callback() {
    override fun beforeHookedMethod(p: ModernHook.Param) {
        if (!bridge.ready || !bridge.enabled || bridge.failed || !DiyGridBridge.onMain()) {
            return
        }
        val model = p.args[0]!!
        if (!bridge.eligible(model)) {
            return
        }
        try {
            val point = p.args[1] as Point
            // -1 marks a position that has not been chosen yet.
            if (point.x == -1 || point.y == -1) {
                return
            }
            val cell = p.thisObject
            val state = bridge.states[cell] ?: return
            if (!state.valid()) return
            val snapped = state.snap(p.args[0]!!, p.args[2] as Int, point) ?: return
            // Only an explicit false from the guard cancels the snap; a missing guard or a null
            // answer lets it through.
            bridge.widgetPlacementGuard
                ?.permitsSnappedDrop(cell, snapped)
                ?.takeUnless { it }
                ?.let { return }
            p.args[1] = snapped
        } catch (error: Throwable) {
            bridge.disable(error)
        }
    }

    override fun afterHookedMethod(p: ModernHook.Param) {
        if (!bridge.ready || bridge.failed || !DiyGridBridge.onMain()) {
            return
        }
        bridge.states[p.thisObject]?.dirty = true
        bridge.queueRender()
    }
}
