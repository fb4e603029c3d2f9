/*
 * Mutable holder of four floats, each starting at zero.
 */
package net.renvezo.oneuihometweaks

class UnlockAppFrame {
    var lift = 0f
    var zoom = 0f
    var drop = 0f
    var wallpaperZoom = 0f
}
