/*
 * Adapts LauncherFreeGridShutdownReceivers.close into a no-argument function; each invoke calls it
 * once.
 */
package net.renvezo.oneuihometweaks

private class FreeGridShutdownAction(
    private val receiver: LauncherFreeGridShutdownReceivers,
) : () -> Unit {
    override fun invoke() {
        receiver.close()
    }
}
