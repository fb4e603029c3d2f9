/*
 * Supplies the SystemUI hook set for API version 1 and installs each hook group in a fixed order;
 * StockSurfaceAnimationHooks is added only on SDK 37.
 */
package net.renvezo.oneuihometweaks

import android.app.Application
import android.os.Build

class SignedSystemUiHooks : SystemUiCodeV1 {
    override val apiVersion: Int
        get() = 1

    override fun install(app: Application, loader: ClassLoader) {
        BackGestureArrowHooks.install(app, loader)
        AppUnlockMotion.install(app, loader)
        if (Build.VERSION.SDK_INT == 37) {
            StockSurfaceAnimationHooks.install(app, loader)
        }
        InteractionRefresh.install(app, loader, false)
        QuickPanelHooks().install(app, loader)
        ClockDateHooks().install(app, loader)
        VolumeHooks().install(app, loader)
    }
}
