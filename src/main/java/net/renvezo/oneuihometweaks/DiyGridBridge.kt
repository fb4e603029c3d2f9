package net.renvezo.oneuihometweaks

import android.content.res.Configuration
import android.graphics.Point
import android.graphics.PointF
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.DragEvent
import android.view.View
import android.view.ViewGroup
import java.lang.ref.WeakReference
import java.lang.reflect.Method
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import net.renvezo.oneuihometweaks.compat.DexSymbols
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredField
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredMethod
import net.renvezo.oneuihometweaks.compat.compatibleMethod
import net.renvezo.oneuihometweaks.compat.compatibleName

/**
 * DIY icon grid: free-grid home icons are shown on an evenly spaced icon grid while their saved
 * free positions stay as they are, edits and drops snap to that grid, and a save writes the shown
 * positions through the launcher's own edit path. The hooks (SyncPositionResetHook to
 * CoordinateSlotHook) are installed once, off the main thread, when the bridge is first enabled
 * with a workspace.
 */
class DiyGridBridge {
    /**
     * One free-grid view model: its icon models by id, shared by every page layout it drives, and
     * the slot each model is shown at.
     */
    inner class State(owner: Any) {
        val owner = WeakReference(owner)
        val models = HashMap<Int, WeakReference<Any>>()
        var dirty = true
        private var saved = HashMap<Int, Point>()
        private var slots: Map<Int, GridSnapPlan.Item> = emptyMap()

        /** Usable while its view model lives and one of its pages is attached in portrait. */
        fun valid(): Boolean = owner.get() != null && pages().any {
            it.isAttachedToWindow && it.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        }

        /** Takes the models the view model returned; a changed set or saved position re-plans. */
        fun bind(items: Iterable<*>) {
            val next = HashMap<Int, Point>()
            val refs = HashMap<Int, WeakReference<Any>>()
            for (item in items) {
                if (item == null || itemType?.isInstance(item) != true) continue
                val id = number(item, "getId")
                next[id] = savedPoint(item)
                refs[id] = models[id]?.takeIf { it.get() === item } ?: WeakReference(item)
            }
            if (next != saved || refs.keys != models.keys || refs.any { (id, ref) -> models[id] !== ref }) {
                dirty = true
            }
            saved = next
            models.clear()
            models.putAll(refs)
        }

        internal fun position(model: Any): GridSnapPlan.Item? = slots[number(model, "getId")]

        /** The free slot nearest to anchor on page, or null without a grid or a free slot. */
        fun snap(model: Any, page: Int, anchor: Point): Point? {
            val grid = grid(page) ?: return null
            val id = number(model, "getId")
            val held = onPage(page).filter { it != id }.map { other ->
                slots[other] ?: saved.getValue(other).let { GridSnapPlan.Item(other, it.x, it.y) }
            }
            return GridSnapPlan.snap(grid, GridSnapPlan.Item(id, anchor.x, anchor.y), held)?.let { Point(it.x, it.y) }
        }

        internal fun pages(): List<ViewGroup> = layouts.entries
            .filter { it.value === this }
            .mapNotNull { it.key as? ViewGroup }

        private fun onPage(page: Int): List<Int> = models.entries.mapNotNull { (id, ref) ->
            val model = ref.get() ?: return@mapNotNull null
            id.takeIf { saved.containsKey(id) && eligible(model) && number(model, "getPageId") == page }
        }

        private fun grid(page: Int): GridSnapPlan.Grid? {
            val layout = pages().firstOrNull { it.isAttachedToWindow && it.width > 0 && number(it, "getPageId") == page }
                ?: return null
            val (width, height) = cellSize ?: return null
            return GridSnapPlan.Grid(layout.width, layout.height, width, height)
        }

        /**
         * Plans every page again. Items the widget guard refuses at their slot keep their saved
         * position.
         */
        internal fun plan() {
            val next = HashMap<Int, GridSnapPlan.Item>()
            val guard = widgetPlacementGuard?.takeIf { it.checksGridProjection() }
            for (layout in pages()) {
                if (!layout.isAttachedToWindow) continue
                val page = number(layout, "getPageId")
                val grid = grid(page) ?: continue
                val items = onPage(page).mapNotNull { id ->
                    saved.getValue(id).takeIf { it.x != -1 || it.y != -1 }?.let { GridSnapPlan.Item(id, it.x, it.y) }
                }
                for ((id, slot) in GridSnapPlan.place(grid, items)) {
                    val view = call(layout, "getChildWithId", id) as? View
                    val from = saved.getValue(id)
                    if (guard != null && view != null &&
                        !guard.permitsGridProjection(layout, view, id, from, Point(slot.x, slot.y))
                    ) continue
                    next[id] = slot
                }
            }
            slots = next
            dirty = false
        }

        internal fun savedOf(id: Int): Point? = saved[id]
    }

    /** The plan of one save and the view model it belongs to. */
    internal class PreparedSave(private val plan: GridSavePlan, private val owner: Any) {
        fun plan(): GridSavePlan = plan
        fun owner(): Any = owner
    }

    private val main = Handler(Looper.getMainLooper())
    private val methods = ConcurrentHashMap<String, Method>()
    private val handles = ArrayList<ModernHook.Handle>()
    private var workspace = WeakReference<ViewGroup>(null)
    private var guard: DiyWidgetPlacementGuard? = null
    private var changed: () -> Unit = {}
    private var started = false
    private var installing = false
    private var renderQueued = false
    private var error: Throwable? = null
    private var gridType: Class<*>? = null
    private var itemType: Class<*>? = null
    private var iconType: Class<*>? = null
    private var searchableType: Class<*>? = null
    private var viewItemId: Method? = null
    private var editInfo: java.lang.reflect.Constructor<*>? = null
    private var cellSize: Pair<Int, Int>? = null
    private val icons = HashSet<Int>()

    @Volatile
    var ready = false
        private set
    var enabled = false
        private set
    var failed = false
        private set
    var editing = false
    var gathering = false
        private set
    var projectionDepth = 0
        private set
    val moveRemainders: MutableMap<Any?, PointF> = WeakHashMap()
    var editLogCount = 0
    val layouts: MutableMap<Any?, State> = WeakHashMap()
    val states: MutableMap<Any?, State> = WeakHashMap()
    internal val widgetPlacementGuard: DiyWidgetPlacementGuard? get() = guard

    private val render = Runnable {
        renderQueued = false
        if (!ready || failed) return@Runnable
        try {
            apply(enabled)
        } catch (throwable: Throwable) {
            disable(throwable)
        }
    }

    internal fun setWidgetPlacementGuard(value: DiyWidgetPlacementGuard) {
        guard = value
    }

    fun setChanged(callback: () -> Unit) {
        changed = callback
    }

    fun observe(group: ViewGroup) {
        if (workspace.get() !== group) workspace = WeakReference(group)
        ensureReady()
        // Called on every scroll: only pages not seen before are registered and rendered.
        if (ready && !failed) registerPages(group)
    }

    fun setEnabled(on: Boolean) {
        if (enabled == on) return
        enabled = on
        ensureReady()
        states.values.forEach { it.dirty = true }
        queueRender()
        changed()
    }

    /** The widget guard's answers may differ now, so every state is planned again. */
    fun widgetPlacementChanged() {
        states.values.forEach { it.dirty = true }
        queueRender()
    }

    internal fun idleForHotReload(): Boolean = !installing && !editing && !renderQueued

    /** Puts every icon back at its saved position and removes the hooks and pending work. */
    internal fun closeForReload() {
        enabled = false
        main.removeCallbacksAndMessages(null)
        renderQueued = false
        if (ready && !failed && onMain()) runCatching { apply(false) }
        handles.asReversed().forEach { runCatching { it.unhook() } }
        handles.clear()
        ready = false
    }

    fun diagnostic(): String = when {
        failed -> "error: ${error?.javaClass?.simpleName}: ${error?.message}"
        !enabled -> "off"
        !ready -> "waiting"
        else -> "active states=${states.size} icons=${icons.size} " +
            "snapped=${states.values.sumOf { state -> state.models.values.count { ref -> ref.get()?.let(state::position) != null } }}"
    }

    /** Installs the hooks once, on a background thread, when enabled with a workspace. */
    private fun ensureReady() {
        val group = workspace.get() ?: return
        if (!enabled || started) return
        started = true
        installing = true
        val loader = group.javaClass.classLoader
        val context = group.context.applicationContext
        Thread({
            runCatching {
                val apk = context.packageManager
                    .getApplicationInfo("com.samsung.android.app.homestar", 0).sourceDir!!
                install(loader, apk)
            }.onFailure { failure ->
                HookEntry.log("DIY_GRID_UNAVAILABLE ${failure.javaClass.simpleName}: ${failure.message}")
                main.post {
                    installing = false
                    disable(failure)
                }
            }
        }, "DiyGridBridge").start()
    }

    private fun install(loader: ClassLoader?, apk: String) {
        fun cls(name: String) = DexSymbols.findClass(name, false, loader)
        fun named(owner: Class<*>, name: String, test: (Method) -> Boolean = { true }) =
            owner.declaredMethods.filter { compatibleName(it) == name && test(it) }
                .also { check(it.isNotEmpty()) { "${owner.compatibleName()}#$name unavailable" } }
        val grid = cls("com.honeyspace.ui.honeypots.freegrid.presentation.FreeGridCellLayout")
        val viewModel = cls("com.honeyspace.ui.honeypots.freegrid.viewmodel.FreeGridViewModel")
        val item = cls("com.honeyspace.ui.honeypots.freegrid.domain.model.FreeGridItem")
        val position = cls("com.honeyspace.ui.honeypots.freegrid.domain.model.ItemPosition")
        val edit = cls("com.honeyspace.ui.honeypots.freegrid.domain.model.FreeEditInfo")
        val sticker = cls("com.honeyspace.ui.honeypots.sticker.StickerView")
        val frameSticker = cls("com.honeyspace.ui.honeypots.sticker.FrameControlStickerView")
        val searchable = cls("com.honeyspace.sdk.transition.SearchableView")
        val icon = cls("com.honeyspace.common.iconview.IconView")
        val float = java.lang.Float.TYPE
        val boolean = java.lang.Boolean.TYPE
        val coordinate = Int::class.javaObjectType
        val editConstructor = edit.getDeclaredConstructor(
            Integer.TYPE, coordinate, coordinate, coordinate, coordinate, coordinate,
            Float::class.javaObjectType, Float::class.javaObjectType, coordinate, boolean,
        )
        val targetDiff = frameSticker.compatibleDeclaredField("targetDiff").apply { isAccessible = true }
        val itemId = searchable.compatibleMethod("getViewItemId")
        val targets = listOf(
            named(grid, "prepareSyncPosition").map { it to SyncPositionResetHook(this) },
            listOf(grid.compatibleDeclaredMethod("syncPosition", frameSticker) to
                EditSnapHook(this, true, targetDiff, sticker)),
            listOf(grid.compatibleDeclaredMethod("translateTarget", sticker, float, float, boolean) to
                EditSnapHook(this, false, targetDiff, sticker)),
            named(viewModel, "updateToDropPoint") {
                it.parameterCount == 3 && it.parameterTypes[1] == Point::class.java
            }.map { it to DropPointSnapHook(this) },
            named(grid, "createLayoutParams") {
                it.parameterCount >= 6 && View::class.java.isAssignableFrom(it.parameterTypes[0])
            }.map { it to LayoutParamsSlotHook(this, searchable, itemId) },
            listOf(grid.compatibleDeclaredMethod("onDrop", View::class.java, DragEvent::class.java,
                IntArray::class.java) to DropProjectionHook(this)),
            listOf(viewModel.compatibleDeclaredMethod("findDropPosition", Integer.TYPE, position,
                Rect::class.java) to FindDropProjectionHook(this)),
            named(viewModel, "endReorder").map { it to EndReorderProjectionHook(this) },
            listOf(viewModel.compatibleMethod("getItems") to ItemsBindHook(this)),
            listOf("getX", "getY").map { item.compatibleMethod(it) to CoordinateSlotHook(this, it) },
        ).flatten()
        // Callers of the hooked getters and editor methods may have them inlined; without their
        // deoptimization the hooks would miss calls, so install stops here.
        DexEvidence.deoptimizeDiyWidgetPlacement(apk, loader!!)
        val added = ArrayList<ModernHook.Handle>()
        try {
            for ((method, callback) in targets) {
                method.isAccessible = true
                added += ModernHook.hookMethod(method, callback)
            }
        } catch (throwable: Throwable) {
            added.asReversed().forEach { it.unhook() }
            throw throwable
        }
        HookEntry.log("DIY_GRID_READY hooks=${added.size}")
        main.post {
            installing = false
            handles += added
            gridType = grid
            itemType = item
            iconType = icon
            searchableType = searchable
            viewItemId = itemId
            editInfo = editConstructor
            ready = true
            workspace.get()?.let(::registerPages)
            queueRender()
            changed()
        }
    }

    /** Registers every free-grid page layout up to two levels below the workspace. */
    private fun registerPages(group: ViewGroup) {
        val type = gridType ?: return
        for (index in 0 until group.childCount) {
            val child = group.getChildAt(index)
            if (type.isInstance(child)) register(child as ViewGroup)
            if (child is ViewGroup) {
                for (inner in 0 until child.childCount) {
                    child.getChildAt(inner).takeIf(type::isInstance)?.let { register(it as ViewGroup) }
                }
            }
        }
    }

    /** Ties a page layout to the state of its view model; preview view models are left alone. */
    fun register(cell: ViewGroup) {
        if (layouts.containsKey(cell)) return
        val owner = call(cell, "getViewModel") ?: return
        if (call(owner, "isPreview") == true) return
        val state = states.getOrPut(owner) { State(owner) }
        layouts[cell] = state
        state.dirty = true
        // The bridge's own read of the models: the binding hook skips it while gathering.
        gathering = true
        try {
            state.bind(call(owner, "getItems") as Iterable<*>)
        } finally {
            gathering = false
        }
        queueRender()
    }

    fun queueRender() {
        if (renderQueued || !ready || failed) return
        renderQueued = true
        main.post(render)
    }

    /**
     * Sets every icon's layout params to its slot (shown) or its saved position (not shown) and
     * lays the icon out again.
     */
    private fun apply(shown: Boolean) {
        collectIcons()
        for (state in ArrayList(states.values)) {
            // Saved and planned positions are portrait ones, so other layouts are left alone.
            if (!state.valid()) continue
            if (shown && state.dirty) state.plan()
            for (layout in state.pages()) {
                for (index in 0 until layout.childCount) {
                    val child = layout.getChildAt(index)
                    if (searchableType?.isInstance(child) != true) continue
                    val id = viewItemId!!.invoke(child) as Int? ?: continue
                    val model = state.models[id]?.get() ?: continue
                    if (!eligible(model)) continue
                    val target = (if (shown) state.position(model)?.let { Point(it.x, it.y) } else null)
                        ?: state.savedOf(id) ?: continue
                    val params = child.layoutParams
                    if (number(params, "getCellX") == target.x && number(params, "getCellY") == target.y) continue
                    call(params, "setup", arrayOf(Point::class.java, java.lang.Float.TYPE), target, call(params, "getScale"))
                    child.requestLayout()
                }
            }
        }
    }

    /** Icon ids and the largest icon size over all registered pages; widgets never count. */
    private fun collectIcons() {
        val type = iconType ?: return
        var width = 0
        var height = 0
        icons.clear()
        for ((key, _) in layouts) {
            val layout = key as? ViewGroup ?: continue
            for (index in 0 until layout.childCount) {
                val child = layout.getChildAt(index)
                if (searchableType?.isInstance(child) != true) continue
                if (!type.isInstance(child) && (child as? ViewGroup)?.let { group ->
                        (0 until group.childCount).none { type.isInstance(group.getChildAt(it)) }
                    } != false
                ) continue
                icons += viewItemId!!.invoke(child) as Int? ?: continue
                width = maxOf(width, child.width)
                height = maxOf(height, child.height)
            }
        }
        val size = if (width > 0 && height > 0) width to height else null
        if (size != cellSize) {
            cellSize = size
            states.values.forEach { it.dirty = true }
        }
    }

    /** A free-grid model shown by an icon view (app, folder or shortcut), never a widget. */
    fun eligible(model: Any): Boolean =
        itemType?.isInstance(model) == true && number(model, "getId") in icons

    fun disable(error: Throwable) {
        if (failed) return
        failed = true
        this.error = error
        HookEntry.log("DIY_GRID_ERROR ${error.javaClass.simpleName}: ${error.message}")
        main.removeCallbacks(render)
        renderQueued = false
        // Native positions come back; a failure while restoring is only logged above.
        if (ready && onMain()) runCatching { apply(false) }
        changed()
    }

    /** Opens a projection span for p; only spans opened here are closed by leaveProjection. */
    fun enterProjection(p: ModernHook.Param) {
        if (!ready || !enabled || failed || !onMain()) return
        projectionDepth++
        p.setObjectExtra(PROJECTION, true)
    }

    fun leaveProjection(p: ModernHook.Param) {
        if (p.getObjectExtra(PROJECTION) != true) return
        p.setObjectExtra(PROJECTION, null)
        projectionDepth--
    }

    /**
     * The plan of the first valid state: each shown icon whose slot differs from its saved
     * position. Runs on the main thread and throws when the grid is not in use.
     */
    internal fun prepareSave(): PreparedSave {
        check(onMain()) { "DIY grid save must run on the main thread" }
        check(ready && enabled && !failed) { "DIY grid unavailable" }
        val state = states.values.firstOrNull { it.valid() } ?: throw IllegalStateException("DIY grid not shown")
        if (state.dirty) state.plan()
        val entries = ArrayList<GridSavePlan.Entry>()
        for ((id, ref) in state.models) {
            val model = ref.get() ?: continue
            if (!eligible(model)) continue
            val slot = state.position(model) ?: continue
            val saved = state.savedOf(id) ?: continue
            if (slot.x == saved.x && slot.y == saved.y) continue
            entries += GridSavePlan.Entry(id, number(model, "getPageId"), slot.x, slot.y, saved.x, saved.y)
        }
        return PreparedSave(GridSavePlan(entries), state.owner.get()!!)
    }

    /**
     * Writes the plan's new positions (or the old ones for rollback) through the view model's own
     * edit path, so the launcher stores them.
     */
    internal fun applySave(prepared: PreparedSave, rollback: Boolean) {
        val constructor = checkNotNull(editInfo) { "DIY grid unavailable" }
        val edits = prepared.plan().entries.map {
            constructor.newInstance(it.id, null, if (rollback) it.oldX else it.x, if (rollback) it.oldY else it.y,
                null, null, null, null, null, false)
        }
        call(prepared.owner(), "updateFreeGridProperty", arrayOf(List::class.java, java.lang.Boolean.TYPE,
            java.lang.Boolean.TYPE), edits, false, !rollback)
        states.values.forEach { it.dirty = true }
        queueRender()
    }

    fun number(target: Any, getter: String): Int = (call(target, getter) as Number).toInt()

    /** The stored portrait position; getX/getY are hooked, these are not. */
    private fun savedPoint(item: Any) = Point(number(item, "getPortX"), number(item, "getPortY"))

    /** Calls the method name taking args.size arguments, declared on target's class or a superclass. */
    fun call(target: Any, name: String, vararg args: Any?): Any? =
        methods.getOrPut("${target.javaClass.name}#$name/${args.size}") {
            generateSequence<Class<*>>(target.javaClass) { it.superclass }
                .flatMap { it.declaredMethods.asSequence() }
                .first { compatibleName(it) == name && it.parameterCount == args.size }
                .apply { isAccessible = true }
        }.invoke(target, *args)

    fun call(target: Any, name: String, types: Array<Class<*>>, vararg args: Any?): Any? =
        methods.getOrPut("${target.javaClass.name}#$name(${types.joinToString { it.name }})") {
            var owner: Class<*>? = target.javaClass
            var found: Method? = null
            while (found == null && owner != null) {
                found = runCatching { owner!!.compatibleDeclaredMethod(name, *types) }.getOrNull()
                owner = owner.superclass
            }
            checkNotNull(found) { "${target.javaClass.name}#$name unavailable" }.apply { isAccessible = true }
        }.invoke(target, *args)

    companion object {
        private const val PROJECTION = "diyGridProjection"

        fun onMain(): Boolean = Looper.getMainLooper().isCurrentThread
    }
}
