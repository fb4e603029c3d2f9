package net.renvezo.oneuihometweaks

/**
 * Pure planner for the DIY icon grid: anchors free-grid items to the slots of an evenly spaced
 * icon grid, at most one item per slot. Coordinates are the free grid's own cell units.
 */
internal object GridSnapPlan {
    /**
     * An item at a position: the saved position on input, its slot on output. Callers read it
     * record-style (id(), x(), y()).
     */
    class Item(val id: Int, val x: Int, val y: Int) {
        fun id(): Int = id
        fun x(): Int = x
        fun y(): Int = y
    }

    /**
     * A page of width x height units holding cells of cellWidth x cellHeight. Columns and rows are
     * as many whole cells as fit; the first and last sit on the page edges and the rest are spread
     * evenly between. For example, width 1000 and cell 200 give 5 columns at 0, 200, .., 800.
     */
    class Grid(val width: Int, val height: Int, val cellWidth: Int, val cellHeight: Int) {
        val columns = (width / cellWidth.coerceAtLeast(1)).coerceAtLeast(1)
        val rows = (height / cellHeight.coerceAtLeast(1)).coerceAtLeast(1)

        fun x(column: Int): Int = spread(column, columns, width - cellWidth)

        fun y(row: Int): Int = spread(row, rows, height - cellHeight)

        private fun spread(index: Int, count: Int, room: Int): Int =
            if (count == 1) 0 else (room.coerceAtLeast(0).toLong() * index / (count - 1)).toInt()

        internal fun slots(): List<Item> = (0 until rows).flatMap { row ->
            (0 until columns).map { column -> Item(row * columns + column, x(column), y(row)) }
        }
    }

    private fun distance(a: Item, x: Int, y: Int): Long =
        (a.x.toLong() - x).let { it * it } + (a.y.toLong() - y).let { it * it }

    /**
     * Gives each item the nearest free slot; the closest item-slot pairs are taken first, so an
     * item already near a slot keeps it. Ties go to the lower item id, then the lower slot (top
     * row first). Items left over when the grid is full get no slot and keep their position.
     * The result maps item id to its slot.
     */
    fun place(grid: Grid, items: List<Item>): Map<Int, Item> {
        val slots = grid.slots()
        val pairs = ArrayList<Triple<Long, Item, Item>>(items.size * slots.size)
        for (item in items.distinctBy { it.id }) {
            for (slot in slots) pairs += Triple(distance(item, slot.x, slot.y), item, slot)
        }
        pairs.sortWith(compareBy<Triple<Long, Item, Item>>({ it.first }, { it.second.id }, { it.third.id }))
        val placed = LinkedHashMap<Int, Item>()
        val taken = HashSet<Int>()
        for ((_, item, slot) in pairs) {
            if (item.id in placed || slot.id in taken) continue
            placed[item.id] = Item(item.id, slot.x, slot.y)
            taken += slot.id
        }
        return placed
    }

    /**
     * The slot nearest to anchor that no other item holds, or null when every slot is held.
     * Equal distances keep the top row first, then the left column.
     */
    fun snap(grid: Grid, anchor: Item, held: Collection<Item>): Item? {
        val occupied = held.filter { it.id != anchor.id }.mapTo(HashSet()) { it.x to it.y }
        return grid.slots()
            .filter { (it.x to it.y) !in occupied }
            .minWithOrNull(compareBy<Item>({ distance(it, anchor.x, anchor.y) }, { it.id }))
            ?.let { Item(anchor.id, it.x, it.y) }
    }
}
