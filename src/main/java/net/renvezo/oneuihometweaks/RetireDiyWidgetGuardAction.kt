/*
 * Adapts DiyWidgetPlacementGuard.closeForReload into a no-argument function; each invoke calls it
 * once.
 */
package net.renvezo.oneuihometweaks

private class RetireDiyWidgetGuardAction(
    private val receiver: DiyWidgetPlacementGuard,
) : () -> Unit {
    override fun invoke() {
        receiver.closeForReload()
    }
}
