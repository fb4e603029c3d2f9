/*
 * Adapts HookEntry.closeLauncher into a no-argument function; each invoke calls it once.
 */
package net.renvezo.oneuihometweaks

private class CloseLauncherAction(
    private val receiver: HookEntry,
) : () -> Unit {
    override fun invoke() {
        receiver.closeLauncher()
    }
}
