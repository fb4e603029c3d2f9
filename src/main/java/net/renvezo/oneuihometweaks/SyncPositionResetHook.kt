/*
 * Before each main-thread call, clears the editor's stored snap remainder and restarts edit
 * logging.
 */
package net.renvezo.oneuihometweaks

class SyncPositionResetHook(
    private val bridge: DiyGridBridge,
) : ModernHook.Callback() {
    override fun beforeHookedMethod(p: ModernHook.Param) {
        if (DiyGridBridge.onMain()) {
            bridge.moveRemainders.remove(p.args[0])
            bridge.editLogCount = 0
        }
    }
}
