/*
 * Pure helpers that treat interaction modes 2 and 3 as gesture navigation and combine that with a
 * hint and flags.
 */
package net.renvezo.oneuihometweaks

import android.content.Context

object NavigationPolicy {
    @JvmStatic
    fun gestures(context: Context): Boolean =
        try {
            val resources = context.resources
            val id = resources.getIdentifier("config_navBarInteractionMode", "integer", "android")
            // A missing resource id (0) maps to -1, so the result is false; any RuntimeException
            // also yields false.
            val mode = if (id == 0) -1 else resources.getInteger(id)
            mode == 2 || mode == 3
        } catch (e: RuntimeException) {
            false
        }

    @JvmStatic
    fun hide(enabled: Boolean, mode: Int, hint: Int, mainFullscreen: Boolean): Boolean =
        enabled && mainFullscreen && (mode == 2 || mode == 3) && hint == 1

    /**
     * Outside modes 2 and 3 the native visibility passes through unchanged; inside them, hint 0
     * forces false.
     */
    @JvmStatic
    fun restoreVisible(nativeVisible: Boolean, mode: Int, hint: Int): Boolean =
        nativeVisible && (mode != 2 && mode != 3 || hint != 0)
}
