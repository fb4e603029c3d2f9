/*
 * In legacy mode, returns the alias mapped from the first argument in place of the hooked call's
 * result, if one exists.
 */
package net.renvezo.oneuihometweaks

internal class LegacyAliasCallback(
    private val owner: QuickPanelHooks,
    private val constants: QuickPanelLegacyLayout,
) : ModernHook.Callback() {

    override fun beforeHookedMethod(param: ModernHook.Param) {
        if (!owner.legacy()) return
        constants.aliases[param.args[0]]?.let(param::setResult)
    }
}
