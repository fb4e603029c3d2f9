package net.renvezo.oneuihometweaks

/**
 * The quick-panel size rules shared by the app, ConfigProvider and the SystemUI hooks.
 */
object QuickPanelPolicy {
    /** Preference keys and provider columns, in slider order. */
    val KEYS = arrayOf("qs_brightness", "qs_volume", "qs_dark", "qs_sound")

    /** Keeps a stored percent on the sliders' grid: 25..200 in steps of 5, nearest step. */
    fun percent(value: Int): Int = (value.coerceIn(25, 200) + 2) / 5 * 5

    /**
     * What the last recorded configuration changed: which sizes and whether the legacy design.
     * Each record replaces the flags of the one before.
     */
    class RefreshState {
        private var sizes: IntArray? = null
        private var legacy: Boolean? = null
        private val changed = BooleanArray(4)

        @Volatile
        var legacyChanged = false
            private set

        fun record(values: IntArray, legacyDesign: Boolean) {
            val previous = sizes
            for (i in changed.indices) changed[i] = previous == null || previous[i] != values[i]
            legacyChanged = legacy != null && legacy != legacyDesign
            sizes = values.copyOf()
            legacy = legacyDesign
        }

        fun any(): Boolean = legacyChanged || changed.any { it }

        fun size(index: Int): Boolean = changed[index]
    }
}
