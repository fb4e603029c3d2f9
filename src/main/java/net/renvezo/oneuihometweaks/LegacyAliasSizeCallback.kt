/*
 * In legacy mode, answers a hooked call whose first argument has an alias with either the alias's
 * packed width and height or its offset, as chosen by the width flag.
 */
package net.renvezo.oneuihometweaks

internal class LegacyAliasSizeCallback(
    private val owner: QuickPanelHooks,
    private val constants: QuickPanelLegacyLayout,
    private val width: Boolean,
) : ModernHook.Callback() {

    override fun beforeHookedMethod(param: ModernHook.Param) {
        if (!owner.legacy()) return
        val actual = constants.aliases[param.args[0]] ?: return
        try {
            param.setResult(
                if (width) {
                    QuickPanelLegacyLayout.pack(constants.width.getInt(actual), constants.height.getInt(actual))
                } else {
                    constants.offset.getLong(actual)
                },
            )
        } catch (e: Throwable) {
            // A failing field read leaves the result unset and passes the error to the owner.
            owner.stopLegacy(e)
        }
    }
}
