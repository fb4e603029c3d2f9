package com.android.systemui.shared.system.smartspace

/** Stands in for the launcher's unlock animation interface: HomeUnlockMotion binds a controller extending its Stub. */
interface ILauncherUnlockAnimationController {
    abstract class Stub : ILauncherUnlockAnimationController
}
