/*
 * Adapts DrawerBridge.closeForReload into a no-argument function; each invoke calls it once.
 */
package net.renvezo.oneuihometweaks

private class RetireDrawerBridgeAction(
    private val receiver: DrawerBridge,
) : () -> Unit {
    override fun invoke() {
        receiver.closeForReload()
    }
}
