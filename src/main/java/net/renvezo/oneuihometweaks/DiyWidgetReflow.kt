/*
 * Watches a launcher workspace and, once layout has been quiet for a short moment, moves free-grid
 * items off the visible page's DIY widgets, onto the same page or onto another page of the same
 * size. Layout and window-focus listeners call schedule, which posts one delayed run of work. That
 * run calls repair, which reads page views and item models through reflection, builds plan pages
 * with snapshot and asks DiyWidgetReflowPlan for moves. repair then writes the moves through the
 * launcher's own update method and restores the old positions if that fails. The map fixed holds
 * the applied positions for preservesPosition. Any failure sets failed, which turns the class off
 * for good, and everything runs on the main looper.
 */
package net.renvezo.oneuihometweaks

import android.content.res.Configuration
import android.graphics.Rect
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.view.Display
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver

import java.lang.ref.WeakReference

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt

import net.renvezo.oneuihometweaks.compat.DexSymbols
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredMethod
import net.renvezo.oneuihometweaks.compat.compatibleMethod

/**
 * isWidget marks children whose bounds are only kept clear, isAppIcon is passed into each movable
 * plan item, and onApplied runs after every verified apply.
 */
internal class DiyWidgetReflow(
    private val loader: ClassLoader?,
    private val pageType: Class<*>,
    ownerType: Class<*>,
    paramsType: Class<*>,
    private val isWidget: (View) -> Boolean,
    private val isAppIcon: (View) -> Boolean,
    private val onApplied: () -> Unit,
) {

    /**
     * Coordinates are the model's portrait values, not pixels, and page is a page id, not a rank.
     */
    private data class Position(val page: Int, val x: Int, val y: Int)
    private data class Placement(val id: Int, val before: Position, val after: Position)
    /**
     * As a data class, a Snapshot compares by value, so repair can tell when it is about to plan
     * the same state again.
     */
    private data class Snapshot(
        val source: DiyWidgetReflowPlan.Page,
        val targets: List<DiyWidgetReflowPlan.Page>,
        val positions: Map<Int, Position>,
    )

    private val main = Handler(Looper.getMainLooper())
    private val intType = Int::class.javaPrimitiveType!!
    private val modelPackage = "com.honeyspace.ui.honeypots.freegrid.domain.model."

    private val workspaceClass = type("com.honeyspace.ui.honeypots.freegrid.presentation.FreeGridFastRecyclerView")
    private val normalState = type("com.honeyspace.sdk.HomeScreen\$Normal")
    private val itemClass = type("com.honeyspace.ui.honeypots.freegrid.domain.model.FreeGridItem")
    private val editClass = type("com.honeyspace.ui.honeypots.freegrid.domain.model.FreeEditInfo")
    /**
     * A boxed Integer is used so that page id and the later coordinate slots of the constructor
     * can receive null.
     */
    private val coordinate = Int::class.javaObjectType
    /**
     * edits fills only the id, page id, x and y slots; the other slots get null and the last flag
     * gets false.
     */
    private val edit = editClass.getDeclaredConstructor(
        intType,
        coordinate,
        coordinate,
        coordinate,
        coordinate,
        coordinate,
        Float::class.javaObjectType,
        Float::class.javaObjectType,
        coordinate,
        Boolean::class.javaPrimitiveType,
    )

    private val currentState = compatibleDeclaredMethod(workspaceClass, "getCurrentState").apply { isAccessible = true }
    private val getOwner = compatibleMethod(workspaceClass, "getViewModel")
    private val getItems = compatibleMethod(ownerType, "getItems")
    private val currentRank = compatibleMethod(ownerType, "getCurrentPageRank")
    private val rankOf = compatibleMethod(ownerType, "getPageRankById", intType)
    private val preview = compatibleMethod(ownerType, "isPreview")
    private val dragInfo = compatibleMethod(ownerType, "getDragInfo")

    private val getPageId = compatibleDeclaredMethod(pageType, "getPageId").apply { isAccessible = true }
    private val getChild = compatibleMethod(pageType, "getChildWithId", intType)
    private val getSelectedCount = compatibleMethod(pageType, "getSelectedItemsCount")

    private val getId = compatibleMethod(itemClass, "getId")
    private val getItemPage = compatibleMethod(itemClass, "getPageId")
    private val getLand = compatibleMethod(itemClass, "getLand")
    private val getX = compatibleMethod(itemClass, "getPortX")
    private val getY = compatibleMethod(itemClass, "getPortY")

    private val cellX = compatibleMethod(paramsType, "getCellX")
    private val cellY = compatibleMethod(paramsType, "getCellY")
    private val layoutX = compatibleMethod(paramsType, "getX")
    private val layoutY = compatibleMethod(paramsType, "getY")
    private val update = compatibleMethod(
        ownerType,
        "updateFreeGridProperty",
        List::class.java,
        Boolean::class.javaPrimitiveType!!,
        Boolean::class.javaPrimitiveType!!,
    )

    /**
     * A weak reference, so holding the workspace does not keep a detached view tree alive.
     */
    private var workspace = WeakReference<ViewGroup?>(null)
    private var observer: ViewTreeObserver? = null
    private var queued = false
    private var failed = false
    private var lastAttempt: Snapshot? = null
    /**
     * Maps item ids to positions this class has applied; entries stay until a failed apply removes
     * them.
     */
    private val fixed = HashMap<Int, Position>()

    /**
     * Any exception in repair sets failed and then calls observe(null), which removes the
     * listeners and drops the view; from then on observe always binds null.
     */
    private val work = Runnable {
        queued = false
        val view = workspace.get() ?: return@Runnable
        runCatching { repair(view) }.onFailure {
            HookEntry.log("DIY_WIDGET_REFLOW_UNAVAILABLE ${it::class.java.simpleName}: ${it.cause?.message ?: it.message}")
            failed = true
            observe(null)
        }
    }

    private val onLayout = ViewTreeObserver.OnGlobalLayoutListener { schedule() }
    private val onFocus = ViewTreeObserver.OnWindowFocusChangeListener { if (it) schedule() }

    /**
     * Listeners are moved only when the view or its ViewTreeObserver changes, so repeat calls with
     * the same view just schedule again. A dead observer is skipped, because removing listeners
     * from it throws. Clearing lastAttempt lets a new view retry a plan that was rejected before.
     */
    fun observe(view: ViewGroup?) {
        val next = view.takeIf { !failed }
        val nextObserver = next?.viewTreeObserver
        if (next != workspace.get() || nextObserver != observer) {
            observer?.takeIf { it.isAlive }?.let {
                it.removeOnGlobalLayoutListener(onLayout)
                it.removeOnWindowFocusChangeListener(onFocus)
            }
            main.removeCallbacks(work)
            queued = false
            workspace = WeakReference(next)
            observer = nextObserver?.takeIf { it.isAlive }
            observer?.addOnGlobalLayoutListener(onLayout)
            observer?.addOnWindowFocusChangeListener(onFocus)
            lastAttempt = null
        }
        schedule()
    }

    /**
     * Returns true only for an item this class moved, and only when page and coordinates match the
     * applied position exactly; a non-Int page id gives false.
     */
    fun preservesPosition(page: ViewGroup, id: Int, x: Int, y: Int): Boolean {
        val expected = fixed[id] ?: return false
        return expected.x == x && expected.y == y && expected.page == getPageId.invoke(page) as? Int
    }

    /**
     * Debounce: while one run waits the 360 ms, further layout events add nothing, and nothing is
     * posted without window focus.
     */
    private fun schedule() {
        if (!queued && workspace.get()?.hasWindowFocus() == true) {
            queued = true
            main.postDelayed(work, 360)
        }
    }

    /**
     * Runs only on a shown, focused, left-to-right portrait view on the default display that is in
     * the Normal home state, and never during preview or drag.
     */
    private fun repair(view: ViewGroup) {
        if (!view.isShown || !view.hasWindowFocus() || view.display?.displayId != Display.DEFAULT_DISPLAY ||
            view.layoutDirection != View.LAYOUT_DIRECTION_LTR || view.resources.configuration.orientation != Configuration.ORIENTATION_PORTRAIT ||
            !normalState.isInstance(currentState.invoke(view))
        ) return
        val owner = getOwner.invoke(view) ?: return
        if (preview.invoke(owner) == true || dragInfo.invoke(owner) != null) return
        val rank = currentRank.invoke(owner) as Int
        if (rank < 0) return
        // Models grouped by page id, so each page view can look up its own items.
        val itemsByPage = (getItems.invoke(owner) as List<*>).filterNotNull().groupBy {
            getItemPage.invoke(it) as Int
        }
        val positions = HashMap<Int, Position>()
        val pages = ArrayList<DiyWidgetReflowPlan.Page>()
        val clip = Rect()
        // Each workspace child is a page holder; only its first child of the page type is read.
        for (layout in (0 until view.childCount).mapNotNull { view.getChildAt(it) as? ViewGroup }) {
            val source = (0 until layout.childCount)
                .asSequence()
                .map(layout::getChildAt)
                .firstOrNull { pageType.isInstance(it) } as? ViewGroup ?: continue
            // Pages that are hidden, zero-sized, waiting for layout or holding a selection are
            // left out, since their geometry or state may be in flux.
            if (!source.isAttachedToWindow || source.visibility != View.VISIBLE ||
                source.isLayoutRequested || source.width <= 0 || source.height <= 0 ||
                getSelectedCount.invoke(source) != 0
            ) continue
            val id = getPageId.invoke(source) as Int
            val sourceRank = rankOf.invoke(owner, id) as Int
            // The current page is only used when it is fully visible.
            if (sourceRank < 0 || sourceRank == rank && (!source.getLocalVisibleRect(clip) || clip.width() != source.width)) continue
            snapshot(source, id, sourceRank, itemsByPage[id].orEmpty(), positions)?.let(pages::add)
        }
        // Needs exactly one usable page at the current rank and at least one widget on it.
        val current = pages.singleOrNull { it.rank == rank }
        if (current == null || current.widgets.isEmpty()) return
        // Only pages of the same pixel size as the current page can take items.
        val snapshot = Snapshot(current, pages.filterNot {
            it.id == current.id || it.width != current.width || it.height != current.height
        }, positions)
        // Applying a plan causes new layouts; this check stops an unchanged state from being
        // planned again, including one that had no room.
        if (snapshot == lastAttempt) return
        lastAttempt = snapshot
        // Two dp in pixels, at least one: at density 2.625 this is 5.25, rounded to 5.
        val gap = (2f * view.resources.displayMetrics.density).roundToInt().coerceAtLeast(1)
        val plan = DiyWidgetReflowPlan.build(current, snapshot.targets, gap) ?: run {
            HookEntry.log("DIY_WIDGET_REFLOW_NO_ROOM rank=$rank pages=${snapshot.targets.size + 1}")
            return
        }
        if (plan.isEmpty()) return
        // The model coordinate moves by the same offset as the item's bounds: before.x 60,
        // saved.left 140 and bounds.left 180 give after.x 100.
        val placements = plan.map { move ->
            val before = snapshot.positions.getValue(move.item.id)
            Placement(move.item.id, before, Position(
                move.pageId,
                before.x + move.bounds.left - move.item.saved.left,
                before.y + move.bounds.top - move.item.saved.top,
            ))
        }
        // Plain -1 values mark unplaced items in snapshot, so a move that lands on -1 is dropped
        // as a whole.
        if (!placements.all { it.after.x != -1 && it.after.y != -1 }) return
        // Verification looks only in the current page's models; getValue throws for any other id,
        // which leads into the rollback path.
        val modelById = itemsByPage[current.id].orEmpty().associateBy { getId.invoke(it) as Int }
        val rollback = edits(placements, true)
        val apply = edits(placements, false)
        try {
            // Recorded before the update call, so preservesPosition already reports the new
            // positions while that call runs.
            placements.forEach { fixed[it.id] = it.after }
            update.invoke(owner, apply, false, true)
            // Reads the same model objects again after the update; any mismatch throws
            // IllegalStateException and leads to rollback.
            check(placements.all {
                val model = modelById.getValue(it.id)
                getItemPage.invoke(model) == it.after.page && getX.invoke(model) == it.after.x && getY.invoke(model) == it.after.y
            }) { "Native editor did not accept all placements" }
        } catch (error: Throwable) {
            // Removes the recorded positions, tries the rollback edits, attaches any rollback
            // error to the first one and rethrows it so that work turns the class off.
            placements.forEach { fixed -= it.id }
            runCatching { update.invoke(owner, rollback, false, false) }.onFailure(error::addSuppressed)
            throw error
        }
        onApplied()
        val movedPages = placements.count { it.before.page != it.after.page }
        HookEntry.log("DIY_WIDGET_REFLOW_APPLIED rank=$rank moved=${placements.size} overflow=$movedPages")
    }

    // The page id is only passed when the item changes page.
    private fun edits(placements: List<Placement>, rollback: Boolean): List<Any> = placements.map {
        val state = if (rollback) it.before else it.after
        val pageId = state.page.takeIf { _ -> it.before.page != it.after.page }
        edit.newInstance(it.id, pageId, state.x, state.y, null, null, null, null, null, false)
    }

    /**
     * Returns null, so the page is skipped, if any model is landscape, or if a child is missing,
     * not laid out or not directly in the page. Widgets only reserve space; every other item
     * becomes movable, and its portrait position goes into positions.
     */
    private fun snapshot(
        page: ViewGroup,
        id: Int,
        rank: Int,
        models: List<Any>,
        positions: MutableMap<Int, Position>,
    ): DiyWidgetReflowPlan.Page? {
        val widgets = ArrayList<DiyWidgetReflowPlan.Bounds>()
        val items = ArrayList<DiyWidgetReflowPlan.Item>()
        val freeChildren = HashSet<View>()
        for (model in models) {
            if (getLand.invoke(model) == true) return null
            val modelId = getId.invoke(model) as Int
            val portX = getX.invoke(model) as Int
            val portY = getY.invoke(model) as Int
            // Models with both coordinates -1 have no placement and are left out.
            if (portX == -1 && portY == -1) continue
            val child = getChild.invoke(page, modelId) as? View ?: return null
            if (child.parent !== page || child.width <= 0 || child.height <= 0 ||
                child.visibility != View.VISIBLE || child.isLayoutRequested
            ) return null
            freeChildren += child
            // Mapping through the view matrix takes translation, scale and rotation into account,
            // so the rectangle is the child's drawn size.
            val shape = RectF(0f, 0f, child.width.toFloat(), child.height.toFloat())
            child.matrix.mapRect(shape)
            // The space the child takes now, as drawn on screen.
            val reservation = shape.toBounds(child.left, child.top)
            if (isWidget(child)) {
                widgets += reservation
                continue
            }
            val params = child.layoutParams
            // Layout position moved by the gap between the model's coordinate and the cell value:
            // x 120, portX 60 and cellX 40 give 140.
            val saved = ((layoutX.invoke(params) as Int) + portX - (cellX.invoke(params) as Int)) to
                ((layoutY.invoke(params) as Int) + portY - (cellY.invoke(params) as Int))
            val bounds = shape.toBounds(saved.first, saved.second)
            positions[modelId] = Position(id, portX, portY)
            items += DiyWidgetReflowPlan.Item(modelId, bounds, reservation, isAppIcon(child))
        }
        // Any visible child without a matching model makes the page unsafe to rearrange.
        for (index in 0 until page.childCount) {
            val child = page.getChildAt(index)
            // A visible child of size zero still counts as absent here.
            if (child in freeChildren || child.visibility != View.VISIBLE || child.width <= 0 || child.height <= 0) continue
            return null
        }
        return DiyWidgetReflowPlan.Page(id, rank, page.width, page.height, widgets, items)
    }

    /**
     * Left and top are rounded down and right and bottom up, so fractional edges stay covered:
     * (0.4, 0, 10.2, 5) at (100, 50) gives (100, 50, 111, 55).
     */
    private fun RectF.toBounds(left: Int, top: Int) = DiyWidgetReflowPlan.Bounds(
        (this.left + left).let(::floor).toInt(),
        (this.top + top).let(::floor).toInt(),
        (right + left).let(::ceil).toInt(),
        (bottom + top).let(::ceil).toInt(),
    )

    private fun type(name: String) = DexSymbols.findClass(name, false, loader)

}
