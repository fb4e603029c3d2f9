/*
 * Before the hooked call runs, records grouped scopes and flags a size refresh.
 */
package net.renvezo.oneuihometweaks

class BarHookCallback(
    private val grouped: Boolean,
    private val host: QuickPanelAndroid17,
    private val kind: Int,
) : ModernHook.Callback() {
    override fun beforeHookedMethod(p: ModernHook.Param) {
        if (grouped && host.owner.legacy()) host.groupedScopes[p.args[0]] = true
        if (host.owner.needsSizeRefresh(kind)) {
            // Set the lowest flag bit of the fifth argument
            p.args[4] = p.args[4] as Int or 1
        }
    }
}
