/*
 * Adapts PageBridge.closeForReload into a no-argument function; each invoke calls it once.
 */
package net.renvezo.oneuihometweaks

private class RetirePageBridgeAction(
    private val receiver: PageBridge,
) : () -> Unit {
    override fun invoke() {
        receiver.closeForReload()
    }
}
