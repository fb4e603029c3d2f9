/*
 * Mutable result object that lockscreenFrame fills, starting at slide 0 and alpha 1.
 */
package net.renvezo.oneuihometweaks

class UnlockLockscreenFrame {
    var slide = 0f
    var alpha = 1f
}
