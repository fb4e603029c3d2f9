/*
 * Adapts DiyGridBridge.closeForReload into a no-argument function; each invoke calls it once.
 */
package net.renvezo.oneuihometweaks

private class RetireDiyGridBridgeAction(
    private val receiver: DiyGridBridge,
) : () -> Unit {
    override fun invoke() {
        receiver.closeForReload()
    }
}
