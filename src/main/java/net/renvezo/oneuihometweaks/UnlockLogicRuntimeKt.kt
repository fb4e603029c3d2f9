@file:JvmName("UnlockLogicRuntimeKt")

package net.renvezo.oneuihometweaks

/**
 * Throws IllegalStateException outside 0..1, including NaN. Otherwise returns the value.
 */
fun Float.validFraction(): Float {
    check(this in 0f..1f)
    return this
}
