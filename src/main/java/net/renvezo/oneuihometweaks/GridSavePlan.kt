package net.renvezo.oneuihometweaks

import java.security.MessageDigest

/**
 * The grid positions a save would write: one entry per item, with its page, the projected x/y
 * and the saved (old) x/y. Read record-style by GridSaveCoordinator and the app.
 */
internal class GridSavePlan(val entries: List<Entry>) {
    class Entry(val id: Int, val page: Int, val x: Int, val y: Int, val oldX: Int, val oldY: Int) {
        fun id(): Int = id
        fun page(): Int = page
        fun x(): Int = x
        fun y(): Int = y
        fun oldX(): Int = oldX
        fun oldY(): Int = oldY
    }

    /** Items whose position changes. */
    fun changed(): Int = entries.count { it.x != it.oldX || it.y != it.oldY }

    /** Distinct pages holding a changed item. */
    fun pages(): Int = entries.filter { it.x != it.oldX || it.y != it.oldY }.map { it.page }.distinct().size

    /**
     * SHA-256 over the entries sorted by id, as 64 lowercase hex characters. The same entries in
     * any order give the same value, and any changed number gives another, so a confirmed
     * preview can be matched against the plan at save time.
     */
    fun fingerprint(): String {
        val text = entries.sortedWith(compareBy({ it.id }, { it.page }, { it.x }, { it.y }, { it.oldX }, { it.oldY }))
            .joinToString(";") { "${it.id},${it.page},${it.x},${it.y},${it.oldX},${it.oldY}" }
        return MessageDigest.getInstance("SHA-256").digest(text.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }
}
