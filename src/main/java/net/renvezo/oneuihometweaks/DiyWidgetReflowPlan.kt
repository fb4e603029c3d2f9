/*
 * Plans where to move movable items that overlap widgets on a source page. build picks those
 * items, tries the source page first and then the other pages, and keeps a per-page list of
 * occupied rectangles. It places items largest-first through findSlot, and each placed slot is
 * added to its page's list so later items avoid it. The result is an empty list when nothing
 * overlaps, and null when any item fits nowhere.
 */
package net.renvezo.oneuihometweaks

import kotlin.math.abs

object DiyWidgetReflowPlan {
    data class Bounds(val left: Int, val top: Int, val right: Int, val bottom: Int) {
        val width: Int get() = right - left
        val height: Int get() = bottom - top
        fun at(newLeft: Int, newTop: Int): Bounds =
            Bounds(newLeft, newTop, newLeft + width, newTop + height)

        fun expanded(padding: Int): Bounds =
            Bounds(left - padding, top - padding, right + padding, bottom + padding)

        /**
         * The comparisons are strict, so rectangles that only share an edge, such as right 50
         * against left 50, do not intersect.
         */
        fun intersects(other: Bounds): Boolean =
            left < other.right && right > other.left && top < other.bottom && bottom > other.top
    }

    data class Item(val id: Int, val saved: Bounds, val shown: Bounds = saved, val movable: Boolean = false)
    data class Page(val id: Int, val rank: Int, val width: Int, val height: Int, val widgets: List<Bounds>, val items: List<Item>)
    data class Move(val item: Item, val pageId: Int, val bounds: Bounds)

    fun build(source: Page, otherPages: List<Page>, padding: Int): List<Move>? {
        /**
         * An item counts as displaced if any widget overlaps either its saved or its shown bounds.
         */
        val displaced = source.items
            .filter { it.movable && source.widgets.any { widget -> widget.intersects(it.saved) || widget.intersects(it.shown) } }
            .sortedWith(compareBy<Item>({ it.saved.top }, { it.saved.left }, { it.id }))
        if (displaced.isEmpty()) return emptyList()

        val displacedIds = displaced.map(Item::id).toHashSet()
        /**
         * Since false sorts before true, pages with no widgets and no items come first. Ties go to
         * the smaller rank distance, then the lower rank: with source rank 3, rank 2 precedes rank
         * 4.
         */
        val dynamicNeighbors = otherPages
            .sortedWith(compareBy<Page> { it.widgets.isNotEmpty() || it.items.isNotEmpty() }.thenBy { abs(it.rank - source.rank) }.thenBy { it.rank })
        val pages = listOf(source) + dynamicNeighbors
        val occupied = pages.associateBy(Page::id) { page ->
            buildList {
                addAll(page.widgets)
                page.items.forEach { item ->
                    if (page !== source || item.id !in displacedIds) {
                        add(item.saved)
                        if (item.shown != item.saved) add(item.shown)
                    }
                }
            }.toMutableList()
        }

        val moves = ArrayList<Move>(displaced.size)
        /**
         * Area is computed in Long so that width times height cannot overflow Int.
         */
        displaced.sortedByDescending { it.saved.width.toLong() * it.saved.height }.forEach { item ->
            val move = pages.firstNotNullOfOrNull { page ->
                val used = occupied.getValue(page.id)
                val slot = findSlot(page, used, item.saved, padding) ?: return@firstNotNullOfOrNull null
                used += slot
                Move(item, page.id, slot)
            } ?: return null
            moves += move
        }
        return moves
    }

    // Tries the page edges, the clamped preferred position and the edges of the padded occupied areas,
    // and returns the free position closest to the preferred one.
    private fun findSlot(page: Page, occupied: List<Bounds>, preferred: Bounds, padding: Int): Bounds? {
        // With page width 100, item width 30 and padding 8, maxLeft is 62.
        val maxLeft = page.width - preferred.width - padding
        val maxTop = page.height - preferred.height - padding
        if (maxLeft < padding || maxTop < padding) return null
        val avoid = occupied.map { it.expanded(padding) }
        val xs = sortedSetOf(padding, maxLeft, preferred.left.coerceIn(padding, maxLeft))
        val ys = sortedSetOf(padding, maxTop, preferred.top.coerceIn(padding, maxTop))
        avoid.forEach { blocker ->
            listOf(blocker.left - preferred.width, blocker.right).forEach { if (it in padding..maxLeft) xs += it }
            listOf(blocker.top - preferred.height, blocker.bottom).forEach { if (it in padding..maxTop) ys += it }
        }
        var best: Bounds? = null
        var bestDistance = Long.MAX_VALUE
        ys.forEach { top ->
            xs.forEach { left ->
                val distance = (left.toLong() - preferred.left).let { it * it } + (top.toLong() - preferred.top).let { it * it }
                // The strict less-than keeps the first free candidate among equal distances,
                // scanning top then left in ascending order.
                if (distance < bestDistance) {
                    val candidate = preferred.at(left, top)
                    if (avoid.none { candidate.intersects(it) }) {
                        best = candidate
                        bestDistance = distance
                    }
                }
            }
        }
        return best
    }
}
