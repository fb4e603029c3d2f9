package net.renvezo.oneuihometweaks

/**
 * Finds the time prefix and the date suffix of the native Quick Panel clock text
 * (`<time><separator><date>`), so the date can be moved in front of the time.
 */
object ClockDateOrder {
    /** `text[0, timeEnd)` is the time, `text[timeEnd, dateStart)` the separator, `text[dateStart, end)` the date. */
    data class Parts(private val timeEnd: Int, private val dateStart: Int) {
        fun timeEnd(): Int = timeEnd
        fun dateStart(): Int = dateStart
    }

    /**
     * Returns null unless the text starts with the visible or spoken time, ends with the date, and
     * the two are parted by a separator of spaces or punctuation only. Text that is just the time
     * (date switched off) or that already puts the date first has no parts.
     */
    fun parts(text: String, visibleTime: String, spokenTime: String, date: String): Parts? {
        if (date.isEmpty() || !text.endsWith(date)) return null
        val dateStart = text.length - date.length
        // The longer time form is tried first, so a time that prefixes the other is not cut short.
        return listOf(visibleTime, spokenTime)
            .filter { it.isNotEmpty() && text.startsWith(it) }
            .sortedByDescending { it.length }
            .firstOrNull { time ->
                time.length < dateStart && text.substring(time.length, dateStart).none(Char::isLetterOrDigit)
            }
            ?.let { Parts(it.length, dateStart) }
    }
}
