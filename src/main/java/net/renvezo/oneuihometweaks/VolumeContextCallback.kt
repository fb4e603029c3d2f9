/*
 * After VolumeDependency.get(Context.class) returns, it swaps the Context handed out while either
 * volume window is being built. The new context is a wrapper whose night-mode bits follow
 * VolumeHooks.mode. Other callers, mode 0, a failed state or a thrown result keep the original.
 * Any error disables the volume hooks.
 */
package net.renvezo.oneuihometweaks

import android.content.Context
import android.content.res.Configuration
import android.content.res.Configuration.UI_MODE_NIGHT_MASK
import android.content.res.Configuration.UI_MODE_NIGHT_NO
import android.content.res.Configuration.UI_MODE_NIGHT_YES
import android.view.ContextThemeWrapper

internal class VolumeContextCallback(private val hooks: VolumeHooks) : ModernHook.Callback() {
    override fun afterHookedMethod(param: ModernHook.Param) {
        if (hooks.failed || hooks.mode == 0 || param.hasThrowable() || param.args[0] != Context::class.java) return
        val base = param.result as? Context ?: return
        try {
            // Only contexts requested while a volume window is being constructed get the forced night mode.
            Thread.currentThread().stackTrace.any {
                (it.className == "com.android.systemui.volume.view.standard.VolumePanelWindow" ||
                    it.className == "com.android.systemui.volume.view.expand.VolumePanelExpandWindow") &&
                    it.methodName == "<init>"
            } || return
            val configuration = Configuration(base.resources.configuration)
            // Only the night bits change. Example: uiMode 0x21 in mode 1 gives (0x21 and
            // 0x30.inv()) or 0x10 = 0x11.
            configuration.uiMode = (configuration.uiMode and UI_MODE_NIGHT_MASK.inv()) or
                if (hooks.mode == 2) UI_MODE_NIGHT_YES else UI_MODE_NIGHT_NO
            val wrapped = ContextThemeWrapper(base.createConfigurationContext(configuration), 0)
            // Copies the base theme's attributes, then rebases them so they resolve against the
            // new night configuration.
            wrapped.theme.setTo(base.theme)
            wrapped.theme.rebase()
            param.result = wrapped
            HookEntry.log("VOLUME_CONTEXT mode=${hooks.mode}")
        } catch (throwable: Throwable) {
            hooks.disable(throwable)
        }
    }
}
