/*
 * Adapts GridSaveCoordinator.closeForReload into a no-argument function; each invoke calls it
 * once.
 */
package net.renvezo.oneuihometweaks

private class RetireGridSaveCoordinatorAction(
    private val receiver: GridSaveCoordinator,
) : () -> Unit {
    override fun invoke() {
        receiver.closeForReload()
    }
}
