/*
 * After getSingleColorStateList returns, it recolors the listed foreground resources on the
 * default display. Mode 1 gives dark grey and mode 2 gives near-white, and the original alpha is
 * kept.
 */
package net.renvezo.oneuihometweaks

import android.content.Context
import android.content.res.ColorStateList
import android.view.Display

internal class SingleColorCallback(
    private val hooks: VolumeHooks,
    private val foreground: Set<String>,
) : ModernHook.Callback() {
    override fun afterHookedMethod(param: ModernHook.Param) {
        if (hooks.failed || hooks.mode == 0 || param.hasThrowable()) return
        val original = param.result as? ColorStateList ?: return
        runCatching {
            val context = param.args[1] as Context
            if (context.display?.displayId != Display.DEFAULT_DISPLAY) return
            val name = context.resources.getResourceEntryName(param.args[0] as Int)
            if (name !in foreground) return
            // Keep the original alpha, replace the RGB part.
            val rgb = if (hooks.mode == 1) 0x252525 else 0xf5f5f5
            // Example: in mode 1, an original default color 0x80FFFFFF becomes 0x80252525. Only
            // the default color is read, so the result is a single-color list.
            param.result = ColorStateList.valueOf((original.defaultColor and 0xFF000000.toInt()) or rgb)
        }.onFailure { hooks.disable(it) }
    }
}
