/*
 * Adapts DiyGridBridge.widgetPlacementChanged into a no-argument function; each invoke calls it
 * once.
 */
package net.renvezo.oneuihometweaks

private class WidgetPlacementChangedAction(
    private val receiver: DiyGridBridge,
) : () -> Unit {
    override fun invoke() {
        receiver.widgetPlacementChanged()
    }
}
