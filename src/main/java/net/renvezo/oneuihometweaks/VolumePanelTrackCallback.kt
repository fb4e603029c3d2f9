/*
 * After each VolumePanelImpl constructor finishes without throwing, it stores the instance as
 * VolumeHooks.panel and remembers it under "volume-panel" for later activations.
 */
package net.renvezo.oneuihometweaks

import java.lang.ref.WeakReference

internal class VolumePanelTrackCallback(private val hooks: VolumeHooks) : ModernHook.Callback() {
    override fun afterHookedMethod(param: ModernHook.Param) {
        if (param.hasThrowable()) return
        param.thisObject?.let {
            hooks.panel = WeakReference(it)
            SystemUiLiveObjects.remember("volume-panel", it)
        }
    }
}
