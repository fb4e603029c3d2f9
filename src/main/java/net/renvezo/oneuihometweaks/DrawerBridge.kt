/*
 * Forces drawer icon labels to black or white through the launcher's own custom-label getter and
 * setter, and puts back the earlier color when switched off. install resolves those methods and
 * hooks the icon view's constructors and setItemStyle, so new views are tracked in a weak map with
 * an attach listener, and attaching or restyling runs apply. install must run first, since apply
 * dereferences the resolved methods.
 */
package net.renvezo.oneuihometweaks

import android.view.View
import java.lang.ref.WeakReference
import java.lang.reflect.Method
import java.util.WeakHashMap
import net.renvezo.oneuihometweaks.compat.DexSymbols
import net.renvezo.oneuihometweaks.compat.compatibleMethod
import net.renvezo.oneuihometweaks.compat.compatibleName

internal class DrawerBridge {
    /**
     * applied is the color this class last set, or null when none is in force; original is the
     * color found before it, kept so it can be restored.
     */
    private class Saved {
        var applied: Int? = null
        var original: Int? = null
    }

    private val views = WeakHashMap<View, Saved>()
    private var setColor: Method? = null
    private var getColor: Method? = null
    private var mode = 3
    private var active = false

    /**
     * apply skips detached views and judges drawer membership from the parent chain, so attaching
     * is when a view can first be colored.
     */
    private val attachment = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(view: View) = apply(view)
        override fun onViewDetachedFromWindow(view: View) = Unit
    }

    fun install(loader: ClassLoader) {
        val iconView = DexSymbols.findClass(
            "com.honeyspace.ui.common.iconview.IconViewImpl",
            false,
            loader,
        )
        val itemStyle = DexSymbols.findClass(
            "com.honeyspace.sdk.source.entity.ItemStyle",
            false,
            loader,
        )
        setColor = iconView.compatibleMethod(
            "setCustomLabelColor",
            Int::class.javaObjectType,
        )
        getColor = iconView.compatibleMethod("getCustomLabelColor")
        ModernHook.hookAllConstructors(
            iconView,
            object : ModernHook.Callback() {
                override fun afterHookedMethod(p: ModernHook.Param) {
                    if (p.hasThrowable()) return
                    watch(p.thisObject as View)
                }
            },
        )
        ModernHook.hookMethod(
            iconView.compatibleMethod("setItemStyle", itemStyle),
            object : ModernHook.Callback() {
                override fun afterHookedMethod(p: ModernHook.Param) {
                    // Re-checks the view after each successful style update.
                    if (!p.hasThrowable()) apply(p.thisObject as View)
                }
            },
        )
        HookEntry.log("DRAWER_HOOK_READY native custom-label API")
    }

    private fun watch(view: View) {
        // Keeps the listener from being added twice to one view.
        if (view in views) return
        views[view] = Saved()
        view.addOnAttachStateChangeListener(attachment)
    }

    internal fun stateForReload(): Array<WeakReference<View>> =
        views.keys.filterNotNull().map(::WeakReference).toTypedArray()

    internal fun reconnect(state: Any?) {
        // Non-array state and non-view entries are skipped. Reconnected views are only watched,
        // and get colored on their next attach, style update or setMode.
        for (reference in state as? Array<*> ?: emptyArray<Any?>()) {
            ((reference as? WeakReference<*>)?.get() as? View)?.let(::watch)
        }
    }

    internal fun closeForReload() {
        active = false
        views.toList().forEach { (view, saved) ->
            view ?: return@forEach
            view.removeOnAttachStateChangeListener(attachment)
            // Restore the original color only if nothing else changed it since
            if (saved.applied != null) runCatching {
                if (getColor?.invoke(view) as? Int == saved.applied) {
                    setColor?.invoke(view, saved.original)
                }
            }
        }
        views.clear()
    }

    fun setMode(mode: Int, active: Boolean) {
        this.mode = mode
        this.active = active
        // Iterates a copy of the keys, since apply can add to the map.
        views.keys.toList().forEach(::apply)
    }

    /**
     * Walks the view's ancestors and reports whether any of them has a class name under one of the
     * two app-list presentation packages.
     */
    private fun drawer(view: View): Boolean {
        var parent = view.parent
        while (parent is View) {
            val name = parent.javaClass.compatibleName()
            if (name.startsWith("com.honeyspace.ui.honeypots.applist.presentation.") ||
                name.startsWith("com.honeyspace.ui.honeypots.verticalapplist.presentation.")
            ) return true
            parent = parent.parent
        }
        return false
    }

    private fun apply(view: View) {
        if (!view.isAttachedToWindow) return
        runCatching {
            val saved = views[view] ?: run {
                watch(view)
                requireNotNull(views[view])
            }
            // Mode 1 forces black labels, mode 2 white; anything else leaves the label alone
            val desired = if (active && drawer(view)) when (mode) {
                1 -> 0xFF000000.toInt()
                2 -> -1
                else -> null
            } else null
            val current = getColor!!.invoke(view) as Int?
            when {
                desired != null -> {
                    // For example, a gray label forced to black keeps gray as original when it is
                    // later forced to white, because current equals applied. If the label turned
                    // red in between, red becomes the original.
                    if (saved.applied == null || current != saved.applied) saved.original = current
                    setColor!!.invoke(view, desired)
                    saved.applied = desired
                }
                saved.applied != null -> {
                    // If the label was changed since, that change stays. applied is cleared either
                    // way.
                    if (current == saved.applied) setColor!!.invoke(view, saved.original)
                    saved.applied = null
                }
            }
        }.onFailure { HookEntry.log("DRAWER_ERROR ${it.javaClass.simpleName}") }
    }
}
