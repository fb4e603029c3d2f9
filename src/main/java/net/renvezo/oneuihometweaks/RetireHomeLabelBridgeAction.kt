/*
 * Adapts HomeLabelBridge.closeForReload into a no-argument function; each invoke calls it once.
 */
package net.renvezo.oneuihometweaks

private class RetireHomeLabelBridgeAction(
    private val receiver: HomeLabelBridge,
) : () -> Unit {
    override fun invoke() {
        receiver.closeForReload()
    }
}
