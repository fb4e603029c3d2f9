/*
 * Pairs enterProjection before each hooked call with leaveProjection after it, unconditionally and
 * without catching errors.
 */
package net.renvezo.oneuihometweaks

class FindDropProjectionHook(
    private val bridge: DiyGridBridge,
) : ModernHook.Callback() {
    override fun beforeHookedMethod(p: ModernHook.Param) {
        bridge.enterProjection(p)
    }

    override fun afterHookedMethod(p: ModernHook.Param) {
        bridge.leaveProjection(p)
    }
}
