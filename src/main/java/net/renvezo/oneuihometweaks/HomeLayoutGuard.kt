/*
 * Holds back a home-screen free-grid layout's size-driven item rewrites until the window geometry
 * has settled, and keeps a journal of what happens. start registers config, activity-lifecycle and
 * retirement callbacks. observe installs the hooks once: window-bound updates get their insets
 * checked or swapped, layout updates are swallowed and queued as Pending work, and the sanitizer
 * is short-circuited while geometry is unstable. A Pending replays the stock update on the main
 * thread only when bounds, insets, measured sizes, focus and resume state agree, and gives up
 * after about ten seconds. Every event goes through record into a bounded journal that a worker
 * thread sends to a content provider.
 */
package net.renvezo.oneuihometweaks

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.database.ContentObserver
import android.graphics.Point
import android.graphics.PointF
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.Trace
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager

import java.lang.ref.WeakReference
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.util.ArrayDeque
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import java.util.UUID
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap

import kotlin.jvm.JvmStatic
import kotlin.math.hypot

import net.renvezo.oneuihometweaks.compat.DexSymbols
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredField
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredMethod
import net.renvezo.oneuihometweaks.compat.compatibleName

import org.json.JSONObject

class HomeLayoutGuard {
    /**
     * Main-thread handler; Pending runnables are posted here, and the retirement callback clears
     * it so no deferred replay fires afterwards.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * The worker's handler (io) runs the journal flush, the config observer's onChange and the
     * call-site pass started by install.
     */
    private var ownerWorker: LauncherWorker? = null
    private var io: Handler? = null
    /**
     * One Pending per view model, keyed weakly, so repeated layout updates for the same view model
     * share one timer, and a collected view model drops its entry.
     */
    private val pending = WeakHashMap<Any, Pending>()
    /**
     * Weak set of free-grid cell layouts found either by walking the workspace tree or by the
     * constructor hook; it is read to measure sizes and focus.
     */
    private val layouts = Collections.newSetFromMap(WeakHashMap<ViewGroup, Boolean>())
    /**
     * Every hook placed by install and observeRepository; install unhooks all of them together if
     * it fails partway.
     */
    private val handles = ArrayList<ModernHook.Handle>()
    /**
     * Random per-instance id put on every record, so journal lines from different processes or
     * restarts can be told apart.
     */
    private val session = UUID.randomUUID().toString()
    /**
     * Serialized records waiting to be flushed, capped at 256 and guarded by this object's
     * monitor.
     */
    private val journal = ArrayDeque<String>()
    /**
     * stopped is set by a failure or by retirement; enabled and logging come from the provider
     * config, which is read on the worker thread while hooks read them on the main thread.
     */
    @Volatile private var stopped = false
    @Volatile private var enabled = true
    @Volatile private var logging = true
    private var app: Application? = null
    /**
     * install runs at most once: installing stays true even after a failed attempt, and installed
     * becomes true only after every hook is in place.
     */
    private var installed = false
    private var installing = false
    /**
     * True while drain is posted, so a burst of records schedules a single flush.
     */
    private var flushScheduled = false
    private var sequence = 0L
    /**
     * Count of records evicted by the 256 cap, reported as one records_dropped event at the next
     * flush.
     */
    private var dropped = 0L
    /**
     * True between a down and an up or cancel in one of this package's activities; it blocks
     * replay and a hot-reload pause.
     */
    private var touchDown = false
    private var getBounds: Method? = null
    private var updateAll: Method? = null
    private var itemType: Class<*>? = null
    /**
     * Last snapshot string per item id, so each item_write record can carry both the before and
     * after state.
     */
    private val previousItems = HashMap<Int, String>()
    private val observed = WorkspaceGeometry()
    /**
     * Repository classes already hooked, so each class's update methods are hooked once.
     */
    private val repositoryTypes = HashSet<Class<*>>()
    /**
     * Getter cache: runtime class, then method name, then the resolved accessible Method.
     */
    private val getters = ConcurrentHashMap<Class<*>, ConcurrentHashMap<String, Method>>()
    /**
     * Last bounds/cutout key seen for the launcher window; when it changes, geometryChanged takes
     * the current uptime.
     */
    private var geometry = ""
    /**
     * Weak reference to the object whose window-bound method last ran for the launcher window;
     * nativeGeometryValid reads its getBounds and getCutout.
     */
    private var nativeBounds = WeakReference<Any?>(null)
    /**
     * Uptime in ms of the last geometry change; the sanitizer and replay both wait until it is at
     * least 750 ms old.
     */
    private var geometryChanged = 0L
    /**
     * Both flags are recomputed from resumedActivities on every lifecycle callback.
     */
    private var launcherResumed = false
    private var recentsResumed = false
    private val resumedActivities = Collections.newSetFromMap(WeakHashMap<Activity, Boolean>())
    /**
     * True only while Pending calls the stock update, so the layout hook lets that call through
     * instead of deferring it again.
     */
    private var replaying = false
    /**
     * One shared Runnable instance, so scheduleFlush always posts the same flush callback.
     */
    private val drain = Runnable(::flush)

    /**
     * The worker has to exist before readConfig, because record schedules the flush on io. The
     * retirement callbacks stop repair and logging, drop pending main-thread work and close the
     * worker, and also unregister the observer and the lifecycle callbacks.
     */
    fun start(application: Application?) {
        app = application
        val worker = LauncherWorker("HomeLayoutJournal", 10)
        ownerWorker = worker
        io = worker.handler
        ModernHook.onGenerationRetired {
            stopped = true
            logging = false
            main.removeCallbacksAndMessages(null)
            worker.close()
        }
        readConfig()
        requireNotNull(application)
        // Built on the io handler, so config changes are read on the worker thread, not the main
        // thread.
        val observer = object : ContentObserver(io) {
            override fun onChange(selfChange: Boolean) = readConfig()
        }
        application.contentResolver.registerContentObserver(ConfigProvider.URI!!, false, observer)
        ModernHook.onGenerationRetired { application.contentResolver.unregisterContentObserver(observer) }
        // Only created, resumed, paused and destroyed matter; they feed activity(), which tracks
        // which activities are resumed.
        val lifecycle = object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(a: Activity, b: Bundle?) = activity(a, "created")
            override fun onActivityStarted(a: Activity) = Unit
            override fun onActivityResumed(a: Activity) = activity(a, "resumed")
            override fun onActivityPaused(a: Activity) = activity(a, "paused")
            override fun onActivityStopped(a: Activity) = Unit
            override fun onActivitySaveInstanceState(a: Activity, b: Bundle) = Unit
            override fun onActivityDestroyed(a: Activity) = activity(a, "destroyed")
        }
        application.registerActivityLifecycleCallbacks(lifecycle)
        ModernHook.onGenerationRetired { application.unregisterActivityLifecycleCallbacks(lifecycle) }
    }

    /**
     * Returns true when no worker exists. Otherwise the predicate handed to tryPause reports false
     * while a touch is down, a replay is running, deferred layout work is queued, or records are
     * still waiting to be flushed.
     */
    internal fun pauseForHotReload(): Boolean {
        val worker = ownerWorker ?: return true
        return worker.tryPause {
            if (touchDown || replaying || pending.isNotEmpty()) return@tryPause false
            synchronized(this) { journal.isEmpty() }
        }
    }

    internal fun resumeAfterRejectedReload() {
        ownerWorker?.resume()
    }

    /**
     * Exits early until start has set app and while stopped. Installation is tried once, with the
     * workspace's class loader; if it failed, observe does nothing from then on.
     */
    fun observe(workspace: ViewGroup) {
        if (app == null || stopped) return
        if (!installed) {
            if (!installing) install(workspace.javaClass.classLoader)
            if (!installed) return
        }
        try {
            // Continues only when the geometry tracker's update reports true.
            if (!observed.update(workspace)) return
        collectLayouts(workspace)
        // Iterates a copy, because the constructor hook can add layouts to the set during the
        // loop.
        for (layout in ArrayList(layouts)) {
            // Every non-preview view model gets its items baselined and its repository hooked; any
            // reflection failure here disables repair.
            val vm = call(layout, "getViewModel")!!
            if (call(vm, "isPreview") != true) observeRepository(vm)
        }
        } catch (throwable: Throwable) {
            disableRepair(throwable)
        }
    }

    /**
     * Depth-first walk that stops descending at the first matching cell layout on each branch, so
     * nested children of a cell layout are not scanned.
     */
    private fun collectLayouts(view: ViewGroup) {
        if (compatibleName(view.javaClass) == "com.honeyspace.ui.honeypots.freegrid.presentation.FreeGridCellLayout") {
            layouts.add(view)
            return
        }
        for (index in 0 until view.childCount) {
            (view.getChildAt(index) as? ViewGroup)?.let(::collectLayouts)
        }
    }

    private fun install(loader: ClassLoader?) {
        installing = true
        try {
            // Repair runs only on one exact SDK level with exact version codes for this package
            // and the home package. Any other combination throws and lands in the catch below,
            // which leaves the launcher untouched.
            val launcher = app!!.packageManager.getPackageInfo(app!!.packageName, 0).longVersionCode
            if (Build.VERSION.SDK_INT != 37 || launcher != 1800705053L ||
                app!!.packageManager.getPackageInfo("com.samsung.android.app.homestar", 0).longVersionCode != 1800005036L
            ) {
                throw UnsupportedOperationException("No reviewed layout-repair profile for this launcher")
            }
            val source = DexSymbols.findClass("z5.b", false, app!!.classLoader)
            val windowUpdate = source.compatibleDeclaredMethod("j", Context::class.java, WindowInsets::class.java)
            getBounds = source.compatibleDeclaredMethod("b", Configuration::class.java).apply { isAccessible = true }
            val freeGrid = DexSymbols.findClass("com.honeyspace.ui.honeypots.freegrid.viewmodel.FreeGridViewModel", false, loader)
            val layout = DexSymbols.findClass("com.honeyspace.ui.honeypots.freegrid.presentation.FreeGridCellLayout", false, loader)
            itemType = DexSymbols.findClass("com.honeyspace.ui.honeypots.freegrid.domain.model.FreeGridItem", false, loader)
            val update = freeGrid.compatibleDeclaredMethod("updateAllItemByLayoutChanged").apply {
                isAccessible = true
            }
            updateAll = update
            // single throws unless exactly one sanitizer overload with five parameters exists, so
            // an ambiguous match aborts installation.
            val sanitizer = DexSymbols.findClass("com.honeyspace.ui.honeypots.freegrid.domain.model.FreeGridDataSanitizer", false, loader)
                .declaredMethods.single { compatibleName(it) == "sanitizeOnCellLayoutSizeChanged" && it.parameterCount == 5 }
            val repository = DexSymbols.findClass("com.honeyspace.ui.honeypots.freegrid.domain.repository.FreeGridRepository", false, loader)
            val repositoryUpdates = repository.declaredMethods
                .filter { compatibleName(it) == "update" && it.parameterTypes.firstOrNull() == itemType }
            // At least one update overload whose first parameter is the item type must exist;
            // observeRepository later hooks the concrete ones.
            check(repositoryUpdates.isNotEmpty()) { "No DIY repository update found" }
            // These methods are passed to the call-site pass below for both the home package's and
            // this package's code.
            val expectedSymbols = listOf(windowUpdate, update, sanitizer) + repositoryUpdates
            // Fail early when the view model lacks members that are read later.
            freeGrid.compatibleDeclaredField("uiContext")
            freeGrid.compatibleDeclaredMethod("isPreview")
            hookBounds(windowUpdate)
            hookLayoutUpdate()
            // Every successfully constructed cell layout joins the set, including ones the
            // workspace walk has not reached yet.
            handles += ModernHook.hookAllConstructors(layout, object : ModernHook.Callback() {
                override fun afterHookedMethod(chain: ModernHook.Param) {
                    if (!chain.hasThrowable()) layouts.add(chain.thisObject as ViewGroup)
                }
            })
            hookSanitizer(sanitizer)
            installDiagnostics(freeGrid, loader)
            val sourceDir = app!!.packageManager.getApplicationInfo("com.samsung.android.app.homestar", 0).sourceDir
            // The call-site pass runs on the worker thread; a failure is posted back to the main
            // thread so disableRepair runs on the same thread as the hooks.
            io!!.post {
                try {
                    val count = DexEvidence.deoptimizeLayoutCalls(sourceDir, loader, expectedSymbols) +
                        DexEvidence.deoptimizeLayoutCalls(app!!.applicationInfo.sourceDir, app!!.classLoader, expectedSymbols)
                    record("callsites_ready", "count", count)
                } catch (throwable: Throwable) {
                    main.post { disableRepair(throwable) }
                }
            }
            installed = true
            record("ready", "profile", "android17-bzi9", "version", "0.21.301")
        } catch (throwable: Throwable) {
            handles.forEach(ModernHook.Handle::unhook)
            handles.clear()
            stopped = true
            record("unsupported", "error", throwable.toString())
            ModernHook.log("HOME_LAYOUT_UNSUPPORTED $throwable")
        }
    }

    /**
     * Hook before the window update that receives a Context and WindowInsets; it may swap the
     * insets argument or skip the call entirely.
     */
    private fun hookBounds(method: Method) {
        handles += ModernHook.hookMethod(method, object : ModernHook.Callback() {
            override fun beforeHookedMethod(chain: ModernHook.Param) {
                try {
                    // Only the window named after this package's Launcher activity is handled;
                    // other windows are just recorded.
                    val name = call(chain.thisObject!!, "getName").toString()
                    if (app!!.packageName + ".Launcher" != name) {
                        record("other_window", "name", name)
                        return
                    }
                nativeBounds = WeakReference(chain.thisObject)
                val context = chain.args[0] as Context
                val bounds = configurationBounds(context)
                val insets = chain.args[1] as WindowInsets?
                val valid = consistent(bounds, insets)
                if (!valid && enabled && !stopped) {
                    // Use the current window insets when they match the configuration bounds.
                    val metrics = (context.getSystemService(WindowManager::class.java)
                        ?: error("WindowManager unavailable")).currentWindowMetrics
                    // When the live window metrics have the same size as the configuration bounds
                    // and their insets are consistent, those insets replace the argument.
                    // Otherwise setResult(null) skips the stock method for this call.
                    if (same(bounds, metrics.bounds) && consistent(bounds, metrics.windowInsets)) {
                        chain.args[1] = metrics.windowInsets
                        record("insets_replaced", "bounds", bounds, "oldCutout", cutout(insets), "newCutout", cutout(chain.args[1] as WindowInsets?))
                    } else {
                        chain.setResult(null)
                        record("insets_rejected", "bounds", bounds, "cutout", cutout(insets), "metrics", metrics.bounds)
                    }
                }
                // The key uses the insets that were actually passed on. For example, if the bounds
                // change at uptime 1000, the sanitizer and replay treat geometry as unstable until
                // 1750.
                val next = "${bounds}/${cutout(chain.args[1] as WindowInsets?)}"
                if (next != geometry) {
                    geometry = next
                    geometryChanged = SystemClock.uptimeMillis()
                    record("window", "bounds", bounds, "cutout", cutout(insets), "valid", valid)
                }
                } catch (throwable: Throwable) {
                    disableRepair(throwable)
                }
            }
        })
    }

    /**
     * Runs on the main thread only, and not during a replay. For a non-preview view model it
     * swallows the stock update and starts or restarts that view model's 750 ms timer.
     */
    private fun hookLayoutUpdate() {
        handles += ModernHook.hookMethod(updateAll!!, object : ModernHook.Callback() {
            override fun beforeHookedMethod(chain: ModernHook.Param) {
                if (!enabled || stopped || replaying || Looper.myLooper() != Looper.getMainLooper()) return
                try {
                    if (call(chain.thisObject!!, "isPreview") == true) return
                    observeRepository(chain.thisObject!!)
                    val work = pending.getOrPut(chain.thisObject!!) { Pending(chain.thisObject) }
                    work.request()
                    // Suppresses the stock update; Pending.run calls it later with replaying set.
                    chain.setResult(null)
                } catch (throwable: Throwable) {
                    disableRepair(throwable)
                }
            }
        })
    }

    /**
     * The sanitizer counts as stable only when Recents is not resumed, geometry has been unchanged
     * for 750 ms, and both the captured and the live window geometry check out.
     */
    private fun hookSanitizer(method: Method) {
        handles += ModernHook.hookMethod(method, object : ModernHook.Callback() {
            override fun beforeHookedMethod(chain: ModernHook.Param) {
                try {
                    val uiContext = chain.args[0] as Context
                    val stable = !recentsResumed && SystemClock.uptimeMillis() - geometryChanged >= 750 &&
                        nativeGeometryValid(uiContext) &&
                        metricsValid(uiContext)
                    if (logging) record("sanitize", "reason", chain.args[4], "orientation", chain.args[1], "size", chain.args[2], "valid", stable, "caller", stack())
                    if (enabled && !stopped && !stable) {
                        // A fixed 1 by 1 ratio is returned in place of the stock computation while
                        // repair is active and geometry is unstable.
                        chain.setResult(PointF(1f, 1f))
                        record("sanitize_blocked", "reason", chain.args[4], "size", chain.args[2])
                    }
                } catch (throwable: Throwable) {
                    disableRepair(throwable)
                }
            }

            // Records the ratio whether it was the stock result or the substituted one.
            override fun afterHookedMethod(chain: ModernHook.Param) {
                record("sanitize_result", "ratio", chain.result, "failed", chain.hasThrowable())
            }
        })
    }

    /**
     * Only this package's activities are logged; touch state also feeds touchDown, which gates
     * replay and hot-reload pausing.
     */
    private fun installDiagnostics(viewModel: Class<*>, loader: ClassLoader?) {
        handles += ModernHook.findAndHookMethod(Activity::class.java, "dispatchTouchEvent", MotionEvent::class.java, object : ModernHook.Callback() {
            private var downAt = 0L
            private var downX = 0f
            private var downY = 0f

            override fun beforeHookedMethod(chain: ModernHook.Param) {
                val activity = chain.thisObject as Activity
                if (app!!.packageName != activity.packageName) return
                val event = chain.args[0] as MotionEvent
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        touchDown = true
                        downX = event.x
                        downY = event.y
                        downAt = event.eventTime
                    }
                    MotionEvent.ACTION_UP -> {
                        touchDown = false
                        val dx = event.x - downX
                        val dy = event.y - downY
                        val slop = ViewConfiguration.get(activity).scaledTouchSlop.toFloat()
                        // Tap versus swipe uses the platform touch slop. For example, dx 3 and dy
                        // 4 give a distance of 5, which counts as a tap when the slop is 8.
                        record("home_input", "kind", if (hypot(dx, dy) <= slop) "tap" else "swipe_or_drag", "dx", Math.round(dx), "dy", Math.round(dy), "durationMs", event.eventTime - downAt)
                    }
                    MotionEvent.ACTION_CANCEL -> touchDown = false
                }
            }
        })
        handles += ModernHook.findAndHookMethod(Activity::class.java, "startActivityForResult", Intent::class.java, Int::class.javaPrimitiveType, Bundle::class.java, object : ModernHook.Callback() {
            override fun beforeHookedMethod(chain: ModernHook.Param) {
                val activity = chain.thisObject as Activity
                if (app!!.packageName != activity.packageName) return
                val intent = chain.args[0] as Intent? ?: return
                record("launch", "component", intent.component, "action", intent.action)
            }
        })
    }

    /**
     * The same test the bounds hook applies, run against the context's current window metrics.
     */
    private fun metricsValid(uiContext: Context): Boolean =
        traceLayout("OneUI DIY window metrics") {
            val metrics = (uiContext.getSystemService(WindowManager::class.java)
                ?: error("WindowManager unavailable")).currentWindowMetrics
            val bounds = configurationBounds(uiContext)
            same(bounds, metrics.bounds) && consistent(bounds, metrics.windowInsets)
        }

    /**
     * Opens a trace section only when tracing is enabled; finally closes it even if the action
     * throws.
     */
    private inline fun <T> traceLayout(name: String, action: () -> T): T {
        if (!Trace.isEnabled()) return action()
        Trace.beginSection(name)
        try {
            return action()
        } finally {
            Trace.endSection()
        }
    }

    private fun nativeGeometryValid(uiContext: Context): Boolean {
        // With no launcher window captured yet this check passes, leaving the decision to the
        // other checks.
        val native = nativeBounds.get() ?: return true
        val stockBounds = call(native, "getBounds") as Rect
        val stockCutout = call(native, "getCutout") as Rect?
        val actual = configurationBounds(uiContext)
        return same(stockBounds, actual) &&
            HomeLayoutPolicy.consistent(stockBounds.width(), stockBounds.height(), stockCutout!!.left, stockCutout.top, stockCutout.right, stockCutout.bottom)
    }

    /**
     * True when any attached cell layout of this view model has window focus.
     */
    private fun focusedHome(viewModel: Any): Boolean =
        layouts.any { it.isAttachedToWindow && call(it, "getViewModel") === viewModel && it.hasWindowFocus() }

    /**
     * Diagnostic only; two attached layouts of 1080 by 2100 give "1080x2100;1080x2100;".
     */
    private fun measuredSizes(viewModel: Any): String =
        layouts.filter { it.isAttachedToWindow && call(it, "getViewModel") === viewModel }
            .joinToString("") { "${it.width}x${it.height};" }

    /**
     * Detached or not-yet-measured layouts are skipped. The result is false when none remain, so
     * replay waits until at least one layout has a size and every measured one matches the
     * expected size.
     */
    private fun measuredGeometryValid(viewModel: Any, expected: Point): Boolean {
        var observed = false
        for (layout in layouts) {
            if (!layout.isAttachedToWindow || call(layout, "getViewModel") !== viewModel || layout.width == 0 || layout.height == 0) continue
            observed = true
            if (!HomeLayoutPolicy.sameBounds(expected.x, expected.y, layout.width, layout.height)) return false
        }
        return observed
    }

    /**
     * Zero-argument reflective call with a cached lookup; when no getter exists, findGetter's
     * exception propagates and nothing is cached.
     */
    private fun call(owner: Any, name: String): Any? =
        getters.computeIfAbsent(owner.javaClass) { ConcurrentHashMap() }
            .computeIfAbsent(name) { findGetter(owner.javaClass, it) }
            .invoke(owner)

    /**
     * Walks up the superclass chain and returns the first declared no-argument method with this
     * name, made accessible.
     */
    private fun findGetter(owner: Class<*>, name: String): Method {
        var current: Class<*>? = owner
        while (current != null) {
            try {
                return current.compatibleDeclaredMethod(name).apply { isAccessible = true }
            } catch (_: NoSuchMethodException) {
                current = current.superclass
            }
        }
        throw NoSuchMethodException(compatibleName(owner) + "." + name)
    }

    /**
     * Item baselines are taken on every call, but a repository class is hooked only the first time
     * it is seen.
     */
    private fun observeRepository(viewModel: Any) {
        val repositoryField = viewModel.javaClass.compatibleDeclaredField("freeGridRepository").apply { isAccessible = true }
        val repository = repositoryField.get(viewModel)
        for (item in call(viewModel, "getItems") as Iterable<*>) {
            val id = number(item!!, "getId")
            if (!previousItems.containsKey(id)) {
                val value = snapshot(item)
                previousItems[id] = value
                record("item_baseline", "item", value)
            }
        }
        if (!repositoryTypes.add(repository.javaClass)) return
        for (method in repository.javaClass.declaredMethods) {
            // Only concrete update overloads whose first parameter is the item type are wrapped.
            if (compatibleName(method) != "update" || method.parameterCount == 0 || method.parameterTypes[0] != itemType || Modifier.isAbstract(method.modifiers)) continue
            handles += ModernHook.aroundMethod(method) { chain ->
                val observe = Looper.myLooper() == main.looper && replaying
                val item = chain.args[0]
                if (logging && item != null) {
                    if (observe) traceLayout("OneUI DIY journal item update") { recordItemWrite(item) }
                    else recordItemWrite(item)
                }
                // The failure is recorded and rethrown, so the caller still sees the stock
                // exception.
                try {
                    if (observe) traceLayout("OneUI DIY repository update") { chain.proceed() }
                    else chain.proceed()
                } catch (throwable: Throwable) {
                    record("item_write_failed", "error", "native exception")
                    throw throwable
                }
            }
        }
        record("repository_observed", "class", compatibleName(repository.javaClass))
    }

    private fun recordItemWrite(item: Any) {
        try {
            val id = number(item, "getId")
            val after = snapshot(item)
            // put returns the previous snapshot, which is null for an id that was never baselined.
            val before = previousItems.put(id, after)
            record("item_write", "before", before, "after", after, "caller", stack())
        } catch (_: Throwable) {
            // If the id cannot be read, the write is still recorded, without a before value.
            record("item_write", "item", snapshot(item), "caller", stack())
        }
    }

    /**
     * Holds its view model weakly. candidate is the cell-layout size seen at the last check, and
     * started is when the current deferral began; 0 means none is running.
     */
    private inner class Pending(vm: Any?) : Runnable {
        private val viewModel = WeakReference(vm)
        private var candidate: Point? = null
        private var started = 0L

        /**
         * Each call pushes the run 750 ms further out; updates at 0 and 300 ms lead to one run at
         * 1050 ms.
         */
        fun request() {
            val owner = viewModel.get() ?: return
            val size = Point(call(owner, "getCellLayoutSize") as Point)
            if (started == 0L) {
                started = SystemClock.uptimeMillis()
                record("layout_deferred", "size", size)
            }
            candidate = size
            main.removeCallbacks(this)
            main.postDelayed(this, 750)
        }

        override fun run() {
            val owner = viewModel.get() ?: return
            try {
            // While repair is active and home is not in front, the round resets and nothing is
            // reposted; activity() calls request again when home resumes.
            if (enabled && !stopped && (!launcherResumed || recentsResumed)) {
                started = 0L
                record("layout_wait_home", "homeResumed", launcherResumed, "recentsResumed", recentsResumed)
                return
            }
            val size = Point(call(owner, "getCellLayoutSize") as Point)
            // Not ready: it retries every 750 ms and abandons without writing once 10 s have
            // passed since started. When repair is disabled or stopped, these checks are skipped
            // and the stock update replays at once.
            if (enabled && !stopped && !readyForReplay(owner, size)) {
                if (SystemClock.uptimeMillis() - started >= 10_000) {
                    record("layout_abandoned", "size", size, "reason", "geometry did not settle; no write", "homeResumed", launcherResumed, "recentsResumed", recentsResumed, "measured", measuredSizes(owner), "focused", focusedHome(owner))
                    pending.remove(owner)
                    return
                }
                candidate = size
                main.postDelayed(this, 750)
                return
            }
            // The entry is removed before the replay, so a later stock update creates a fresh
            // Pending.
            pending.remove(owner)
            replaying = true
            try {
                traceLayout("OneUI DIY replay stock layout") { updateAll!!(owner) }
                record("layout_applied", "size", size)
            } finally {
                replaying = false
            }
            } catch (throwable: Throwable) {
                disableRepair(throwable)
            }
        }

        /**
         * The size has to match the previous check's candidate, so the same size must show up at
         * two checks in a row. No touch may be down, and geometry must be at least 750 ms old,
         * before the policy and window checks run.
         */
        private fun readyForReplay(owner: Any, current: Point): Boolean {
            if (touchDown || candidate != current || SystemClock.uptimeMillis() - geometryChanged < 750) return false
            if (!traceLayout("OneUI DIY measure and focus") {
                    HomeLayoutPolicy.canApply(launcherResumed, recentsResumed, focusedHome(owner), measuredGeometryValid(owner, current))
                }) {
                return false
            }
            // A missing uiContext throws here, and run turns that into disableRepair.
            val uiContext = uiContext(owner) ?: error("Required value was null.")
            return nativeGeometryValid(uiContext) && metricsValid(uiContext)
        }
    }

    /**
     * Calls the static bounds method with the current configuration and returns a new Rect, so
     * callers never share the returned object.
     */
    private fun configurationBounds(context: Context): Rect =
        Rect(getBounds!!(null, context.resources.configuration) as Rect?)

    private fun number(item: Any, name: String): Int = (call(item, name) as Number).toInt()

    /**
     * If any getter fails, the snapshot becomes the class name with a marker instead of throwing.
     */
    private fun snapshot(item: Any): String = runCatching {
        "id=${number(item, "getId")},type=${item.javaClass.simpleName},page=${number(item, "getPageId")}," +
            "x=${number(item, "getX")},y=${number(item, "getY")},span=${number(item, "getSpanX")}x${number(item, "getSpanY")}," +
            "scale=${call(item, "getScale")}"
    }.getOrElse { compatibleName(item.javaClass) + ":snapshot unavailable" }

    /**
     * Both flags are rebuilt from the set of resumed activities after each change. The launcher is
     * matched by the package name plus ".Launcher", and Recents by its class name.
     */
    private fun activity(activity: Activity, phase: String) {
        val name = compatibleName(activity.javaClass)
        when (phase) {
            "resumed" -> resumedActivities.add(activity)
            "paused", "destroyed" -> resumedActivities.remove(activity)
        }
        launcherResumed = false
        recentsResumed = false
        for (visible in resumedActivities) {
            val visibleName = compatibleName(visible.javaClass)
            if (app!!.packageName + ".Launcher" == visibleName) launcherResumed = true
            if ("com.android.quickstep.RecentsActivity" == visibleName) recentsResumed = true
        }
        // When home is in front without Recents, each queued Pending restarts its timer, picking
        // up rounds that run dropped while waiting.
        if (launcherResumed && !recentsResumed) {
            for (work in ArrayList(pending.values)) {
                try {
                    work.request()
                } catch (throwable: Throwable) {
                    disableRepair(throwable)
                }
            }
        }
        record("activity", "phase", phase, "class", name, "orientation", activity.resources.configuration.orientation, "rotation", activity.display?.rotation ?: -1)
    }

    /**
     * The hooks stay installed; each one checks stopped and stops changing stock behaviour.
     */
    private fun disableRepair(throwable: Throwable) {
        stopped = true
        record("repair_disabled", "error", throwable.toString(), "caller", stack())
        ModernHook.log("HOME_LAYOUT_DISABLED $throwable")
    }

    /**
     * A null reply keeps the current values; missing keys default to true.
     */
    private fun readConfig() {
        try {
        val bundle = app!!.contentResolver.call(ConfigProvider.URI!!, "layout_config", null, null) ?: return
        enabled = bundle.getBoolean("protect", true)
        logging = bundle.getBoolean("logging", true)
        record("config", "protect", enabled, "logging", logging)
        } catch (throwable: Throwable) {
            ModernHook.log("HOME_LAYOUT_CONFIG ${throwable.javaClass.simpleName}")
        }
    }

    /**
     * Fields are alternating key/value pairs, and an unpaired trailing key is ignored. Beyond 256
     * queued records the oldest is dropped and counted, and every error is swallowed so logging
     * can never break a hook.
     */
    @Synchronized
    private fun record(event: String, vararg fields: Any?) {
        if (!logging) return
        try {
            val item = JSONObject()
            item.put("time", System.currentTimeMillis())
            item.put("uptime", SystemClock.uptimeMillis())
            item.put("session", session)
            item.put("pid", android.os.Process.myPid())
            item.put("seq", ++sequence)
            item.put("event", event)
            var index = 0
            while (index + 1 < fields.size) {
                item.put("${fields[index]}", fields[index + 1]?.toString() ?: JSONObject.NULL)
                index += 2
            }
            if (journal.size >= 256) {
                journal.removeFirst()
                dropped++
            }
            journal.addLast(item.toString() + "\n")
            scheduleFlush()
        } catch (_: Throwable) {
        }
    }

    /**
     * Runs on the worker thread. The dropped count is first turned into a record inside the
     * reentrant lock, then records are taken up to 44000 chars; the provider call happens outside
     * the lock.
     */
    private fun flush() {
        val output = StringBuilder()
        synchronized(this) {
            if (dropped > 0) {
                val count = dropped
                dropped = 0
                record("records_dropped", "count", count)
            }
            // For example, records of 20000, 20000 and 10000 chars send the first two, 40000 in
            // all, and leave the third for a flush 2 s later.
            while (journal.isNotEmpty() && output.length + journal.peekFirst().length <= 44_000) {
                output.append(journal.removeFirst())
            }
            // Cleared before the reschedule check, so scheduleFlush can post again when records
            // remain.
            flushScheduled = false
            if (journal.isNotEmpty()) scheduleFlush()
        }
        if (output.isEmpty()) return
        try {
            val request = Bundle().apply { putString("records", output.toString()) }
            app!!.contentResolver.call(ConfigProvider.URI!!, "layout_append", null, request)
        } catch (throwable: Throwable) {
            ModernHook.log("HOME_LAYOUT_JOURNAL ${throwable.javaClass.simpleName}")
        }
    }

    private fun scheduleFlush() {
        if (flushScheduled) return
        // The flag stays false when io is missing or the post fails, so a later record tries
        // again.
        flushScheduled = io?.postDelayed(drain, 2_000) == true
    }

    companion object {
        @JvmStatic
        private fun same(first: Rect, second: Rect): Boolean = HomeLayoutPolicy.sameBounds(first.width(), first.height(), second.width(), second.height())

        @JvmStatic
        private fun consistent(bounds: Rect, insets: WindowInsets?): Boolean {
            if (insets == null) return false
            val cutout = insets.displayCutout
            return HomeLayoutPolicy.consistent(
                bounds.width(), bounds.height(),
                cutout?.safeInsetLeft ?: 0, cutout?.safeInsetTop ?: 0,
                cutout?.safeInsetRight ?: 0, cutout?.safeInsetBottom ?: 0,
            )
        }

        @JvmStatic
        private fun cutout(insets: WindowInsets?): String = insets?.displayCutout
            ?.let { Rect(it.safeInsetLeft, it.safeInsetTop, it.safeInsetRight, it.safeInsetBottom).toShortString() } ?: "none"

        @JvmStatic
        private fun uiContext(owner: Any): Context? = owner.javaClass.compatibleDeclaredField("uiContext")
            .apply { isAccessible = true }.get(owner) as Context?

        @JvmStatic
        private fun stack(): String {
            // Keeps only launcher frames, innermost first, joined by " <- ", and stops once the
            // text passes 1800 chars.
            val builder = StringBuilder()
            for (element in Thread.currentThread().stackTrace) {
                val className = element.className
                if (!className.startsWith("com.honeyspace.") && !className.startsWith("com.sec.android.app.launcher.")) continue
                if (builder.isNotEmpty()) builder.append(" <- ")
                builder.append(className).append('.').append(element.methodName).append(':').append(element.lineNumber)
                if (builder.length > 1800) break
            }
            return builder.toString()
        }
    }
}
