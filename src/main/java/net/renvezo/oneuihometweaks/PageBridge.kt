/*
 * Hooks the launcher's workspace page view so that the wallpaper offset follows the current home
 * page. A second instance of this class is created for the free-grid page view once its plugin
 * class loader appears. Scroll, attach and page-end hooks call request, which records the view and
 * posts one frame callback per frame. That callback runs send, which computes a Position through
 * position() and writes the steps and offsets with ownWallpaperWrite set. A hook on
 * WallpaperManager.setWallpaperOffsets rewrites the launcher's own writes to that same value,
 * using the free-grid instance while its view is visible. install needs the DEX evidence to be
 * verified first, and setEnabled, closeForReload and restoreObservations carry their effect into
 * the child instance.
 */
package net.renvezo.oneuihometweaks

import android.app.Activity
import android.app.WallpaperManager
import android.content.Context
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.view.Choreographer
import android.view.Display
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import java.lang.ref.WeakReference
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.util.function.Consumer
import net.renvezo.oneuihometweaks.compat.DexSymbols
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredMethod
import net.renvezo.oneuihometweaks.compat.compatibleMethod
import net.renvezo.oneuihometweaks.compat.compatibleName

/**
 * One instance serves the standard workspace; the instance stored in freeGrid has isFreeGrid set
 * and serves the free-grid view.
 */
internal class PageBridge {

    /**
     * Result of one page computation: the window to write to, the horizontal offset, the step
     * between pages, and how many CELL_LAYOUT pages were found.
     */
    private data class Position(
        val token: IBinder,
        val offset: Float,
        val step: Float,
        val count: Int
    )

    /**
     * The latest view that passed the window check in request, held weakly so that a detached view
     * can be collected.
     */
    private var last = WeakReference<ViewGroup>(null)
    /**
     * Set only after every page hook is in place; restoreObservations does nothing until then.
     */
    private var pageHooksInstalled = false
    /**
     * Written by setEnabled and closeForReload and read inside hook callbacks, which are not
     * limited to one thread.
     */
    @Volatile
    private var enabled = false
    /**
     * Set by send on any error; after that, request, the frame callback and the offset-rewrite
     * hook all stop for this instance, and nothing clears it.
     */
    private var failed = false
    private var freeGridObserver: Consumer<ViewGroup>? = null
    private var isFreeGrid = false
    /**
     * frameScheduled and pendingView merge many requests in one frame into a single send for the
     * newest view.
     */
    private var frameScheduled = false
    private var pendingView: WeakReference<ViewGroup>? = null
    /**
     * These reflective handles are filled by install or installFreeGrid; position() uses
     * indexedCellType when it is set and otherwise uses cells and cellType.
     */
    private var scrollForPage: Method? = null
    private var cellType: Method? = null
    private var spaceInfo: Method? = null
    private var visibleCount: Method? = null
    private var currentState: Method? = null
    private var indexedCellType: Method? = null
    private var cells: Class<*>? = null
    /**
     * Child instance for the free-grid view; it stays null on the child itself.
     */
    private var freeGrid: PageBridge? = null
    /**
     * discovering blocks a second attempt while one is running, and discoveryFailed stops the
     * getClassLoader path after its first failure.
     */
    private var discovering = false
    private var discoveryFailed = false
    /**
     * Last skip reason that was logged, so a repeated reason is logged only once.
     */
    private var lastSkipped: String? = null
    /**
     * Per-thread marker that lets the rewrite hook pass through the writes that send makes itself.
     */
    private val ownWallpaperWrite = ThreadLocal.withInitial { false }
    private var nativeWriterFailed = false
    /**
     * Counts rewritten launcher writes whose value changed; only the first four are logged.
     */
    private var correctedNativeWrites = 0L
    private var freeGridClass: Class<*>? = null
    private var freeGridClassObserver: ((Class<*>) -> Unit)? = null
    /**
     * The flag is cleared before send runs, so a request made during send can schedule the next
     * frame.
     */
    private val sendWallpaperOffset = Choreographer.FrameCallback {
        frameScheduled = false
        val view = pendingView?.get()
        pendingView = null
        if (view != null && enabled && !failed) send(view)
    }
    /**
     * Reused buffer of page scroll positions; it grows to the child count and never shrinks.
     */
    private var pagePositions = IntArray(0)
    private var homeActivity = WeakReference<Activity>(null)
    private var focusObserver = WeakReference<ViewTreeObserver>(null)
    private var focusDecor = WeakReference<View>(null)
    /**
     * position() refuses to work while home has no focus, so regaining focus sends again for the
     * current views.
     */
    private val homeFocus = ViewTreeObserver.OnWindowFocusChangeListener { hasFocus ->
        if (hasFocus) requestCurrentWorkspace()
    }

    /**
     * This is copied into a child instance only when that child is created; a child that already
     * exists keeps its own copy.
     */
    fun setFreeGridObserver(observer: Consumer<ViewGroup>?) {
        freeGridObserver = observer
    }

    /**
     * Unlike the view observer, this is passed to an existing child at once and given the class
     * that child already knows.
     */
    internal fun setFreeGridClassObserver(observer: (Class<*>) -> Unit) {
        freeGridClassObserver = observer
        freeGrid?.let { grid ->
            grid.freeGridClassObserver = observer
            grid.freeGridClass?.let(observer)
        }
    }

    /**
     * DexEvidence.workspaceVerified is shared, so the workspace contract is checked once and later
     * calls go straight to install.
     */
    internal fun installForApk(apk: String, loader: ClassLoader) {
        if (!DexEvidence.workspaceVerified) {
            val direct = DexSymbols.findClass(WORKSPACE, false, loader)
            DexEvidence.verifyScrollContract(apk, direct.name)
            DexEvidence.workspaceVerified = true
        }
        install(loader)
    }

    /**
     * Any failed lookup or check below throws before a hook is placed.
     */
    fun install(loader: ClassLoader) {
        check(DexEvidence.workspaceVerified) { "Workspace scroll DEX evidence absent" }
        val view = DexSymbols.findClass(WORKSPACE, false, loader)
        cells = DexSymbols.findClass(
                "com.honeyspace.ui.honeypots.workspace.presentation.WorkspaceCellLayoutContainer",
                false, loader)
        scrollForPage = view.compatibleMethod("getScrollForPage", Integer.TYPE)
        cellType = cells!!.compatibleMethod("getCellType")
        spaceInfo = view.compatibleMethod("getHoneySpaceInfo")
        visibleCount = view.compatibleMethod("getVisibleCount")
        currentState = view.compatibleDeclaredMethod("getCurrentState").apply { isAccessible = true }
        // install is aborted if this caller's signature differs from a non-static void method or
        // if it cannot be deoptimized.
        val caller = DexSymbols.findClass(
                "com.honeyspace.ui.common.FastRecyclerView", false, loader)
                .compatibleDeclaredMethod("swipeScrollToWithOverScroll", Integer.TYPE)
        check(caller.returnType == Void.TYPE && !Modifier.isStatic(caller.modifiers)) {
            "Workspace scroll caller signature changed"
        }
        check(ModernHook.deoptimize(caller)) { "Failed to deoptimize workspace scroll caller" }

        // Schedules a send after notifyScrollX, onAttachedToWindow or onEndPageScrolling return
        // without an exception.
        val callback = object : ModernHook.Callback() {
            override fun afterHookedMethod(param: ModernHook.Param) {
                if (!param.hasThrowable()) request(param.thisObject as ViewGroup)
            }
        }
        // Handles are collected so that a failure part way through removes the hooks already
        // placed and leaves pageHooksInstalled false.
        val hooks = mutableListOf<ModernHook.Handle>()
        try {
            val setOffsets = WallpaperManager::class.java.getDeclaredMethod("setWallpaperOffsets",
                IBinder::class.java, java.lang.Float.TYPE, java.lang.Float.TYPE)
            // Rewrites the launcher's own offset writes so they match the computed page position.
            hooks += ModernHook.hookMethod(setOffsets, object : ModernHook.Callback() {
                // Writes made by send, writes off the main thread, and everything after a rewrite
                // failure pass through unchanged.
                override fun beforeHookedMethod(param: ModernHook.Param) {
                    if (!enabled || failed || ownWallpaperWrite.get() == true ||
                        nativeWriterFailed || Looper.myLooper() !== Looper.getMainLooper()) return
                    // The free-grid instance takes over while its view is attached and shown;
                    // otherwise this instance computes the value.
                    val current = freeGrid?.takeIf { it.visible() } ?: this@PageBridge
                    if (!current.enabled || current.failed ||
                        current.ownWallpaperWrite.get() == true) return
                    val view = current.last.get() ?: return
                    try {
                        val position = current.position(view) ?: return
                        // Only writes for the same window token as the computed position are
                        // changed.
                        if (param.args[0] !== position.token) return
                        val requested = param.args[1] as? Float ?: return
                        val manager = param.thisObject as WallpaperManager
                        manager.setWallpaperOffsetSteps(position.step, 0f)
                        // The x argument becomes the computed offset and y is fixed at 0.5, the
                        // same values that send writes.
                        param.args[1] = position.offset
                        param.args[2] = 0.5f
                        // The counter grows only when the value really changed, for example
                        // requested 0.25 against computed 0.5, so the log stops after four such
                        // corrections.
                        if (Math.abs(requested - position.offset) > 0.001f &&
                            ++correctedNativeWrites <= 4L) {
                            HookEntry.log("PAGE_NATIVE_WRITE_CORRECTED " +
                                "x=$requested -> ${position.offset} step=${position.step}")
                        }
                    } catch (error: Throwable) {
                        // After one error, rewriting stays off for good and the launcher's
                        // arguments go through as they were.
                        nativeWriterFailed = true
                        HookEntry.log("PAGE_NATIVE_WRITE_UNAVAILABLE ${error.javaClass.simpleName}")
                    }
                }
            })
            hooks += ModernHook.hookMethod(
                    view.compatibleDeclaredMethod("notifyScrollX", Integer.TYPE, Integer.TYPE,
                        Integer.TYPE), callback)
            hooks += ModernHook.hookMethod(
                    view.compatibleDeclaredMethod("onAttachedToWindow"), callback)
            hooks += ModernHook.hookMethod(
                    view.compatibleDeclaredMethod("onEndPageScrolling"), callback)
        } catch (error: Throwable) {
            hooks.forEach { hook -> hook.unhook() }
            throw error
        }
        pageHooksInstalled = true

        // Free-grid discovery is optional: Exception and LinkageError are only logged and the page
        // hooks stay active.
        try {
            installHomeUp(loader)
        } catch (error: Exception) {
            HookEntry.log("PAGE_HOME_UP_UNAVAILABLE $error")
        } catch (error: LinkageError) {
            HookEntry.log("PAGE_HOME_UP_UNAVAILABLE $error")
        }
        HookEntry.log("PAGE_HOOK_READY standard offsets")
    }

    /**
     * Two discovery paths race: the wrapper constructor with three arguments, which gives a parent
     * class loader, and getClassLoader. Both return once freeGrid is set.
     */
    private fun installHomeUp(loader: ClassLoader) {
        ModernHook.hookAllConstructors(
            DexSymbols.findClass("com.honeyspace.common.plugin.PluginContextWrapper", false, loader),
            object : ModernHook.Callback() {
                override fun afterHookedMethod(param: ModernHook.Param) {
                    // This path does not set discoveryFailed, so it tries again on each new home
                    // wrapper.
                    if (param.hasThrowable() || freeGrid != null || param.args.size != 3) return
                    val context = param.args[0] as? Context
                    val home = context?.packageName == "com.samsung.android.app.homestar"
                    val parent = if (home) param.args[2] as? ClassLoader else null
                    if (context == null || parent == null) return
                    try {
                        DexEvidence.verifyScrollContract(context.applicationInfo.sourceDir,
                            "com.honeyspace.ui.honeypots.freegrid.presentation.FreeGridFastRecyclerView")
                        val bridge = PageBridge()
                        bridge.isFreeGrid = true
                        bridge.freeGridObserver = freeGridObserver
                        bridge.freeGridClassObserver = freeGridClassObserver
                        bridge.installFreeGrid(DexSymbols.findClass(
                            "com.honeyspace.ui.honeypots.freegrid.presentation.FreeGridFastRecyclerView",
                            false, parent))
                        freeGrid = bridge
                        // The child gets the current activity and enabled state only after its
                        // hooks are installed.
                        bridge.homeActivity = homeActivity
                        bridge.setEnabled(enabled)
                    } catch (error: Throwable) {
                        HookEntry.log("FREEGRID_PAGE_UNSUPPORTED $error")
                    }
                }
            })
        ModernHook.hookMethod(
            DexSymbols.findClass("com.honeyspace.common.plugin.PluginContextWrapper", false, loader)
                .compatibleDeclaredMethod("getClassLoader"),
            object : ModernHook.Callback() {
                override fun afterHookedMethod(param: ModernHook.Param) {
                    if (param.hasThrowable() || freeGrid != null || discovering ||
                        discoveryFailed) return
                    // The getClassLoader result is the loader in which the free-grid class is
                    // looked up.
                    val loader = param.result as? ClassLoader
                    val context = param.thisObject as? Context
                    if (loader == null || context?.packageName != "com.samsung.android.app.homestar") return
                    discovering = true
                    try {
                        DexEvidence.verifyScrollContract((param.thisObject as Context)
                            .applicationInfo.sourceDir,
                            "com.honeyspace.ui.honeypots.freegrid.presentation.FreeGridFastRecyclerView")
                        val bridge = PageBridge()
                        bridge.isFreeGrid = true
                        bridge.freeGridObserver = freeGridObserver
                        bridge.freeGridClassObserver = freeGridClassObserver
                        bridge.installFreeGrid(DexSymbols.findClass(
                            "com.honeyspace.ui.honeypots.freegrid.presentation.FreeGridFastRecyclerView",
                            false, loader))
                        freeGrid = bridge
                        bridge.homeActivity = homeActivity
                        bridge.setEnabled(enabled)
                    } catch (error: Throwable) {
                        discoveryFailed = true
                        HookEntry.log("FREEGRID_PAGE_UNSUPPORTED $error")
                    } finally {
                        discovering = false
                    }
                }
            })
        HookEntry.log("PAGE_HOME_UP_READY")
    }

    /**
     * The free-grid view reports cell types by index, so no container class is needed here.
     */
    private fun installFreeGrid(view: Class<*>) {
        freeGridClass = view
        // The class observer is told before the lookups, so it hears about the class even if a
        // later lookup throws.
        freeGridClassObserver?.invoke(view)
        scrollForPage = view.compatibleMethod("getScrollForPage", Integer.TYPE)
        spaceInfo = view.compatibleMethod("getHoneySpaceInfo")
        visibleCount = view.compatibleMethod("getVisibleCount")
        currentState = view.compatibleDeclaredMethod("getCurrentState").apply {
            isAccessible = true
        }
        indexedCellType = view.compatibleDeclaredMethod("getCellType", Integer.TYPE).apply {
            isAccessible = true
        }
        val observer = object : ModernHook.Callback() {
            override fun afterHookedMethod(param: ModernHook.Param) {
                if (!param.hasThrowable()) request(param.thisObject as ViewGroup)
            }
        }
        val hooks = mutableListOf<ModernHook.Handle>()
        try {
            hooks += ModernHook.hookMethod(
                view.compatibleDeclaredMethod("notifyScrollX", Integer.TYPE, Integer.TYPE,
                    Integer.TYPE), observer)
            hooks += ModernHook.hookMethod(
                view.compatibleDeclaredMethod("onAttachedToWindow"), observer)
            hooks += ModernHook.hookMethod(
                view.compatibleDeclaredMethod("onEndPageScrolling"), observer)
        } catch (error: Throwable) {
            hooks.forEach { hook -> hook.unhook() }
            throw error
        }
        HookEntry.log("FREEGRID_PAGE_HOOK_READY runtime class + DEX verified")
    }

    /**
     * Only the main instance restores the native position, and only when going from enabled to
     * disabled; enabling sends again for the last view.
     */
    fun setEnabled(value: Boolean) {
        val wasEnabled = enabled
        enabled = value
        if (!isFreeGrid && wasEnabled && !value) restoreNativePosition()
        freeGrid?.setEnabled(value)
        last.get()?.let { view -> if (value) request(view) }
    }

    /**
     * Puts back the offsets kept in system settings, or 0.5 if absent, but only for a live
     * wallpaper, since getWallpaperInfo is null for a static image.
     */
    private fun restoreNativePosition() {
        val host = homeActivity.get() ?: return
        if (host.isDestroyed) return
        try {
            val token = host.window.decorView.windowToken ?: return
            val manager = WallpaperManager.getInstance(host)
            if (manager.getWallpaperInfo() == null) return
            val x = Settings.System.getFloat(host.contentResolver, "wallpaper_x_offset", 0.5f)
            val y = Settings.System.getFloat(host.contentResolver, "wallpaper_y_offset", 0.5f)
            // Steps are reset to -1 before the stored offsets are written.
            manager.setWallpaperOffsetSteps(-1f, -1f)
            manager.setWallpaperOffsets(token, x, y)
            HookEntry.log("PAGE_NATIVE_POSITION_RESTORED")
        } catch (error: Throwable) {
            HookEntry.log("PAGE_RESTORE_ERROR ${error.javaClass.simpleName}")
        }
    }

    /**
     * Snapshot of the main and free-grid views for restoreObservations to use after a reload.
     */
    internal fun stateForReload(): Array<WeakReference<ViewGroup>> =
        arrayOf(last, freeGrid?.last ?: WeakReference<ViewGroup>(null))

    /**
     * Saved views that are still attached are requested again; when no child exists yet, one is
     * built from the saved view's runtime class.
     */
    internal fun restoreObservations(saved: Any?) {
        if (!pageHooksInstalled) return
        (saved as? Array<*>)?.let { states ->
            fun restore(index: Int): ViewGroup? = ((states.getOrNull(index)
                as? WeakReference<*>)?.get() as? ViewGroup)
            restore(0)?.takeIf { it.isAttachedToWindow }?.let(::request)
            restore(1)?.takeIf { it.isAttachedToWindow }?.let { view ->
                (freeGrid ?: PageBridge().also { grid ->
                    grid.isFreeGrid = true
                    grid.homeActivity = homeActivity
                    grid.freeGridObserver = freeGridObserver
                    grid.freeGridClassObserver = freeGridClassObserver
                    grid.installFreeGrid(view.javaClass)
                    freeGrid = grid
                }).request(view)
            }
        }
    }

    /**
     * Cancels any pending frame, closes the child, drops the observers and the focus listener, and
     * leaves enabled false.
     */
    internal fun closeForReload() {
        enabled = false
        if (frameScheduled) {
            Choreographer.getInstance().removeFrameCallback(sendWallpaperOffset)
            frameScheduled = false
        }
        pendingView = null
        freeGrid?.closeForReload()
        freeGridObserver = null
        freeGridClassObserver = null
        freeGridClass = null
        removeFocusListener()
    }

    /**
     * Only the named launcher activity counts; the focus listener is added once for each live
     * observer.
     */
    fun setHomeWindow(activity: Activity) {
        if ("com.sec.android.app.launcher.Launcher" != activity.javaClass.compatibleName()) return
        val observer = activity.window.decorView.viewTreeObserver
        if (focusObserver.get() !== observer && observer.isAlive) {
            removeFocusListener()
            observer.addOnWindowFocusChangeListener(homeFocus)
            focusObserver = WeakReference(observer)
            focusDecor = WeakReference(activity.window.decorView)
        }
        homeActivity = WeakReference(activity)
        freeGrid?.homeActivity = homeActivity
        requestCurrentWorkspace()
    }

    /**
     * A different activity closing leaves the current home activity in place.
     */
    fun clearHomeWindow(activity: Activity) {
        if (homeActivity.get() !== activity) return
        homeActivity.clear()
        removeFocusListener()
    }

    /**
     * Removes the listener from both the stored observer and the decor's current observer, because
     * the decor can now report a different one.
     */
    private fun removeFocusListener() {
        focusObserver.get()?.let { observer ->
            if (observer.isAlive) observer.removeOnWindowFocusChangeListener(homeFocus)
        }
        focusDecor.get()?.viewTreeObserver?.let { observer ->
            if (observer.isAlive) observer.removeOnWindowFocusChangeListener(homeFocus)
        }
        focusObserver.clear()
        focusDecor.clear()
    }

    private fun requestCurrentWorkspace() {
        last.get()?.let(::request)
        freeGrid?.last?.get()?.let { view -> freeGrid!!.request(view) }
    }

    private fun visible(): Boolean =
        last.get()?.run { isAttachedToWindow && isShown } == true

    /**
     * Calls off the main thread or from another window are ignored when the home window is known.
     * The free-grid observer hears about the view even while disabled.
     */
    private fun request(view: ViewGroup) {
        if (Looper.myLooper() !== Looper.getMainLooper()) return
        val host = homeActivity.get()
        if (host != null && !host.isDestroyed) {
            val token = host.window.decorView.windowToken
            if (token != null && view.windowToken !== token) return
        }
        if (last.get() !== view) last = WeakReference(view)
        if (isFreeGrid) freeGridObserver?.accept(view)
        if (!enabled || failed) return
        // Shares the same weak reference as last, so the frame callback sends for the newest view.
        pendingView = last
        if (!frameScheduled) {
            frameScheduled = true
            Choreographer.getInstance().postFrameCallback(sendWallpaperOffset)
        }
    }

    /**
     * Always returns null, so callers can write return skip(reason).
     */
    private fun skip(reason: String): Position? {
        if (lastSkipped != reason) {
            lastSkipped = reason
            HookEntry.log("PAGE_POSITION_WAIT freeGrid=$isFreeGrid reason=$reason")
        }
        return null
    }

    /**
     * Each check, in order, returns a logged skip: no focused home window, a visible free-grid
     * view hiding this workspace, a hidden view or one on another display, desktop mode, more than
     * one visible page, or a state other than normal home.
     */
    private fun position(view: ViewGroup): Position? {
        val host = homeActivity.get()
        if (host == null || host.isDestroyed) return skip("no home activity")
        if (!host.hasWindowFocus()) return skip("home does not have focus")
        if (view.windowToken !== host.window.decorView.windowToken) return skip("different window")
        if (!isFreeGrid && freeGrid?.visible() == true) return skip("DIY workspace is visible")
        if (!view.isAttachedToWindow || !view.isShown || view.display?.displayId != Display.DEFAULT_DISPLAY) {
            return skip("workspace is hidden or on another display")
        }
        val space = spaceInfo!!.invoke(view)
        if (space.javaClass.compatibleMethod("isDexSpace").invoke(space) as Boolean ||
            visibleCount!!.invoke(view) as Int != 1) {
            return skip("desktop or multiple visible pages")
        }
        if ("com.honeyspace.sdk.HomeScreen\$Normal" != currentState!!.invoke(view).javaClass.compatibleName()) {
            return skip("workspace is outside normal home mode")
        }
        // Only children whose cell type is CELL_LAYOUT add a scroll position; other children are
        // ignored.
        if (pagePositions.size < view.childCount) pagePositions = IntArray(view.childCount)
        var count = 0
        for (index in 0 until view.childCount) {
            val child = view.getChildAt(index)
            val indexed = indexedCellType
            val layout = if (indexed != null) {
                (indexed.invoke(view, index) as Enum<*>).name == "CELL_LAYOUT"
            } else {
                cells!!.isInstance(child) &&
                    (cellType!!.invoke(child) as Enum<*>).name == "CELL_LAYOUT"
            }
            if (layout) {
                pagePositions[count++] = scrollForPage!!.invoke(view, index) as Int
            }
        }
        // The first and last positions must differ; with one page, count is 1 and the step is 0.
        if (count == 0 || (count > 1 && pagePositions[0] == pagePositions[count - 1])) {
            return skip("no distinct page positions")
        }
        val offset = PagePolicy.offset(view.scrollX, pagePositions, count)
        // Example: five pages give a step of 1 / 4 = 0.25.
        val step = if (count > 1) 1f / (count - 1).toFloat() else 0f
        val token = view.windowToken ?: return skip("window token unavailable")
        return Position(token, offset, step, count)
    }

    private fun send(view: ViewGroup) {
        try {
            val position = position(view) ?: return
            val manager = WallpaperManager.getInstance(view.context)
            // The previous marker value is put back, so a nested call does not clear an outer
            // write's marker.
            val previous = ownWallpaperWrite.get()
            ownWallpaperWrite.set(true)
            try {
                manager.setWallpaperOffsetSteps(position.step, 0f)
                manager.setWallpaperOffsets(position.token, position.offset, 0.5f)
            } finally {
                ownWallpaperWrite.set(previous)
            }
            // The offset times the number of gaps gives the page rank; for example 0.5 × 4 = 2.0
            // logs rank 2, while a value between pages is not logged.
            val exact = position.offset * Math.max(0, position.count - 1)
            if (Math.abs(exact - Math.round(exact)) < 0.001f) {
                val prefix = if (isFreeGrid) "FREEGRID_PAGE_OFFSET" else "PAGE_OFFSET"
                val message = "$prefix pages=${position.count} rank=${Math.round(exact)} " +
                    "x=${position.offset} xStep=${position.step}"
                // The same report is not logged twice in a row.
                if (message != lastReport) {
                    lastReport = message
                    HookEntry.log(message)
                }
            }
        } catch (error: Throwable) {
            // Any reflective or wallpaper error disables this instance for good.
            failed = true
            HookEntry.log("PAGE_DISABLED ${error.javaClass.simpleName}: ${error.message}")
        }
    }

    /**
     * Last offset report that was logged; it starts empty and is compared in send.
     */
    private var lastReport = ""

    companion object {
        private const val WORKSPACE =
            "com.honeyspace.ui.honeypots.workspace.presentation.WorkspaceFastRecyclerView"
    }
}
