/*
 * Before setRealTimeBlur runs on a volume panel view while a mode is set, it overwrites the fourth
 * argument, an int, with the VolumeHooks preset. Any error disables the volume hooks.
 */
package net.renvezo.oneuihometweaks

import android.view.View

internal class RealTimeBlurCallback(private val hooks: VolumeHooks) : ModernHook.Callback() {
    override fun beforeHookedMethod(param: ModernHook.Param) {
        if (!hooks.failed && hooks.mode != 0 && (param.args[0] as? View)?.let(hooks::volumeView) == true) {
            runCatching { param.args[3] = hooks.selectedPreset() }
                .onFailure { hooks.disable(it) }
        }
    }
}
