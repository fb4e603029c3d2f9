/*
 * Keeps app icons on a free-grid home page from being moved or dropped onto app widgets while the
 * feature is enabled, by hooking the launcher's grid and view-model methods found through
 * reflection. observe and setEnabled record the workspace. The first time both are present and
 * enabled, a background thread resolves the classes and installs the hooks, then posts back to the
 * main thread to build the reflow helper and fire onChanged. During an editor move or an app-item
 * drop, the outer hooks set edit or drop so inner hooks can tell which page and icon are involved,
 * and a finally block restores the previous value. Every overlap test compares an icon rectangle
 * in page coordinates against the page's visible widget children.
 */
package net.renvezo.oneuihometweaks

import android.appwidget.AppWidgetHostView
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.DragEvent
import android.view.View
import android.view.ViewGroup
import java.lang.ref.WeakReference
import java.lang.reflect.Method
import net.renvezo.oneuihometweaks.compat.DexSymbols
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredMethod
import net.renvezo.oneuihometweaks.compat.compatibleMethod

internal class DiyWidgetPlacementGuard {
    /**
     * Holds the reflected widget and icon classes and the layout-param getters after install, so
     * the public checks can reuse them; a non-null value means the hooks are in place.
     */
    private class Geometry(
        val widget: Class<*>,
        val widgetDrop: Class<*>,
        val icon: Class<*>,
        val folder: Class<*>,
        val cellX: Method,
        val cellY: Method,
        val actualX: Method,
        val actualY: Method
    )

    /**
     * Describes the editor move being handled now; blocked is set when the setup hook refused the
     * new position, so the outer hook can snap the icon back afterwards.
     */
    private class Edit(val page: ViewGroup, val icon: View) {
        var blocked = false
    }

    /**
     * size keeps a copy of the rectangle from an accepted findDropPosition call, or null when that
     * placement hit a widget; null makes permitsSnappedDrop allow every point.
     */
    private class Drop(val page: ViewGroup, val model: Any) {
        var size: Rect? = null
    }

    private val main = Handler(Looper.getMainLooper())
    private var reflow: DiyWidgetReflow? = null

    @Volatile
    private var geometry: Geometry? = null
    /**
     * A weak reference, so a detached workspace is not held; active() treats a cleared reference
     * as inactive.
     */
    private var workspace = WeakReference<ViewGroup>(null)
    private var edit: Edit? = null
    private var drop: Drop? = null
    private var started = false
    private var installing = false
    private var enabled = false
    /**
     * Counts logged blocks so that at most four block messages are written per guard instance.
     */
    private var loggedBlocks = 0
    var onChanged: () -> Unit = {}

    /**
     * prepare runs on every call, because install needs both a known workspace and enabled, and
     * either can arrive first.
     */
    fun observe(view: ViewGroup) {
        if (workspace.get() !== view) workspace = WeakReference(view)
        prepare()
        if (enabled) reflow?.observe(view)
    }

    /**
     * Repeated values return early, so onChanged fires only on a real change; disabling passes
     * null to the reflow observer.
     */
    fun setEnabled(on: Boolean) {
        if (enabled == on) return
        enabled = on
        prepare()
        reflow?.observe(if (on) workspace.get() else null)
        onChanged()
    }

    /**
     * True only when no install is pending and no move or drop hook is on the call stack.
     */
    internal fun idleForHotReload(): Boolean = !installing && edit == null && drop == null

    /**
     * Removes every queued callback on this handler, including a completion that install may have
     * posted.
     */
    internal fun closeForReload() {
        enabled = false
        reflow?.observe(null)
        main.removeCallbacksAndMessages(null)
    }

    /**
     * started is set before the thread starts, so install is attempted at most once per instance;
     * on failure only installing is reset through the main handler.
     */
    private fun prepare() {
        val page = workspace.get() ?: return
        if (!enabled || started) return
        started = true
        installing = true
        val loader = page.javaClass.classLoader
        val context = page.context.applicationContext
        Thread({
            runCatching {
                // Looks up the launcher package's APK path for DexEvidence; if the package is
                // missing, the call throws and control goes to onFailure.
                val apk = context.packageManager
                    .getApplicationInfo("com.samsung.android.app.homestar", 0).sourceDir!!
                install(loader, apk)
            }.onFailure {
                HookEntry.log("DIY_WIDGET_PLACEMENT_UNAVAILABLE ${it.javaClass.simpleName}: ${it.message}")
                main.post { installing = false }
            }
        }, "DiyWidgetPlacement").start()
    }

    /**
     * Resolves every class and method before placing any hook, so a failed lookup throws while
     * nothing is hooked yet; hooks placed later are collected in handles and removed in reverse
     * order if a later step throws.
     */
    private fun install(loader: ClassLoader, apk: String) {
        fun cls(name: String) = DexSymbols.findClass(name, false, loader)
        val grid = cls("com.honeyspace.ui.honeypots.freegrid.presentation.FreeGridCellLayout")
        val params = cls("com.honeyspace.ui.honeypots.freegrid.presentation.FreeGridCellLayout\$FreeGridLayoutParams")
        val viewModel = cls("com.honeyspace.ui.honeypots.freegrid.viewmodel.FreeGridViewModel")
        val position = cls("com.honeyspace.ui.honeypots.freegrid.domain.model.ItemPosition")
        val sticker = cls("com.honeyspace.ui.honeypots.sticker.StickerView")
        val frameSticker = cls("com.honeyspace.ui.honeypots.sticker.FrameControlStickerView")
        val icon = cls("com.honeyspace.common.iconview.IconView")
        val folder = cls("com.honeyspace.ui.common.iconview.FolderIconViewImpl")
        val widget = cls("com.honeyspace.common.widget.SpannableWidgetView")
        val widgetDrop = cls("com.honeyspace.ui.common.interfaces.widget.WidgetDropAcceptable")
        val appItem = cls("com.honeyspace.sdk.source.entity.AppItem")
        val dragInfo = cls("com.honeyspace.sdk.DragInfo")
        val dragItem = cls("com.honeyspace.sdk.DragItem")
        val int = Integer.TYPE
        val float = java.lang.Float.TYPE
        val boolean = java.lang.Boolean.TYPE
        val syncPosition = grid.compatibleDeclaredMethod("syncPosition", frameSticker)
        val translateTarget = grid.compatibleDeclaredMethod("translateTarget", sticker, float, float, boolean)
        val positionStart = params.compatibleDeclaredMethod("setup", Point::class.java, float)
        val onDrop = grid.compatibleDeclaredMethod("onDrop",
            View::class.java, DragEvent::class.java, IntArray::class.java)
        val placement = viewModel.compatibleDeclaredMethod("findDropPosition",
            int, position, Rect::class.java)
        val model = grid.compatibleDeclaredMethod("getViewModel").apply { isAccessible = true }
        val dragInfoGetter = viewModel.compatibleMethod("getDragInfo")
        val dragItemsGetter = dragInfo.compatibleMethod("getDragItems")
        val itemGetter = dragItem.compatibleMethod("getItem")
        val targetGetter = sticker.compatibleMethod("getTargetView")
        val fit = grid.compatibleDeclaredMethod("fitTargetView", sticker).apply { isAccessible = true }
        val col = params.compatibleMethod("getCellX")
        val row = params.compatibleMethod("getCellY")
        val left = params.compatibleMethod("getX")
        val top = params.compatibleMethod("getY")
        val positionX = position.compatibleMethod("getX")
        val positionY = position.compatibleMethod("getY")
        // The hooks hand back this method's own result or a Boolean, so both hooked methods must
        // return primitive boolean.
        check(onDrop.returnType == boolean && placement.returnType == boolean)
        val handles = mutableListOf<ModernHook.Handle>()
        try {
            // The DexEvidence route is tried first. If it throws, the fallback runs only on one
            // build string and requires every listed caller name to be found.
            val deoptimized = runCatching { DexEvidence.deoptimizeDiyWidgetPlacement(apk, loader) }
                .isSuccess
            if (!deoptimized) {
                // Fallback: deoptimize the known callers directly, only on the supported build
                check(Build.VERSION.INCREMENTAL == "S948QOPU1BZI9") {
                    "DIY placement call sites unavailable"
                }
                val reflowCallers = setOf("onDragDrop", "onSelectedItemMoveEvent", "translateTarget\$default")
                val holderCallers = setOf(
                    "endReorder", "endReorder\$lambda\$4\$1", "endReorder\$lambda\$4\$2"
                )
                val callers = grid.declaredMethods.filter { it.name in reflowCallers } +
                    viewModel.declaredMethods.filter { it.name in holderCallers }
                // Comparing name sets proves each expected caller exists at least once; all
                // overloads that share a listed name get deoptimized.
                check(callers.map(Method::getName).toSet() == reflowCallers + holderCallers)
                callers.forEach { check(ModernHook.deoptimize(it)) { "DIY placement caller deoptimization unavailable" } }
            }
            check(ModernHook.deoptimize(syncPosition) && ModernHook.deoptimize(translateTarget))
            check(ModernHook.deoptimize(params.compatibleDeclaredMethod("setup\$default",
                params, Point::class.java, float, int, Any::class.java))) {
                "DIY position bridge deoptimization unavailable"
            }
            // For an app icon (not a folder) that is a direct child of an active page, installs an
            // Edit for the length of the original call, so the setup hook can see it. The previous
            // edit is restored afterwards, which keeps nested calls correct.
            for (hook in listOf(syncPosition, translateTarget)) {
                handles += ModernHook.aroundMethod(hook, Int.MAX_VALUE) { chain ->
                    val page = chain.thisObject as ViewGroup
                    if (!active(page)) return@aroundMethod chain.proceed()
                    val target = targetGetter.invoke(chain.args[0]) as? View
                    if (target == null || target.parent !== page || !isAppIcon(target, icon, folder)) {
                        return@aroundMethod chain.proceed()
                    }
                    val previous = edit
                    val current = Edit(page, target)
                    edit = current
                    try {
                        val result = chain.proceed()
                        // Snap the icon back when its move was refused
                        if (current.blocked) fit.invoke(page, chain.args[0])
                        result
                    } finally {
                        edit = previous
                    }
                }
            }
            // Acts only on the main thread, during an Edit whose icon owns these params. It moves
            // the icon's current bounds by the proposed change. For example, LTR with point.x 120,
            // cellX 100, params x 100 and icon.left 90 gives an x offset of 20 + 100 - 90 = 30.
            handles += ModernHook.aroundMethod(positionStart) { chain ->
                val editNow = edit
                if (!main.looper.isCurrentThread || editNow == null ||
                    editNow.icon.layoutParams !== chain.thisObject) return@aroundMethod chain.proceed()
                val point = chain.args[0] as Point
                val params = chain.thisObject
                val dx = point.x - col(params) as Int
                val dy = point.y - row(params) as Int
                val direction = if (editNow.page.layoutDirection == View.LAYOUT_DIRECTION_RTL) -1 else 1
                val bounds = editNow.icon.boundsInPage.apply {
                    offset(
                        dx * direction + left(params) as Int - editNow.icon.left.toFloat(),
                        dy + top(params) as Int - editNow.icon.top.toFloat()
                    )
                }
                if (!overlapsWidget(editNow.page, bounds, widget, widgetDrop)) {
                    return@aroundMethod chain.proceed()
                }
                editNow.blocked = true
                reportBlocked("editor")
                // Returning null skips setup, so the params keep their old position; blocked makes
                // the outer hook call fitTargetView.
                null
            }
            // Sets drop only while the original onDrop runs, and only when the view model's drag
            // list is non-empty and every entry wraps an AppItem; any other drop passes through
            // untouched.
            handles += ModernHook.aroundMethod(onDrop) { chain ->
                val page = chain.thisObject as ViewGroup
                if (!active(page)) return@aroundMethod chain.proceed()
                val editModel = model.invoke(page) ?: return@aroundMethod chain.proceed()
                val dragged = dragInfoGetter.invoke(editModel) ?: return@aroundMethod chain.proceed()
                val items = dragItemsGetter.invoke(dragged) as? List<*> ?: return@aroundMethod chain.proceed()
                // Only track drops where every dragged item is an app item
                if (items.isEmpty() ||
                    !items.all { it != null && appItem.isInstance(itemGetter.invoke(it)) }
                ) return@aroundMethod chain.proceed()
                val previous = drop
                drop = Drop(page, editModel)
                try {
                    chain.proceed()
                } finally {
                    drop = previous
                }
            }
            // Runs the original first and can only turn an accepted placement into a refusal; a
            // placement that was already refused is returned unchanged.
            handles += ModernHook.aroundMethod(placement) { chain ->
                val accepted = chain.proceed()
                val current = drop
                if (accepted != true || !main.looper.isCurrentThread ||
                    current == null || current.model !== chain.thisObject) return@aroundMethod accepted
                val item = chain.args[1]
                val bounds = chain.args[2] as Rect
                val occupied = overlapsWidget(
                    current.page,
                    current.page.dropBounds(positionX(item) as Int, positionY(item) as Int, bounds),
                    widget,
                    widgetDrop
                )
                // Stores a copy of bounds, which permitsSnappedDrop later uses as the drop size;
                // an occupied placement clears it instead.
                current.size = if (occupied) null else Rect(bounds)
                if (occupied) reportBlocked("drop")
                !occupied
            }
        } catch (throwable: Throwable) {
            for (handle in handles.asReversed()) handle.unhook()
            throw throwable
        }
        // Published only after every hook was placed, so checksGridProjection stays false after a
        // failed install.
        geometry = Geometry(widget, widgetDrop, icon, folder, col, row, left, top)
        HookEntry.log("DIY_WIDGET_PLACEMENT_READY")
        // The reflow helper is built on the main thread. If building it fails, reflow stays null
        // while the placement hooks keep working.
        main.post {
            installing = false
            reflow = runCatching {
                DiyWidgetReflow(
                    loader,
                    grid,
                    viewModel,
                    params,
                    { it.isAppWidget(widget, widgetDrop) },
                    { isAppIcon(it, icon, folder) }
                ) { onChanged() }
            }.onFailure {
                HookEntry.log("DIY_WIDGET_REFLOW_UNAVAILABLE ${it.javaClass.simpleName}: ${it.message}")
            }.getOrNull()
            if (enabled) reflow?.observe(workspace.get())
            onChanged()
        }
    }

    fun checksGridProjection(): Boolean = enabled && geometry != null

    /**
     * Returns true, meaning allowed, for anything but a sized app icon on an active page whose
     * projected cell differs from its saved cell. Otherwise it refuses a projection that lands on
     * a widget unless the saved spot already overlaps one; if both overlap, the move is allowed.
     * Reflection errors also allow.
     */
    fun permitsGridProjection(
        page: ViewGroup,
        view: View,
        id: Int,
        saved: Point,
        projected: Point
    ): Boolean {
        val value = geometry ?: return true
        if (!active(page) || view.parent !== page || !isAppIcon(view, value.icon, value.folder) ||
            saved == projected || view.width <= 0 || view.height <= 0
        ) return true
        return runCatching {
            // runCatching is inline, so this return false exits permitsGridProjection itself
            // rather than the lambda.
            if (reflow?.preservesPosition(page, id, saved.x, saved.y) == true) return false
            val params = view.layoutParams
            val homeCol = value.cellX.invoke(params) as Int
            val homeRow = value.cellY.invoke(params) as Int
            val homeLeft = value.actualX.invoke(params) as Int
            val homeTop = value.actualY.invoke(params) as Int
            val direction = if (page.layoutDirection == View.LAYOUT_DIRECTION_RTL) -1 else 1
            fun occupies(candidate: Point): Boolean {
                val bounds = view.boundsInPage.apply {
                    offset(
                        (homeLeft - view.left) + (candidate.x - homeCol) * direction.toFloat(),
                        (homeTop - view.top).toFloat() + (candidate.y - homeRow)
                    )
                }
                return overlapsWidget(page, bounds, value.widget, value.widgetDrop)
            }
            !occupies(projected) || occupies(saved)
        }.getOrDefault(true)
    }

    /**
     * Only checks while a drop for the same view model is running and its accepted size was
     * stored; in every other case it allows the point.
     */
    fun permitsSnappedDrop(owner: Any?, point: Point): Boolean {
        val current = drop ?: return true
        val size = current.size ?: return true
        if (current.model !== owner) return true
        val value = geometry ?: return true
        return !overlapsWidget(
            current.page,
            current.page.dropBounds(point.x, point.y, size),
            value.widget,
            value.widgetDrop
        )
    }

    /**
     * True only on the main thread while enabled, when the page is attached and is the workspace
     * or one of its descendants, found by walking up the parents.
     */
    private fun active(page: ViewGroup): Boolean {
        if (!main.looper.isCurrentThread || !enabled || !page.isAttachedToWindow) return false
        val root = workspace.get() ?: return false
        var view: View? = page
        while (view != null) {
            if (view === root) return true
            view = view.parent as? View
        }
        return false
    }

    private fun reportBlocked(operation: String) {
        if (loggedBlocks < 4) {
            loggedBlocks++
            HookEntry.log("DIY_WIDGET_PLACEMENT_BLOCKED $operation")
        }
    }

    /**
     * Mirrors x for right-to-left pages. With width 1000, modelX 100 and size width 200, left is
     * 700 and right is 900.
     */
    private fun ViewGroup.dropBounds(modelX: Int, modelY: Int, size: Rect): RectF {
        val left = if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            width - modelX - size.width()
        } else {
            modelX
        }
        return RectF(
            left.toFloat(),
            modelY.toFloat(),
            (left + size.width()).toFloat(),
            (modelY + size.height()).toFloat()
        )
    }

    /**
     * Scans only the page's direct children. An empty rectangle never overlaps, and
     * RectF.intersects ignores edges that only touch.
     */
    private fun overlapsWidget(page: ViewGroup, icon: RectF, widget: Class<*>, widgetDrop: Class<*>): Boolean {
        if (icon.isEmpty) return false
        for (index in 0 until page.childCount) {
            val child = page.getChildAt(index)
            if (child.visibility != View.VISIBLE || child.width <= 0 || child.height <= 0) continue
            if (child.isAppWidget(widget, widgetDrop) && RectF.intersects(icon, child.boundsInPage)) return true
        }
        return false
    }

    private fun View.isAppWidget(widget: Class<*>, widgetDrop: Class<*>): Boolean =
        this is AppWidgetHostView || widget.isInstance(this) || widgetDrop.isInstance(this)

    /**
     * True when the view is an icon but not a folder, or when one of its direct children is.
     */
    private fun isAppIcon(view: View, icon: Class<*>, folder: Class<*>): Boolean {
        if (icon.isInstance(view)) return !folder.isInstance(view)
        val group = view as? ViewGroup ?: return false
        return (0 until group.childCount).any {
            val child = group.getChildAt(it)
            icon.isInstance(child) && !folder.isInstance(child)
        }
    }

    /**
     * Maps the local rectangle through the view's transform matrix (translation, scale, rotation),
     * then offsets it by left and top, giving the visual bounds in the parent's coordinates.
     */
    private val View.boundsInPage: RectF
        get() = RectF(0f, 0f, width.toFloat(), height.toFloat()).also {
            matrix.mapRect(it)
            it.offset(left.toFloat(), top.toFloat())
        }
}
