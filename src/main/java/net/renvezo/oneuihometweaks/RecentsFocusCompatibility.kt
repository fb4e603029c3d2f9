/*
 * Accepts backend replies at protocol 1, or legacy protocol 0 from builds 31 to 34.
 */
package net.renvezo.oneuihometweaks

object RecentsFocusCompatibility {
    const val PROTOCOL_VERSION = 1

    fun accepts(protocol: Int, build: Int): Boolean =
        if (protocol == PROTOCOL_VERSION) true
        else protocol == 0 && build in 31..34
}
