package net.renvezo.oneuihometweaks

/**
 * Output filled by homeItemFrame. Defaults mean no offset, no scaling and fully opaque.
 */
class UnlockItemFrame {
    var x = 0f
    var y = 0f
    var scale = 1f
    var alpha = 1f
}
