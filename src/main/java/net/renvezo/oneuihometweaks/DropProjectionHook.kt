/*
 * Registers the cell and calls enterProjection before each hooked call. leaveProjection runs
 * afterwards even when entry was skipped or failed.
 */
package net.renvezo.oneuihometweaks

import android.view.ViewGroup

class DropProjectionHook(
    private val bridge: DiyGridBridge,
) : ModernHook.Callback() {
    override fun beforeHookedMethod(p: ModernHook.Param) {
        if (!bridge.ready || bridge.failed || !DiyGridBridge.onMain()) return
        try {
            val cell = p.thisObject as ViewGroup
            bridge.register(cell)
            bridge.enterProjection(p)
        } catch (error: Throwable) {
            bridge.disable(error)
        }
    }

    override fun afterHookedMethod(p: ModernHook.Param) {
        bridge.leaveProjection(p)
    }
}
