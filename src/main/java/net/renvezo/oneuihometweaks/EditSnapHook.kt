/*
 * Before a hooked edit move, builds the requested cell position and adds the fraction left from
 * the last snap. It then rounds and snaps through the cell's state, rewrites the target's layout
 * params and suppresses the original call. Sync mode takes the control view's translation minus
 * the stored diff; translate mode adds the float deltas to the layout's current cell.
 * moveRemainders, which SyncPositionResetHook clears, carries the leftovers per editor between
 * calls.
 */
package net.renvezo.oneuihometweaks

import android.graphics.Point
import android.graphics.PointF
import android.view.View
import android.view.ViewGroup
import java.lang.reflect.Field

/**
 * Snaps an edited item to the grid and skips the original move.
 */
class EditSnapHook(
    private val bridge: DiyGridBridge,
    private val isSync: Boolean,
    private val targetDiff: Field,
    private val sticker: Class<*>,
) : ModernHook.Callback() {
    override fun beforeHookedMethod(p: ModernHook.Param) {
        if (!bridge.ready || !bridge.enabled || bridge.failed || bridge.editing || !DiyGridBridge.onMain()) {
            return
        }
        try {
            val cell = p.thisObject as ViewGroup
            bridge.register(cell)
            val state = bridge.layouts[cell] ?: return
            if (!state.valid()) return
            val editor = p.args[0]!!
            val model = state.models[bridge.number(editor, "getId")]?.get()
            if (model == null || !bridge.eligible(model)) return
            val target = (bridge.call(editor, "getTargetView") as View?)!!
            if (target.parent !== cell) return
            val layout = target.layoutParams
            val remainder = bridge.moveRemainders.getOrDefault(editor, PointF())
            val requested = if (isSync) {
                val diff = targetDiff.get(editor) as PointF
                val control = bridge.call(editor, "getControlView") as View
                PointF(control.translationX - diff.x, control.translationY - diff.y)
            } else {
                PointF(
                    bridge.number(layout, "getCellX") + p.args[1] as Float,
                    bridge.number(layout, "getCellY") + p.args[2] as Float,
                )
            }
            // The fraction left over from the previous snap is added back so small moves accumulate.
            val pivot = PointF(
                requested.x + remainder.x,
                requested.y + remainder.y,
            )
            // For example, requested 3.4 plus remainder 0.3 gives pivot 3.7 and anchor 4; if the
            // snap lands on 4, the stored remainder becomes -0.3.
            val anchor = Point(Math.round(pivot.x), Math.round(pivot.y))
            val page = bridge.number(model, "getPageId")
            val snapped = state.snap(model, page, anchor) ?: return
            // Post-increment means only the first four edits after a SyncPositionResetHook reset are
            // logged.
            if (bridge.editLogCount++ < 4) {
                HookEntry.log(
                    "DIY_GRID_EDIT ${if (isSync) "sync" else "translate"} " +
                        "type=${model.javaClass.simpleName} requested=$requested " +
                        "remainder=$remainder snapped=$snapped"
                )
            }
            // Set while setup and fitTargetView run so that a nested edit move returns early; the
            // finally block clears it even on failure.
            bridge.editing = true
            try {
                bridge.call(
                    layout,
                    "setup",
                    arrayOf(Point::class.java, java.lang.Float.TYPE),
                    snapped,
                    bridge.call(layout, "getScale"),
                )
                target.requestLayout()
                // Translate mode fits only when argument 3 is true; sync mode always fits.
                if (isSync || p.args[3] == true) {
                    bridge.call(cell, "fitTargetView", arrayOf(sticker), editor)
                }
                bridge.moveRemainders[editor] = PointF(
                    pivot.x - snapped.x,
                    pivot.y - snapped.y,
                )
                // A null result skips the original move, and it is reached only after setup,
                // fitting and the remainder update succeed.
                p.setResult(null)
            } finally {
                bridge.editing = false
            }
        } catch (error: Throwable) {
            bridge.disable(error)
        }
    }
}
