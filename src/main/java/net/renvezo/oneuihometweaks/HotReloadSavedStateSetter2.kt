/*
 * Adapts a hot-reload parameter's setSavedInstanceState into a one-argument function that passes
 * the given state, null included, straight through.
 */
package net.renvezo.oneuihometweaks

import io.github.libxposed.api.XposedModuleInterface

private class HotReloadSavedStateSetter2(
    private val receiver: XposedModuleInterface.HotReloadingParam,
) : (Any?) -> Unit {
    override fun invoke(savedInstanceState: Any?) {
        receiver.setSavedInstanceState(savedInstanceState)
    }
}
