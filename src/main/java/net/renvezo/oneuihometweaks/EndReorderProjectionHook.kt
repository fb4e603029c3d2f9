/*
 * Brackets each hooked call with enterProjection and leaveProjection, skipping the ready, failure
 * and thread checks.
 */
package net.renvezo.oneuihometweaks

class EndReorderProjectionHook(
    private val bridge: DiyGridBridge,
) : ModernHook.Callback() {
    override fun beforeHookedMethod(p: ModernHook.Param) {
        bridge.enterProjection(p)
    }

    override fun afterHookedMethod(p: ModernHook.Param) {
        bridge.leaveProjection(p)
    }
}
