/*
 * Counts quick crashes that happen one after another toward a safe-mode threshold.
 */
package net.renvezo.oneuihometweaks

/**
 * Startup guard policy: only crashes that follow the previous start quickly accumulate.
 */
object StartupPolicy {
    private const val SAFE_MODE_THRESHOLD = 3
    private const val QUICK_CRASH_WINDOW_MS = 10 * 60 * 1000L

    enum class Exit {
        CRASH,
        INTENTIONAL,
        UNKNOWN
    }

    @JvmStatic
    fun nextCount(
        previousCount: Int,
        healthy: Boolean,
        previousElapsed: Long,
        elapsed: Long,
        exit: Exit
    ): Int {
        val previous = previousCount.coerceIn(0, SAFE_MODE_THRESHOLD)
        if (healthy) return 0
        // Example: a previous count of 2 with a CRASH exit 60,000 ms after the previous start
        // gives 3; further crashes stay at 3. A healthy start, a non-crash exit, an elapsed value
        // lower than before, or a gap over ten minutes resets the count to 0.
        if (previousElapsed <= 0L ||
            elapsed < previousElapsed ||
            elapsed - previousElapsed > QUICK_CRASH_WINDOW_MS ||
            exit != Exit.CRASH
        ) {
            return 0
        }

        return (previous + 1).coerceAtMost(SAFE_MODE_THRESHOLD)
    }
}
