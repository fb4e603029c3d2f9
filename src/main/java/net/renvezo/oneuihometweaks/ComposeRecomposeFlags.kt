package net.renvezo.oneuihometweaks

/**
 * Edits the changed flags passed to recomposing code so that the panel-state or tile-modifier
 * argument counts as changed and the body is forced to run.
 */
object ComposeRecomposeFlags {
    private const val MODIFIER_COMPARISON = 48
    private const val MODIFIER_CHANGED = 32
    private const val STATE_COMPARISON = 3072
    private const val STATE_CHANGED = 2048
    private const val FORCE_EXECUTION = 1

    fun panelStateChanged(flags: Int): Int = argumentChanged(flags, STATE_COMPARISON, STATE_CHANGED)

    fun tileModifierChanged(flags: Int, wasDefault: Boolean): Int =
        if (wasDefault) {
            // A default modifier is always marked changed: flags 0 become 33.
            flags and MODIFIER_COMPARISON.inv() or MODIFIER_CHANGED or FORCE_EXECUTION
        } else {
            argumentChanged(flags, MODIFIER_COMPARISON, MODIFIER_CHANGED)
        }

    private fun argumentChanged(flags: Int, comparisonMask: Int, changed: Int): Int =
        (if (flags and comparisonMask == 0) {
            flags
        } else {
            (flags and comparisonMask.inv()) or changed
        }) or FORCE_EXECUTION
}
