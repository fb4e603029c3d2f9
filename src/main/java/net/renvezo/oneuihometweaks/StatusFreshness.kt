/*
 * Decides whether a reported status can be trusted, using its timestamp and boot identifier.
 */
package net.renvezo.oneuihometweaks

object StatusFreshness {
    @JvmStatic
    fun usable(
        state: String?,
        reportBoot: Int,
        boot: Int,
        reported: Long,
        now: Long,
        requested: Long
    ): Boolean {
        // A negative reportBoot means the boot is unknown: a known boot must match. ACTIVE and OFF
        // also need a report made no earlier than the request.
        if (reported <= 0L || reported > now) return false
        if (reportBoot >= 0 && reportBoot != boot) return false
        return when (state) {
            "ACTIVE", "OFF" -> reported >= requested
            else -> reportBoot >= 0 && boot >= 0
        }
    }
}
