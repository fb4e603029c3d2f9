/*
 * Suppresses the launcher's own icon-view updates on a chosen owner object while a OneUI open or
 * close frame runs, then lets a caller re-apply them on demand. The constructor resolves the
 * reflective handles once. install hooks the three apply methods, and runFrame records which owner
 * and transition are active around a stock frame. The hooks read that shared state, ownsIcon and
 * hasTransparentBackground decide which views qualify, and restore clears the owner briefly so the
 * hooked updates run for real.
 */
package net.renvezo.oneuihometweaks

import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.os.Trace
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredField
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredMethod
import java.lang.reflect.Method

internal class LauncherHiddenIconViews(player: Class<*>) {
    enum class Transition(val traceName: String) {
        OPENING("OneUI open"),
        CLOSING("OneUI closing")
    }

    private val container = player.compatibleDeclaredMethod("getContainerView").apply { isAccessible = true }
    private val center = container.returnType.compatibleDeclaredMethod("getCenterMostView").apply { isAccessible = true }
    private val isWidget = player.compatibleDeclaredField("isWidget").apply { isAccessible = true }
    private val widget = player.compatibleDeclaredField("containerWidgetView").apply { isAccessible = true }
    /**
     * Order matters: restore treats the last entry, applyBackground, as the only update it re-runs
     * on closing.
     */
    private val iconUpdates = listOf("applyContainer", "applyForeground", "applyBackground").map { name ->
        player.compatibleDeclaredMethod(name).apply { isAccessible = true }
    }
    private val main = Looper.getMainLooper()
    /**
     * Written only by runFrame and restore, each of which puts back the prior values in a finally
     * block, so nested calls unwind in order.
     */
    private var hiddenOwner: Any? = null
    private var transition: Transition? = null

    fun install(frame: Method, handles: MutableList<ModernHook.Handle>) {
        // check throws IllegalStateException when deoptimizing the frame method fails, so no hooks
        // are installed.
        check(ModernHook.deoptimize(frame)) { "Stock floating updates may be inlined" }

        iconUpdates.forEach { hook ->
            // While the hidden owner transitions on the main thread, opening skips every icon update
            // and closing skips only the background update.
            val name = "OneUI open bypass ${hook.name}"
            val closingName = "OneUI closing bypass ${hook.name}"
            val allowClosingBackground = hook.name == "applyBackground"
            handles += ModernHook.aroundMethod(hook) { continuation ->
                val target = hiddenOwner
                val active = transition
                if (target != null && continuation.thisObject === target &&
                    Looper.myLooper() === main && active != null &&
                    (active != Transition.CLOSING || allowClosingBackground)
                ) {
                    // A zero-length trace section marks each skipped call, and returning null
                    // replaces the stock call entirely.
                    if (Trace.isEnabled()) {
                        Trace.beginSection(if (active == Transition.CLOSING) closingName else name)
                        Trace.endSection()
                    }
                    null
                } else {
                    continuation.proceed()
                }
            }
        }
    }

    /**
     * Requires that the owner's container is this exact group with exactly two children and no
     * center-most view, and that the owner is not a widget by either its flag or its field.
     */
    fun ownsIcon(owner: Any, group: ViewGroup): Boolean = container(owner) === group &&
        group.childCount == 2 && center(group) == null && !isWidget.getBoolean(owner) && widget[owner] == null

    fun hasTransparentBackground(group: ViewGroup): Boolean {
        val view = group.getChildAt(0) ?: return false
        // The class comparison is exact, so subclasses of View or ImageView are rejected.
        if (view::class.java != View::class.java && view::class.java != ImageView::class.java) return false
        if (view.foreground != null || (view as? ImageView)?.drawable != null) return false
        val background = view.background
        // A ColorDrawable with alpha 0 counts as transparent, and any other drawable does not.
        return background == null || (background is ColorDrawable && background.alpha == 0)
    }

    fun runFrame(owner: Any?, mode: Transition, stock: () -> Any?): Any? {
        val parentOwner = hiddenOwner
        val parentTransition = transition
        // A non-null owner starts a bypass, while a null owner clears it only when the same mode
        // is active. For example, inside an OPENING frame for A, runFrame(null, OPENING) runs
        // stock with no bypass, but runFrame(null, CLOSING) leaves A's bypass in place.
        if (owner != null || transition == mode) {
            hiddenOwner = owner
            transition = owner?.let { mode }
        }

        val traced = owner != null && Trace.isEnabled()
        val result = try {
            if (traced) Trace.beginSection("${mode.traceName} hidden view updates bypassed")
            stock()
        } finally {
            if (traced) Trace.endSection()
            // These values are restored even if stock throws, so an outer frame's owner and mode
            // come back.
            hiddenOwner = parentOwner
            transition = parentTransition
        }
        return result
    }

    fun restore(owner: Any, group: ViewGroup, mode: Transition) {
        // Detached views, and groups that ownsIcon rejects, are left as they are.
        if (!(group.isAttachedToWindow && ownsIcon(owner, group))) return
        val parent = group.parent as? ViewGroup
        // This is true only when this call is the one suppressing the parent's layout, so a parent
        // that was already suppressed is not released here.
        val suppressed = parent != null && !parent.isLayoutSuppressed
        if (suppressed) parent.suppressLayout(true)
        val previous = hiddenOwner
        // With no hidden owner the hooks always proceed, so the invocations below run the stock
        // updates.
        hiddenOwner = null
        Trace.beginSection("${mode.traceName} restore stock view geometry")
        try {
            if (mode == Transition.CLOSING) iconUpdates.last().invoke(owner) else iconUpdates.forEach { it.invoke(owner) }
        } finally {
            Trace.endSection()
            hiddenOwner = previous
            if (suppressed) parent.suppressLayout(false)
        }
    }
}
