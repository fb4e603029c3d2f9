/*
 * Adapts RecentsLiveTileHooks.uninstall into a no-argument function; each invoke calls it once.
 */
package net.renvezo.oneuihometweaks

private class RetireRecentsLiveTileAction(
    private val receiver: RecentsLiveTileHooks,
) : () -> Unit {
    override fun invoke() {
        receiver.uninstall()
    }
}
