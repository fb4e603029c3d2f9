/*
 * After a hooked call on a registered cell returns an iterable of models, binds them into that
 * cell's state. It queues a render if binding left the state dirty and does nothing while the
 * bridge is gathering.
 */
package net.renvezo.oneuihometweaks

class ItemsBindHook(
    private val bridge: DiyGridBridge,
) : ModernHook.Callback() {
    override fun afterHookedMethod(p: ModernHook.Param) {
        if (!bridge.ready || bridge.failed || bridge.gathering ||
            p.hasThrowable() || !DiyGridBridge.onMain()
        ) {
            return
        }
        val state = bridge.states[p.thisObject]
        if (state == null) return
        val models = p.result as? Iterable<*> ?: return
        try {
            state.bind(models)
            if (state.dirty) bridge.queueRender()
        } catch (error: Throwable) {
            bridge.disable(error)
        }
    }
}
