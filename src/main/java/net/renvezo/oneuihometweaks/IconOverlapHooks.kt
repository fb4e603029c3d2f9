/*
 * Refuses free-grid drops that would land on an icon. Once a workspace is observed and the feature
 * is enabled, prepare installs two hooks, a single time, on a background thread. The onDrop hook
 * records the page and its view model in drop for the length of the call. The findDropPosition
 * hook then checks answers from that same view model: when the answer is true, it maps the
 * proposed position to page pixels and turns the answer to false if the bounds meet a visible
 * icon. ready and error are set through main-thread posts, and changed notifies the owner each
 * time.
 */
package net.renvezo.oneuihometweaks

import android.graphics.Rect
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.view.DragEvent
import android.view.View
import android.view.ViewGroup
import java.lang.ref.WeakReference
import net.renvezo.oneuihometweaks.compat.DexSymbols
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredMethod
import net.renvezo.oneuihometweaks.compat.compatibleMethod

/**
 * Icon overlap fix for the DIY (free-grid) home: a drop that the launcher accepts at a spot where
 * the dropped item would cover another visible icon is refused, so icons never land on each other.
 * The hooks are installed once, off the main thread; while disabled they pass every call through.
 */
internal class IconOverlapHooks {
    /**
     * Pairs the page being dropped on with its view model. The placement hook compares that view
     * model by identity with the instance it runs on.
     */
    private class Drop(val page: ViewGroup, val model: Any)

    private val main = Handler(Looper.getMainLooper())
    private var workspace = WeakReference<ViewGroup>(null)
    private var changed: () -> Unit = {}
    private var drop: Drop? = null
    private var enabled = false
    private var started = false
    private var ready = false
    private var error: Throwable? = null
    /**
     * Counts refused drops. Only the first four are logged, but diagnostic shows the whole count.
     */
    private var blocked = 0

    fun observe(group: ViewGroup) {
        // Only a weak reference is kept, so the hooks do not keep the workspace alive.
        if (workspace.get() !== group) workspace = WeakReference(group)
        prepare()
    }

    fun setChanged(callback: () -> Unit) {
        changed = callback
    }

    fun setEnabled(on: Boolean) {
        // A repeated call with the same value skips both the install attempt and the change
        // callback.
        if (enabled == on) return
        enabled = on
        prepare()
        changed()
    }

    /**
     * An install error is checked before the switch, so a failed install reads as error even when
     * the feature is turned off.
     */
    fun diagnostic(): String = when {
        error != null -> "error: ${error?.javaClass?.simpleName}: ${error?.message}"
        !enabled -> "off"
        !ready -> "waiting"
        else -> "active blocked=$blocked"
    }

    private fun prepare() {
        val group = workspace.get() ?: return
        // started is never reset, so install is attempted at most once per instance, even after a
        // failure.
        if (!enabled || started) return
        started = true
        // Classes are resolved through the workspace view's own loader.
        val loader = group.javaClass.classLoader
        Thread({
            runCatching { install(loader) }.onFailure { failure ->
                HookEntry.log("ICON_OVERLAP_UNAVAILABLE ${failure.javaClass.simpleName}: ${failure.message}")
                main.post {
                    error = failure
                    changed()
                }
            }
        }, "IconOverlapHooks").start()
    }

    private fun install(loader: ClassLoader?) {
        fun cls(name: String) = DexSymbols.findClass(name, false, loader)
        val grid = cls("com.honeyspace.ui.honeypots.freegrid.presentation.FreeGridCellLayout")
        val viewModel = cls("com.honeyspace.ui.honeypots.freegrid.viewmodel.FreeGridViewModel")
        val position = cls("com.honeyspace.ui.honeypots.freegrid.domain.model.ItemPosition")
        val icon = cls("com.honeyspace.common.iconview.IconView")
        val onDrop = grid.compatibleDeclaredMethod("onDrop", View::class.java, DragEvent::class.java, IntArray::class.java)
        val placement = viewModel.compatibleDeclaredMethod("findDropPosition", Integer.TYPE, position, Rect::class.java)
        val model = grid.compatibleDeclaredMethod("getViewModel").apply { isAccessible = true }
        val modelX = position.compatibleMethod("getX")
        val modelY = position.compatibleMethod("getY")
        // The hook rewrites a boolean answer, so a changed return type aborts install before
        // anything is hooked.
        check(placement.returnType == java.lang.Boolean.TYPE) { "findDropPosition no longer answers a boolean" }
        val handles = ArrayList<ModernHook.Handle>()
        try {
            handles += ModernHook.aroundMethod(onDrop) { chain ->
                val page = chain.thisObject as ViewGroup
                // The drop proceeds untracked when the feature is disabled, when the call is off
                // the main thread, or when getViewModel returns null.
                val owner = if (enabled && main.looper.isCurrentThread) model.invoke(page) else null
                if (owner == null) return@aroundMethod chain.proceed()
                // Nested drops restore the outer one afterwards.
                val previous = drop
                drop = Drop(page, owner)
                try {
                    chain.proceed()
                } finally {
                    drop = previous
                }
            }
            handles += ModernHook.aroundMethod(placement) { chain ->
                val accepted = chain.proceed()
                val current = drop
                // Only an accepted placement is checked, and only when it comes from the tracked
                // drop's own view model on the main thread. Every other call returns the
                // launcher's answer unchanged.
                if (accepted != true || !enabled || !main.looper.isCurrentThread ||
                    current == null || current.model !== chain.thisObject
                ) return@aroundMethod accepted
                val size = chain.args[2] as Rect
                val x = modelX.invoke(chain.args[1]) as Int
                val y = modelY.invoke(chain.args[1]) as Int
                // In RTL the model x is measured from the right edge.
                val left = if (current.page.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                    current.page.width - x - size.width()
                } else {
                    x
                }
                val bounds = RectF(left.toFloat(), y.toFloat(), (left + size.width()).toFloat(), (y + size.height()).toFloat())
                // With no overlap the answer stays true, the value proceed returned.
                if (!coversIcon(current.page, bounds, icon)) return@aroundMethod true
                if (blocked++ < 4) HookEntry.log("ICON_OVERLAP_BLOCKED x=$x y=$y")
                false
            }
        } catch (throwable: Throwable) {
            // If the second hook fails, the first is unhooked in reverse order, so no partial
            // install stays in place.
            handles.asReversed().forEach { it.unhook() }
            throw throwable
        }
        HookEntry.log("ICON_OVERLAP_READY")
        // ready is set on the main thread, where the hooks and diagnostic read the flags.
        main.post {
            ready = true
            changed()
        }
    }

    /** True when bounds meets a visible icon (or a container holding one) on the page. */
    private fun coversIcon(page: ViewGroup, bounds: RectF, icon: Class<*>): Boolean {
        // An empty rectangle, such as one from a zero-sized item, never counts as overlapping.
        if (bounds.isEmpty) return false
        for (index in 0 until page.childCount) {
            val child = page.getChildAt(index)
            if (child.visibility != View.VISIBLE || child.width <= 0 || child.height <= 0) continue
            // A child counts when it is an IconView itself or a group with an IconView as a direct
            // child; deeper nesting is not searched.
            val isIcon = icon.isInstance(child) ||
                (child as? ViewGroup)?.let { group -> (0 until group.childCount).any { icon.isInstance(group.getChildAt(it)) } } == true
            if (!isIcon) continue
            val shape = RectF(0f, 0f, child.width.toFloat(), child.height.toFloat())
            // The child's matrix, with its translation, scale and rotation, is applied before
            // offsetting by the layout position, so the drawn area is what gets compared.
            child.matrix.mapRect(shape)
            shape.offset(child.left.toFloat(), child.top.toFloat())
            if (RectF.intersects(bounds, shape)) return true
        }
        return false
    }
}
