/*
 * Immutable per-item animation parameters that planHomeItem returns and homeItemFrame reads back.
 */
package net.renvezo.oneuihometweaks

data class UnlockItemPlan(
    val offsetX: Float,
    val offsetY: Float,
    val extraScale: Float,
    val delay: Float,
    val travel: Float,
)
