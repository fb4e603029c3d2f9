/*
 * Installs the module's tweaks into the launcher and a few other host processes, decides per
 * process whether to stay attached, and carries launcher state across hot reloads. In the
 * launcher, onPackageReady hooks Application.attach, and once the user is unlocked the flow passes
 * through DexSymbols preparation and a CrashGuard into attachLauncher. From there it takes either
 * a limited unlock-animation and pages mode or the full installLauncher and initialize path.
 * Config changes, wallpaper broadcasts and color events all feed a debounced refresh on a worker
 * thread, which reads the config provider, pushes feature switches to the main thread and
 * publishes the color snapshot that the Settings.System read hooks serve back. retireLauncher
 * packs live state into an array whose slot order resumePreparedLauncher reads back, and fail or
 * closeLauncher switch the features off.
 */
package net.renvezo.oneuihometweaks

import android.app.Activity
import android.app.Application
import android.app.WallpaperManager
import android.content.BroadcastReceiver
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.database.ContentObserver
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Debug
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.os.Trace
import android.provider.Settings
import android.util.Log
import android.view.View

import io.github.libxposed.api.XposedModule
import io.github.libxposed.api.XposedModuleInterface

import java.io.File
import java.io.FileInputStream
import java.lang.ref.WeakReference
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

import kotlin.jvm.JvmStatic

import net.renvezo.oneuihometweaks.compat.DexRuntimeCache
import net.renvezo.oneuihometweaks.compat.DexSymbols
import net.renvezo.oneuihometweaks.compat.compatibleMethod
import net.renvezo.oneuihometweaks.compat.compatibleName

class HookEntry : XposedModule() {
    /**
     * Pairs a setting key with a weakly held observer, so the module can track launcher observer
     * registrations without keeping those observers alive. Entries whose referent has been cleared
     * are pruned in the register hook and in publish.
     */
    private class Observed(val key: String, observer: ContentObserver) {
        val ref = WeakReference(observer)
    }

    /**
     * Result of the last successful refresh, kept on the main thread for reportLauncherStatus.
     * Null means no refresh has succeeded yet or the last one failed, and in that case no status
     * report is sent.
     */
    private data class LauncherStatus(val active: Boolean, val liveWallpaper: Boolean, val colorHints: Int?)
    private var processName: String? = null
    private var systemServer = false
    private var context: Context? = null
    private var worker: Handler? = null
    private var main: Handler? = null
    /**
     * Exists from construction, unlike main, so retire, resume, the limited mode and healthy
     * scheduling can post to the main looper before initialize has run.
     */
    private val launcherMain = Handler(Looper.getMainLooper())
    private var wm: WallpaperManager? = null
    private var listener: WallpaperManager.OnColorsChangedListener? = null
    private var dataSource: Class<*>? = null
    /**
     * Assigned only in installLauncher after the version checks pass. initialize and
     * isSamsungDataSourceRead read it, so they must not run before that point.
     */
    private lateinit var launcherLoader: ClassLoader
    private var initialized = false
    private var hostAttached = false
    /**
     * Set when pages were installed during Application.attach. installLauncher then skips its own
     * installForApk fallback.
     */
    private var earlyPages = false
    /**
     * The CrashGuard entered in the early attach hook. startHost reuses it instead of entering a
     * second guard for the same start.
     */
    private var preparedGuard: CrashGuard? = null
    /**
     * Maps each stack-frame class name to whether it implements the data source interface. Both
     * outcomes are cached, so repeated reads do not load the same class again.
     */
    private val readerClasses = ConcurrentHashMap<String, Boolean>()
    /**
     * Written by publish on the worker thread (or from fail), and read by the read hook on
     * whichever thread calls Settings.System. Volatile makes a swapped snapshot visible to those
     * readers.
     */
    @Volatile private var snapshot = HomeColorSnapshot(null, null)
    /**
     * Once set by fail it is not reset anywhere in this class. Refresh, the hooks and the posted
     * tasks all check it and stop.
     */
    @Volatile private var failed = false
    private val observers = ArrayList<Observed>()
    private val hooks = ArrayList<ModernHook.Handle>()
    /**
     * Last logged substitution per key, so a READ line is logged only when the substitution text
     * changes. It is guarded by its own monitor because the read hook runs on arbitrary threads.
     */
    private val lastRead = HashMap<String, String>()
    internal val pages = PageBridge()
    private val homeLayout = HomeLayoutGuard()
    private val freeGridShutdownReceivers = LauncherFreeGridShutdownReceivers()
    private val freeGridPageLoad = LauncherFreeGridPageLoad()
    private val diyWidgets = DiyWidgetPlacementGuard()
    private val diyGrid = DiyGridBridge().also { it.setWidgetPlacementGuard(diyWidgets) }
    private val gridSave = GridSaveCoordinator(diyGrid)
    private val drawer = DrawerBridge()
    internal val homeLabels = HomeLabelBridge()
    private val recentsBar = RecentsBar()
    private val circleRecents = CircleSearchRecents()
    private val folders = FolderHooks()
    private val unlockMotion = HomeUnlockMotion()
    private val iconOverlap = IconOverlapHooks()
    private var pendingHomeActivity = WeakReference<Activity>(null)
    private val liveRecents = RecentsLiveTileHooks()
    private var launcherGraphicsTrim: LauncherGraphicsTrim? = null
    /**
     * Treated as idle unless LauncherClosingIconSurface.install returns a check. The hot reload
     * gate and the graphics trim predicate both consult it.
     */
    private var launcherTransitionsIdle: () -> Boolean = { true }
    internal var launcherActivity = WeakReference<Activity>(null)
    private var launcherWorker: LauncherWorker? = null
    /**
     * Count of consecutive refresh errors. A successful refresh resets it to 0, and the third
     * error in a row calls fail.
     */
    @Volatile internal var failures = 0
    private var lastReport = ""
    /**
     * Unlock proof discovered by HomeUnlockMotion. It travels across a reload as a Bundle in
     * recovery slot 8 and is passed to unlockMotion.install in limited mode.
     */
    private var legacyUnlockProof: Map<String, String?>? = null
    private var unlockOnly = false
    private var launcherScope: SystemUiHookScope? = null
    /**
     * Recovery array of a resume that has not completed yet. retireLauncher forwards it unchanged
     * when this generation never loaded, and resumeLauncher compares its identity so a superseded
     * discovery callback does nothing.
     */
    private var launcherRecovery: Array<Any?>? = null
    private var launcherPackage: TargetPackage? = null
    private var launcherStatus: LauncherStatus? = null

    /**
     * Set when this generation hands off or closes. Tasks already posted check it and return, so a
     * retired generation stops touching launcher state.
     */
    @Volatile private var launcherRetired = false
    /**
     * Uptime in milliseconds at which the CrashGuard is marked healthy, or 0 when nothing is
     * pending. It is saved in slot 7 so a reload keeps the same clock. Example: attach at uptime
     * 1_000_000 gives 1_090_000; after a reload at 1_050_000, the new generation still posts
     * healthy for 1_090_000.
     */
    private var healthyDeadline = 0L

    /**
     * When usesLauncherOnly holds, only the launcher process on a supported device stays attached.
     * Otherwise the module attaches ModernHook, wires the free-grid and change callbacks, and
     * records the process. Any process other than the system server that is not in
     * ConfigProvider.HOSTS then detaches. onHotReloaded also calls this, so a new generation
     * repeats the same wiring.
     */
    override fun onModuleLoaded(param: XposedModuleInterface.ModuleLoadedParam) {
        if (
            HomeUnlockMotion.usesLauncherOnly() &&
            (
                param.processName != LAUNCHER ||
                    !HomeUnlockMotion.supportsDevice()
            )
        ) {
            detach()
            return
        }
        ModernHook.attach(this)
        // Every free-grid group that pages discovers is handed to all four layout guards.
        pages.setFreeGridObserver { group ->
            homeLayout.observe(group)
            diyGrid.observe(group)
            diyWidgets.observe(group)
            iconOverlap.observe(group)
        }
        // Grid and overlap changes only schedule a debounced status report. They do not trigger a
        // config refresh.
        diyGrid.setChanged { requestLauncherStatus() }
        diyWidgets.onChanged = diyGrid::widgetPlacementChanged
        iconOverlap.setChanged { requestLauncherStatus() }
        processName = param.processName
        systemServer = param.isSystemServer
        log(
            "MODULE_LOADED build=368 api=${ModernHook.apiVersion()} " +
                "framework=${ModernHook.frameworkDescription()} process=$processName",
        )
        if (!systemServer && processName !in ConfigProvider.HOSTS) {
            log("MODULE_DETACHED process=$processName")
            detach()
        }
    }

    /**
     * Returns whether the running generation agreed to hand off. Each host kind has its own retire
     * routine, and an unknown process returns false, which refuses the reload.
     */
    override fun onHotReloading(param: XposedModuleInterface.HotReloadingParam): Boolean {
        if (systemServer) {
            return RecentsFocusServer.retire(param::setSavedInstanceState)
        }
        return when (processName) {
            "com.android.systemui" ->
                SystemUiCodeRuntime.handOff(param::setSavedInstanceState)
            "com.samsung.android.app.dressroom" ->
                AuxiliaryHostRuntime.handOff(param::setSavedInstanceState)
            LAUNCHER ->
                retireLauncher(param::setSavedInstanceState)
            else -> false
        }
    }

    /**
     * The saved state must be the Array produced by the retire routine, otherwise
     * IllegalArgumentException is thrown. Old hook handles are unhooked through discardPrevious
     * only after the new generation has resumed, so a failed resume leaves the previous hooks in
     * place.
     */
    override fun onHotReloaded(param: XposedModuleInterface.HotReloadedParam) {
        val recovery = (param.savedInstanceState as? Array<Any?>)
            ?: throw IllegalArgumentException("Required value was null.")
        onModuleLoaded(param)
        val discardPrevious: () -> Unit = { param.oldHookHandles.forEach { it.unhook() } }
        if (param.isSystemServer) {
            RecentsFocusServer.resume(recovery)
            discardPrevious()
            log("ONEUI_MODS_HOT_RELOAD package=net.renvezo.oneuihometweaks version=368 pid=${Process.myPid()}")
            return
        }
        when (param.processName) {
            "com.android.systemui" ->
                SystemUiCodeRuntime.resume(recovery) { discardPrevious() }
            "com.samsung.android.app.dressroom" ->
                AuxiliaryHostRuntime.resume(recovery) { discardPrevious() }
            LAUNCHER ->
                resumeLauncher(recovery) { discardPrevious() }
            else ->
                error("Unsupported hot-update target ${param.processName}")
        }
    }

    /**
     * Memoized per generation. The new scope logs its errors and is registered with ModernHook for
     * launcher hooks. trySwitch must accept it and closes the scope it replaces; a refusal makes
     * check throw IllegalStateException.
     */
    private fun prepareLauncherScope(): SystemUiHookScope {
        launcherScope?.let { return it }
        val scope = SystemUiHookScope { error ->
            log("LAUNCHER_HOT_RELOAD_SCOPE $error")
        }
        ModernHook.trackLauncherHooks(scope)
        check(SystemUiHookScopes.trySwitch(scope) { previous -> previous?.close() })
        launcherScope = scope
        return scope
    }

    /**
     * Runs on the launcher main thread through MainThreadReload.run and returns its result. If the
     * launcher never finished loading (no app, package or worker), only a pending recovery array
     * can be forwarded, and without one the reload is refused. Otherwise every component must
     * report idle, and then the worker and home layout are paused before the state array is saved.
     */
    private fun retireLauncher(save: (Array<Any?>) -> Unit): Boolean {
        val retired = MainThreadReload.run(launcherMain) {
            val app = context as? Application
            val loader = launcherPackage
            val worker = launcherWorker
            if (app == null || loader == null || worker == null) {
                // Forwarding case: with no scope yet the recovery array is saved directly. With a
                // scope, the scope is retired while saving, and a refused retire is tolerated only
                // if this generation had already retired.
                val recovery = launcherRecovery ?: return@run false
                if (launcherScope == null) {
                    save(recovery)
                } else if (!SystemUiHookScopes.tryRetire { save(recovery) } && !launcherRetired) {
                    return@run false
                }
                launcherRetired = true
                launcherRecovery = null
                DexSymbols.cancelPendingPreparation()
                return@run true
            }
            // If any component is mid-operation, the reload is refused and nothing is paused or
            // saved.
            if (
                !homeLabels.idleForHotReload() ||
                !liveRecents.idleForHotReload() ||
                !unlockMotion.idleForHotReload() ||
                !diyWidgets.idleForHotReload() ||
                !diyGrid.idleForHotReload() ||
                !gridSave.idleForHotReload() ||
                !launcherTransitionsIdle() ||
                !freeGridShutdownReceivers.idleForHotReload()
            ) {
                return@run false
            }
            SystemUiHookScopes.tryRetireIf {
                // The worker is paused first. Unlock-only mode has no home layout to pause. If the
                // layout pause fails, the worker is resumed so this generation keeps running.
                if (!worker.tryPause()) return@tryRetireIf false
                if (!unlockOnly && !homeLayout.pauseForHotReload()) {
                    worker.resume()
                    return@tryRetireIf false
                }
                try {
                    // Slot layout read back by resume: 0 application, 1 class loader, 2 weak ref
                    // to the launcher activity, 3 page observations, 4 drawer state, 5 (key, weak
                    // observer) pairs for observers still alive, 6 DexRuntimeCache proofs, 7
                    // healthy deadline, 8 unlock proof Bundle or null.
                    save(
                        arrayOf<Any?>(
                            app,
                            loader.classLoader,
                            launcherActivity,
                            pages.stateForReload(),
                            drawer.stateForReload(),
                            synchronized(observers) { observers.mapNotNull { observed ->
                                observed.takeIf { it.ref.get() != null }?.let { live ->
                                    arrayOf<Any?>(live.key, live.ref)
                                }
                            }.toTypedArray() },
                            DexRuntimeCache.exportProofs(),
                            healthyDeadline,
                            legacyUnlockProof?.let { proof ->
                                Bundle().also { bundle ->
                                    proof.forEach { (key, value) ->
                                        bundle.putString(key, value)
                                    }
                                }
                            },
                        ),
                    )
                    // Marked retired only after save returns. If save throws, the catch below
                    // resumes the worker and layout and rethrows.
                    launcherRetired = true
                } catch (throwable: Throwable) {
                    worker.resume()
                    homeLayout.resumeAfterRejectedReload()
                    throw throwable
                }
                true
            }
        }
        return retired
    }

    /**
     * Requires slot 0 to hold the launcher Application with the user unlocked. In legacy mode it
     * resumes immediately on the main thread. Otherwise it waits for DexSymbols discovery, drops
     * the callback if a newer recovery has replaced this one, and logs exceptions and linkage
     * errors. On those errors discardPrevious is not reached, so the old hooks stay. The check
     * fails with the given message if the main thread could not run the block.
     */
    private fun resumeLauncher(
        recovery: Array<Any?>,
        discardPrevious: () -> Unit,
    ) {
        val app = recovery.getOrNull(0) as? Application
            ?: throw IllegalArgumentException("Required value was null.")
        check(app.packageName == LAUNCHER &&
            HostStartupGate.unlocked(app))
        check(
            MainThreadReload.run(launcherMain) {
                launcherRecovery = recovery
                if (HomeUnlockMotion.usesLauncherOnly()) {
                    resumePreparedLauncher(app, recovery, discardPrevious)
                } else {
                DexSymbols.whenDiscovered(app) {
                    if (launcherRecovery !== recovery) return@whenDiscovered
                    try {
                        resumePreparedLauncher(app, recovery, discardPrevious)
                    } catch (exception: Exception) {
                        log("LAUNCHER_HOT_RELOAD_UNAVAILABLE ${exception.javaClass.simpleName}: ${exception.message}")
                    } catch (error: LinkageError) {
                        log("LAUNCHER_HOT_RELOAD_UNAVAILABLE ${error.javaClass.simpleName}: ${error.message}")
                    }
                }
                }
                true
            },
        ) { "Launcher main thread was unavailable" }
    }

    /**
     * Order matters: DexRuntimeCache proofs are imported before any hook is installed. The unlock
     * proof, the pending activity and the tracked observers are restored before attachLauncher,
     * which reads them. Page observations and drawer state are restored only after attach
     * succeeded. On any failure the new scope is retired, the per-generation fields are cleared
     * and the error is rethrown, so discardPrevious and the success log run only when the whole
     * resume worked.
     */
    private fun resumePreparedLauncher(
        app: Application,
        recovery: Array<Any?>,
        discardPrevious: () -> Unit,
    ) {
        val loader = app.classLoader
        DexRuntimeCache.importProofs(recovery.getOrNull(6))
        if (HomeUnlockMotion.usesLauncherOnly()) {
            val proof =
                recovery.getOrNull(8) as? Bundle
                    ?: throw IllegalArgumentException("Required value was null.")
            // Rebuilds the proof map from the Bundle, keeping keys whose value was null.
            legacyUnlockProof = proof.keySet().associateWith(proof::getString)
        }
        pendingHomeActivity =
            WeakReference<Activity>((recovery.getOrNull(2) as? WeakReference<*>)?.get() as? Activity)
        (recovery.getOrNull(5) as? Array<Any?> ?: emptyArray()).forEach { value ->
            val tuple = value as? Array<Any?> ?: return@forEach
            val key = tuple.getOrNull(0) as? String ?: return@forEach
            ((tuple.getOrNull(1) as? WeakReference<*>)?.get() as? ContentObserver)?.let { observer ->
                observers += Observed(key, observer)
            }
        }
        val scope = prepareLauncherScope()
        val target = TargetPackage(LAUNCHER, LAUNCHER, app.applicationInfo, loader)
        // 0 means the previous generation had no pending healthy deadline. Then no CrashGuard is
        // resumed here, and none is rescheduled.
        val deadline = recovery.getOrNull(7) as? Long ?: 0L
        val guard = if (deadline > 0L) CrashGuard.resume(app) else null
        check(guard == null || !guard.blocked())
        try {
            // binding points at the new scope while attachLauncher runs, so the hooks it installs
            // belong to that scope. The finally block restores the previous binding or removes it.
            val previous = SystemUiHookScopes.binding.get() as SystemUiHookScope?
            if (previous === scope) {
                attachLauncher(target, app)
                check(initialized && !failed) { "Launcher hooks did not attach" }
                pages.restoreObservations(recovery.getOrNull(3))
                if (!unlockOnly) drawer.reconnect(recovery.getOrNull(4))
                if (guard != null) scheduleHealthy(guard, deadline)
            } else {
                SystemUiHookScopes.binding.set(scope)
                try {
                    attachLauncher(target, app)
                    check(initialized && !failed) { "Launcher hooks did not attach" }
                    pages.restoreObservations(recovery.getOrNull(3))
                    if (!unlockOnly) drawer.reconnect(recovery.getOrNull(4))
                    if (guard != null) scheduleHealthy(guard, deadline)
                } finally {
                    if (previous == null) SystemUiHookScopes.binding.remove()
                    else SystemUiHookScopes.binding.set(previous)
                }
            }
        } catch (throwable: Throwable) {
            // Retires the half-built scope without saving any state before rethrowing.
            SystemUiHookScopes.tryRetire {}
            launcherPackage = null
            launcherWorker = null
            launcherScope = null
            throw throwable
        }
        discardPrevious()
        launcherRecovery = null
        log("ONEUI_MODS_HOT_RELOAD package=net.renvezo.oneuihometweaks version=368 pid=${Process.myPid()}")
    }

    @Suppress("UNUSED")
    private fun dumpHeapAfterReload(app: Application) {
        Thread({
            try {
                Thread.sleep(8_000)
                repeat(3) {
                    Runtime.getRuntime().gc()
                    Thread.sleep(500)
                }
                val file = File(app.cacheDir, "oneui-reload-368.hprof")
                Debug.dumpHprofData(file.path)
                log("ONEUI_HEAP_DUMP ${file.path}")
            } catch (throwable: Throwable) {
                log("ONEUI_HEAP_DUMP_FAILED ${throwable.javaClass.simpleName} ${throwable.message}")
            }
        }, "OneUiHeapDump").apply { isDaemon = true }.start()
    }

    /**
     * postAtTime measures against SystemClock.uptimeMillis, so deadline must be an uptime value.
     * closeLauncher clears launcherMain, so a retired generation does not mark the guard healthy;
     * the next generation reschedules from slot 7.
     */
    private fun scheduleHealthy(guard: CrashGuard, deadline: Long) {
        healthyDeadline = deadline
        launcherMain.postAtTime({
            healthyDeadline = 0L
            guard.healthy()
        }, deadline)
    }

    /**
     * Starts UnlockLogicRuntime, then chooses a mode. With usesLauncherOnly, or with an
     * unsupported build that is not a proven SDK 37 target, it installs the limited launcher.
     * Otherwise it installs interaction refresh, home layout and the full hook set. Both branches
     * do the same work; the second one binds the scope for the duration and restores the previous
     * binding afterwards.
     */
    private fun attachLauncher(target: TargetPackage, app: Application) {
        context = app
        val scope = prepareLauncherScope()
        // The unlock animation's logic follows module updates from here on (bundled until then);
        // its package receiver retires with this scope.
        UnlockLogicRuntime.start(app)
        val previous = SystemUiHookScopes.binding.get() as SystemUiHookScope?
        if (previous === scope) {
            // Registers closeLauncher so retiring the scope shuts down this generation's posts,
            // worker and features.
            scope.onRetire(::closeLauncher)
            if (
                HomeUnlockMotion.usesLauncherOnly() ||
                    (
                        !HookCompatibility.isCurrentSupported() &&
                            !isVerifiedAndroid17Target(target.classLoader)
                        )
            ) {
                // A null feature string means neither the unlock animation nor pages could be
                // installed. Then initialized stays false and UNSUPPORTED is reported.
                val feature = installLimitedLauncher(app, target.classLoader)
                if (feature == null) {
                    HostStatus.report(app, "UNSUPPORTED", "Launcher, wallpaper and unlock contracts")
                } else {
                    unlockOnly = true
                    initialized = true
                    launcherPackage = target
                    HostStatus.reportFeature(app, null, "LIMITED", feature, 368)
                }
                return
            }
            // Full mode. launcherPackage is set only when initialize completed, and retireLauncher
            // uses it to choose between a full handoff and forwarding a pending recovery.
            InteractionRefresh.install(app, target.classLoader, true)
            homeLayout.start(app)
            installLauncher(target, app)
            if (initialized) launcherPackage = target
            return
        }
        SystemUiHookScopes.binding.set(scope)
        try {
            scope.onRetire(::closeLauncher)
            if (
                HomeUnlockMotion.usesLauncherOnly() ||
                (
                    !HookCompatibility.isCurrentSupported() &&
                        !isVerifiedAndroid17Target(target.classLoader)
                    )
            ) {
                val feature = installLimitedLauncher(app, target.classLoader)
                if (feature == null) {
                    HostStatus.report(app, "UNSUPPORTED", "Launcher, wallpaper and unlock contracts")
                } else {
                    unlockOnly = true
                    initialized = true
                    launcherPackage = target
                    HostStatus.reportFeature(app, null, "LIMITED", feature, 368)
                }
                return
            }
            InteractionRefresh.install(app, target.classLoader, true)
            homeLayout.start(app)
            installLauncher(target, app)
            if (initialized) launcherPackage = target
        } finally {
            if (previous == null) SystemUiHookScopes.binding.remove()
            else SystemUiHookScopes.binding.set(previous)
        }
    }

    /**
     * Installs the unlock animation from the APK path and the carried proof. Live wallpaper pages
     * are added only at SDK level 37. Returns null when neither succeeded; otherwise it returns
     * the joined feature names, such as "Home unlock animation, live wallpaper pages" when both
     * are present. The config observer and the first read wait for generation activation, and each
     * registration is paired with an unregistration on retirement.
     */
    private fun installLimitedLauncher(app: Application, loader: ClassLoader?): String? {
        if (loader == null) return null
        val hasAnimation = unlockMotion.install(loader, app.applicationInfo.sourceDir, legacyUnlockProof)
        val hasPages =
            if (Build.VERSION.SDK_INT == 37) {
                try {
                    pages.installForApk(app.applicationInfo.sourceDir, loader)
                    pendingHomeActivity.get()?.let(pages::setHomeWindow)
                    true
                } catch (exception: Exception) {
                    log("PAGE_UNSUPPORTED ${exception.javaClass.simpleName}: ${exception.message}")
                    false
                } catch (error: LinkageError) {
                    log("PAGE_UNSUPPORTED ${error.javaClass.simpleName}: ${error.message}")
                    false
                }
            } else {
                false
            }
        if (!hasAnimation && !hasPages) return null
        val uri = ConfigProvider.URI ?: throw IllegalArgumentException("Required value was null.")
        // Reuses a worker that already exists, such as the one prepareOlderHome created.
        val worker = launcherWorker ?: LauncherWorker("OneUIHomeTweaks").also {
            launcherWorker = it
        }
        // The WallpaperManager is needed only to check for a live wallpaper when pages are
        // installed.
        val manager = if (hasPages) WallpaperManager.getInstance(app) else null

        // Every read runs on the worker thread and posts its result to the main thread.
        fun read() = installLimitedLauncherRead(this, app, uri, manager, hasAnimation, hasPages)
        val observer = object : ContentObserver(worker.handler) {
            override fun onChange(self: Boolean) = read()
        }
        val installation: () -> Unit = {
            app.contentResolver.registerContentObserver(uri, false, observer)
            worker.handler.post(::read)
        }
        ModernHook.afterGenerationActivation(installation)
        ModernHook.onGenerationRetired {
            app.contentResolver.unregisterContentObserver(observer)
        }
        // Wallpaper changes can switch pages on or off, so the receiver exists only when pages
        // were installed.
        if (hasPages) {
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    runCatching { worker.handler.post(::read) }
                }
            }
            ModernHook.afterGenerationActivation {
                app.registerReceiver(receiver, IntentFilter(Intent.ACTION_WALLPAPER_CHANGED), Context.RECEIVER_NOT_EXPORTED)
            }
            ModernHook.onGenerationRetired {
                app.unregisterReceiver(receiver)
            }
        }
        return listOfNotNull(
            "Home unlock animation".takeIf { hasAnimation },
            "live wallpaper pages".takeIf { hasPages },
        ).joinToString()
    }

    /**
     * getColumnIndexOrThrow throws for a missing column, and any nonzero value counts as enabled.
     */
    private fun Cursor.enabled(name: String): Boolean =
        getInt(getColumnIndexOrThrow(name)) != 0

    /**
     * Marks the generation retired first, so tasks that are still queued return early. Then it
     * clears both main-looper handlers and closes the worker. Each teardown step runs in its own
     * runCatching, so one failure is logged and the remaining steps still run. The color listener
     * is removed first, so no new color event reaches a refresh.
     */
    internal fun closeLauncher() {
        launcherRetired = true
        launcherMain.removeCallbacksAndMessages(null)
        main?.removeCallbacksAndMessages(null)
        launcherWorker?.close()
        listOf<() -> Any?>(
            {
                listener?.let { colors ->
                    wm?.removeOnColorsChangedListener(colors)
                }
            },
            { recentsBar.setEnabled(false) },
            liveRecents::uninstall,
            { folders.configure(false, false) },
            { unlockMotion.configure(false) },
            homeLabels::closeForReload,
            pages::closeForReload,
            drawer::closeForReload,
            gridSave::closeForReload,
            diyWidgets::closeForReload,
            diyGrid::closeForReload,
            { iconOverlap.setEnabled(false) },
        ).forEach { retire ->
            runCatching(retire).onFailure { error ->
                log("LAUNCHER_RETIRE ${error.javaClass.simpleName}: ${error.message}")
            }
        }
        DexSymbols.cancelPendingPreparation()
    }

    /**
     * Not used in legacy mode. A failure to install the recents focus server is logged by class
     * name only, and the system server continues without it.
     */
    override fun onSystemServerStarting(param: XposedModuleInterface.SystemServerStartingParam) {
        if (HomeUnlockMotion.usesLauncherOnly()) return
        runCatching {
            RecentsFocusServer.install(param.classLoader)
        }.onFailure { error ->
            log("RECENTS_FOCUS_SERVER_UNSUPPORTED ${error.javaClass.simpleName}")
        }
    }

    /**
     * Only the first package of the process is handled. processName!! relies on onModuleLoaded
     * having recorded it.
     */
    override fun onPackageReady(param: XposedModuleInterface.PackageReadyParam) {
        if (!param.isFirstPackage) return
        val target = TargetPackage(
            packageName = param.packageName,
            processName = processName!!,
            appInfo = param.applicationInfo,
            classLoader = param.classLoader,
        )
        handleLoadPackage(target)
    }

    /**
     * Continues only when the process name equals the package name and the package is a configured
     * host, and in legacy mode only for the launcher on a supported device. The launcher scope is
     * prepared before hooking Application.attach, so hooks installed later belong to it.
     */
    private fun handleLoadPackage(target: TargetPackage) {
        val legacyHome = HomeUnlockMotion.usesLauncherOnly()
        if (
            legacyHome &&
            (
                LAUNCHER != target.packageName ||
                    !HomeUnlockMotion.supportsDevice()
            )
        ) {
            return
        }
        if (target.packageName != target.processName || target.packageName !in ConfigProvider.HOSTS) return
        if (LAUNCHER == target.packageName) prepareLauncherScope()
        ModernHook.findAndHookMethod(
            Application::class.java,
            "attach",
            Context::class.java,
            object : ModernHook.Callback() {
                // Early path, only on the first attach of the launcher in non-legacy mode, for a
                // supported build, the owner user and an unlocked launcher context. It enters the
                // CrashGuard, verifies the workspace scroll contract and installs pages before the
                // application finishes attaching. Any failure is only logged, and the later path
                // still runs. preparedGuard may stay set even when a later step throws.
                override fun beforeHookedMethod(param: ModernHook.Param) {
                    if (hostAttached || legacyHome || LAUNCHER != target.packageName) return
                    // Only the owner user (uid / 100000 == 0) is supported.
                    if (
                        !HookCompatibility.isCurrentSupported() ||
                        Process.myUid() / 100_000 != 0
                    ) {
                        return
                    }
                    val base = param.args[0] as Context
                    if (
                        LAUNCHER != base.packageName ||
                        !HostStartupGate.unlocked(base)
                    ) {
                        return
                    }
                    try {
                        if (!DexSymbols.canInstallNow(base)) return
                        preparedGuard = CrashGuard.enter(base)
                        if (preparedGuard!!.blocked()) return
                        DexEvidence.verifyScrollContract(
                            target.appInfo.sourceDir,
                            "com.honeyspace.ui.honeypots.workspace.presentation.WorkspaceFastRecyclerView",
                        )
                        DexEvidence.workspaceVerified = true
                        pages.install(target.classLoader)
                        earlyPages = true
                    } catch (throwable: Throwable) {
                        log("EARLY_PAGE_UNSUPPORTED ${throwable}")
                    }
                }

                // Skipped if attach threw. hostAttached makes it run once per process. Legacy mode
                // goes to prepareOlderHome after unlock. Otherwise startHost configures
                // DexSymbols, waits until it is prepared, and then dispatches to the launcher,
                // SystemUI or auxiliary runtime.
                override fun afterHookedMethod(param: ModernHook.Param) {
                    if (param.hasThrowable()) return
                    val app = param.thisObject as Application
                    if (hostAttached || target.packageName != app.packageName) return
                    hostAttached = true
                    context = app
                    if (legacyHome) {
                        HostStartupGate.whenUnlocked(app) {
                            prepareOlderHome(target, app)
                        }
                        return
                    }
                    val startHost: () -> Unit = {
                        DexSymbols.configure(app)
                        val currentSupported = HookCompatibility.isCurrentSupported()
                        DexSymbols.whenPrepared(app, !currentSupported) {
                            try {
                                // A build that is not currently supported can still continue for
                                // the launcher on a device that HomeUnlockMotion supports;
                                // attachLauncher then takes the limited path. Other hosts on such
                                // a build, and any non-owner user, are reported UNSUPPORTED.
                                if (
                                    (
                                        !currentSupported &&
                                            !isVerifiedAndroid17Target(target.classLoader) &&
                                            (LAUNCHER != target.packageName || !HomeUnlockMotion.supportsDevice())
                                        ) ||
                                    Process.myUid() / 100_000 != 0
                                ) {
                                    HostStatus.report(app, "UNSUPPORTED", "SDK, user or host contract")
                                    return@whenPrepared
                                }
                                val guard = preparedGuard ?: CrashGuard.enter(app)
                                if (guard.blocked()) {
                                    HostStatus.report(app, "CRASH_GUARD", "Three confirmed crash starts; clear protection before retrying")
                                    if ("com.android.systemui" == target.packageName) {
                                        HostStatus.reportFeature(
                                            app,
                                            "quick_panel",
                                            "CRASH_GUARD",
                                            "Host startup protection is active",
                                        )
                                    }
                                    log("CRASH_GUARD blocked ${target.packageName}")
                                    return@whenPrepared
                                }
                                if (LAUNCHER == target.packageName) {
                                    attachLauncher(target, app)
                                    if (initialized) {
                                        // The guard is marked healthy 90 seconds after a
                                        // successful attach, for example at uptime 590_000 when
                                        // attach finishes at 500_000.
                                        scheduleHealthy(guard, SystemClock.uptimeMillis() + 90_000)
                                    }
                                } else if ("com.android.systemui" == target.packageName) {
                                    SystemUiCodeRuntime.start(app, target.classLoader, guard)
                                } else AuxiliaryHostRuntime.start(app, target.classLoader, guard)
                            } catch (throwable: Throwable) {
                                HostStatus.report(
                                    app,
                                    "ERROR",
                                    "${throwable.javaClass.simpleName}: ${throwable.message}",
                                )
                                log("HOST_DISABLED $throwable")
                            }
                        }
                    }
                    if (LAUNCHER == target.packageName) {
                        // The activity delivered at unlock is kept, because the lifecycle
                        // callbacks registered later in initialize are too late to see its
                        // creation.
                        HostStartupGate.whenUnlocked(app) { activity ->
                            pendingHomeActivity = WeakReference<Activity>(activity)
                            startHost()
                        }
                        return
                    }
                    HostStartupGate.whenUnlocked(app) { startHost() }
                }
            },
        )
    }

    /**
     * Legacy-home path, for the owner user only. Proof discovery reads the APK on a
     * background-priority worker, and the result is applied on the main thread unless the
     * generation retired in the meantime. attachLauncher is tried only with a non-empty proof. If
     * nothing initialized, the guard is marked healthy at once, UNSUPPORTED is reported and the
     * worker is closed.
     */
    private fun prepareOlderHome(target: TargetPackage, app: Application) {
        if (Process.myUid() / 100_000 != 0) return
        val guard = CrashGuard.enter(app)
        if (guard.blocked()) {
            HostStatus.report(app, "CRASH_GUARD", "Host startup protection is active")
            return
        }
        DexRuntimeCache.configure(app)
        val worker = LauncherWorker("OneUIHomeTweaks", Process.THREAD_PRIORITY_BACKGROUND).also {
            launcherWorker = it
        }
        worker.handler.post {
            val proof = runCatching {
                HomeUnlockMotion.discover(app.applicationInfo.sourceDir)
            }
            launcherMain.post {
                if (launcherRetired) return@post
                legacyUnlockProof = proof.getOrNull()
                if (proof.getOrNull()?.isNotEmpty() == true) {
                    proof.mapCatching { attachLauncher(target, app) }.onFailure { error ->
                        log("HOME_UNLOCK_COMPATIBILITY ${error.javaClass.simpleName}")
                    }
                }
                if (initialized) {
                    scheduleHealthy(guard, SystemClock.uptimeMillis() + 90_000)
                } else {
                    guard.healthy()
                    HostStatus.report(app, "UNSUPPORTED", "No verified Home unlock contract")
                    launcherWorker = null
                    worker.close()
                }
            }
        }
    }

    /**
     * Requires SDK level 37, the manufacturer string and a target that DexSymbols has proven
     * against the given class loader.
     */
    private fun isVerifiedAndroid17Target(classLoader: ClassLoader?): Boolean =
        Build.VERSION.SDK_INT == 37 &&
            Build.MANUFACTURER.equals("samsung", ignoreCase = true) &&
            DexSymbols.provenTarget(classLoader)

    /**
     * First the launcher's settings data source and color updater must be interfaces whose getters
     * return StateFlow; a mismatch reports UNSUPPORTED and installs nothing. Then the feature
     * hooks, the Settings.System read hooks and the observer hooks are installed, and initialize
     * runs. If anything throws, only the handles collected in hooks are unhooked before fail
     * disables the generation.
     */
    private fun installLauncher(p: TargetPackage, app: Application) {
        if (LAUNCHER != p.packageName || LAUNCHER != p.processName) return
        try {
            if (
                !HookCompatibility.isCurrentSupported() &&
                !isVerifiedAndroid17Target(p.classLoader)
            ) {
                log("UNSUPPORTED: manufacturer, SDK, owner user or host contract.")
                return
            }
            if (
                !Build.MANUFACTURER.equals("samsung", ignoreCase = true) ||
                Process.myUid() / 100_000 != 0 ||
                p.appInfo == null
            ) {
                log("UNSUPPORTED: manufacturer, SDK, owner user or host contract.")
                return
            }
            launcherLoader = p.classLoader
            dataSource = ModernHook.findClass("com.honeyspace.sdk.source.GlobalSettingsDataSource", launcherLoader)
            val key = ModernHook.findClass("com.honeyspace.sdk.source.entity.SettingsKey", launcherLoader)
            val updater = ModernHook.findClass("com.honeyspace.common.interfaces.WhiteBgColorUpdater", launcherLoader)
            // findClass results are nullable. A missing class throws here and lands in the
            // rollback catch.
            val suppliedDataSource = dataSource!!
            val suppliedUpdater = updater!!
            if (
                !suppliedDataSource.isInterface ||
                !suppliedUpdater.isInterface ||
                "kotlinx.coroutines.flow.StateFlow" !=
                compatibleName(compatibleMethod(suppliedDataSource, "get", key).returnType) ||
                "kotlinx.coroutines.flow.StateFlow" !=
                compatibleName(compatibleMethod(suppliedUpdater, "getDarkFont").returnType) ||
                "kotlinx.coroutines.flow.StateFlow" !=
                compatibleName(compatibleMethod(suppliedUpdater, "getDarkStatusBar").returnType)
            ) {
                HostStatus.report(app, "UNSUPPORTED", "Samsung interface mismatch")
                log("UNSUPPORTED: stable Samsung interface mismatch")
                return
            }
            DexEvidence.verifyAndDeoptimize(p.appInfo.sourceDir, launcherLoader)
            LauncherEarlyWakeupHooks.install(app, p.classLoader)
            LauncherFocusedDisplayHooks.install(app, p.classLoader)
            LauncherWidgetCornerResources.install(app, p.classLoader)
            LauncherLiveIconHooks.install(app, p.classLoader)
            LauncherWidgetBitmapPreupload.install(app)
            unlockMotion.install(p.classLoader, app.applicationInfo.sourceDir)
            // Stock surface animation hooks need SDK level 37 exactly, while the recents start
            // batch accepts 37 and above.
            if (Build.VERSION.SDK_INT == 37) {
                StockSurfaceAnimationHooks.install(app, p.classLoader)
            }
            LauncherBlurCacheHooks.install(app, p.classLoader)
            LauncherRenderTransactionMerge.install(app, p.classLoader)
            LauncherStockTransactionTrace.install(app, p.classLoader)
            if (Build.VERSION.SDK_INT >= 37) {
                LauncherRecentsStartBatch.install(app, p.classLoader)
            }
            LauncherHomeUpProviderWarmup.install(app, p.classLoader)
            prepareFreeGridPerformance(app)
            LauncherClosingIconSurface.install(app, p.classLoader)?.let {
                launcherTransitionsIdle = it
            }
            // After a Settings.System read of FONT by the owner user, the result is replaced with
            // the snapshot value's string form when that value is non-null and differs. This
            // happens only when the call stack holds a launcher class that implements the data
            // source interface. Other readers of the same setting get the stored value.
            val readCallback = object : ModernHook.Callback() {
                override fun afterHookedMethod(param: ModernHook.Param) {
                    try {
                        if (failed || param.hasThrowable()) return
                        val key = param.args[1] as String
                        if (FONT != key) return
                        // The third argument of getStringForUser is the user id.
                        if (param.args.size == 3 && param.args[2] as Int != 0) return
                        if (!isSamsungDataSourceRead()) return
                        val actual = when (key) {
                            FONT -> snapshot.font
                            STATUS -> snapshot.status
                            else -> null
                        }?.toString()
                        if (actual != null && actual != param.result) {
                            val reason = "${param.result} -> $actual"
                            synchronized(lastRead) {
                                if (reason != lastRead.put(key, reason)) log("READ $key $reason")
                            }
                            param.result = actual
                        }
                    } catch (throwable: Throwable) {
                        fail("read callback", throwable)
                    }
                }
            }
            hooks += ModernHook.findAndHookMethod(Settings.System::class.java, "getString", ContentResolver::class.java, String::class.java, readCallback)
            hooks += ModernHook.findAndHookMethod(Settings.System::class.java, "getStringForUser", ContentResolver::class.java, String::class.java, Int::class.javaPrimitiveType, readCallback)
            // Records observers that the launcher registers for FONT's URI, for the owner user (0)
            // or the current user (-2), so publish can notify them itself. An observer and key
            // already recorded are not added again.
            val observerCallback = object : ModernHook.Callback() {
                override fun afterHookedMethod(param: ModernHook.Param) {
                    try {
                        if (failed || param.hasThrowable()) return
                        val observedUri = param.args[0] as Uri?
                    val key = FONT.takeIf { Settings.System.getUriFor(it) == observedUri } ?: return
                        if (param.args.size == 4) {
                            val user = param.args[3] as Int
                            // 0 is the owner user, -2 is UserHandle.USER_CURRENT.
                            if (user != 0 && user != -2) return
                        }
                        val observer = param.args[2] as ContentObserver
                        synchronized(observers) {
                            observers.removeIf { it.ref.get() == null }
                            if (observers.any { it.ref.get() === observer && it.key == key }) return
                            observers += Observed(key, observer)
                        }
                    log("OBSERVE $key")
                    } catch (throwable: Throwable) {
                        fail("observer callback", throwable)
                    }
                }
            }
            hooks += ModernHook.findAndHookMethod(ContentResolver::class.java, "registerContentObserver", Uri::class.java, Boolean::class.javaPrimitiveType, ContentObserver::class.java, observerCallback)
            hooks += ModernHook.findAndHookMethod(ContentResolver::class.java, "registerContentObserver", Uri::class.java, Boolean::class.javaPrimitiveType, ContentObserver::class.java, Int::class.javaPrimitiveType, observerCallback)
            // Drops the unregistered observer and any dead entries. It runs even after fail,
            // keeping the list accurate.
            hooks += ModernHook.findAndHookMethod(ContentResolver::class.java, "unregisterContentObserver", ContentObserver::class.java, object : ModernHook.Callback() {
                override fun afterHookedMethod(param: ModernHook.Param) {
                    if (param.hasThrowable()) return
                    synchronized(observers) {
                        observers.removeIf { it.ref.get() == null || it.ref.get() === param.args[0] }
                    }
                }
            })
            // Fallback for when the early attach path did not install pages. A failure here is
            // logged and the other features continue.
            if (!earlyPages) {
                runCatching { pages.installForApk(p.appInfo.sourceDir, p.classLoader) }
                    .onFailure { log("PAGE_UNSUPPORTED $it") }
            }
            runCatching { drawer.install(p.classLoader) }
                .onFailure { log("DRAWER_UNSUPPORTED $it") }
            initialize(app)
            // The SHA-256 of the APK is computed only when the build fingerprint matches, because
            // of short-circuit evaluation. The result only chooses the wording of the log line.
            val apkVerified = Build.FINGERPRINT == FINGERPRINT &&
                LAUNCHER_SHA == sha256(p.appInfo.sourceDir)
            log(
                "HOOKS_READY: ${
                    if (apkVerified) "verified APK" else "updated APK; structural checks passed; consumer read verification required"
                }; modern Xposed API=${ModernHook.apiVersion()}",
            )
        } catch (throwable: Throwable) {
            hooks.forEach { handle -> runCatching { handle.unhook() } }
            fail("install; rolled back", throwable)
        }
    }

    /**
     * Always installs the home-up live icon hooks for each free-grid workspace class. Only on SDK
     * level 37 with a matching clock build, launcher version and home-up package version is the
     * observer replaced with one that also installs shutdown receivers and page loading. A missing
     * package throws NameNotFoundException, which is logged here.
     */
    private fun prepareFreeGridPerformance(app: Application) {
        pages.setFreeGridClassObserver { workspace ->
            LauncherLiveIconHooks.installHomeUp(app, workspace)
        }
        if (
            Build.VERSION.SDK_INT != 37 ||
            !HookCompatibility.matchesClockBuild(37, Build.DISPLAY)
        ) {
            return
        }
        try {
            val packages = app.packageManager
            val launcherPackage = packages.getPackageInfo(app.packageName, 0)
            val packageVersion = launcherPackage.longVersionCode
            if (
                !HookCompatibility.matchesLauncherVersion(37, packageVersion)
            ) {
                return
            }
            val homeUpPackage = packages.getPackageInfo("com.samsung.android.app.homestar", 0)
            if (homeUpPackage.longVersionCode != 1800005036L) {
                return
            }
            pages.setFreeGridClassObserver { workspace ->
                LauncherLiveIconHooks.installHomeUp(app, workspace)
                freeGridShutdownReceivers.install(workspace)
                freeGridPageLoad.install(workspace)
            }
            ModernHook.onGenerationRetired(freeGridShutdownReceivers::close)
        } catch (failure: Exception) {
            log("FREEGRID_PERFORMANCE_UNAVAILABLE ${failure.javaClass.simpleName}")
        }
    }

    /**
     * Walks the current stack, skipping framework, JDK and module frames. Each other frame class
     * is loaded through the launcher loader without initialization and tested against the data
     * source interface. The first match returns true, and a class that fails to load counts as
     * false. Example: a coroutine frame is loaded, tested, cached as false, and the walk
     * continues.
     */
    private fun isSamsungDataSourceRead(): Boolean {
        for (frame in Thread.currentThread().stackTrace) {
            val name = frame.className
            if (
                name.startsWith("android.") ||
                name.startsWith("java.") ||
                name.startsWith("net.renvezo.")
            ) continue
            val verified = readerClasses.getOrPut(name) {
                runCatching {
                    dataSource!!.isAssignableFrom(Class.forName(name, false, launcherLoader))
                }.getOrDefault(false).also { if (it) log("VERIFIED_CONSUMER $name") }
            }
            if (verified) return true
        }
        return false
    }

    /**
     * Runs once per generation. Optional features are wrapped so their failure is only logged, but
     * the WhichChecker check must pass or it throws into installLauncher's rollback. It then
     * creates the handlers, worker and wallpaper manager. The color listener, config observer,
     * wallpaper receiver and lifecycle callbacks are each paired with an unregistration on
     * retirement. Last, it applies the activity captured at unlock and requests the first refresh.
     */
    private fun initialize(app: Application) {
        if (initialized) return
        context = app
        runCatching { recentsBar.install(app, launcherLoader) }
            .onFailure { log("RECENTS_BAR_UNSUPPORTED $it") }
        // Circle search recents wait for DexSymbols discovery and are skipped if the generation
        // retired first.
        DexSymbols.whenDiscovered(app) {
            if (launcherRetired) return@whenDiscovered
            circleRecents.install(launcherLoader)
            requestRefresh()
        }
        liveRecents.setStateListener(::requestLauncherStatus)
        runCatching { liveRecents.install(app, app.applicationInfo.sourceDir, launcherLoader) }
            .onFailure { log("RECENTS_LIVE_UNSUPPORTED $it") }
        runCatching { folders.install(launcherLoader) }
            .onFailure { log("FOLDER_UNSUPPORTED $it") }
        val whichChecker = DexSymbols.findClass("com.samsung.android.wallpaper.utils.WhichChecker")
        val whichType = compatibleMethod(whichChecker, "getType", Int::class.java).invoke(null, 5)
        check(
            whichType == 1 &&
                compatibleMethod(whichChecker, "getMode", Int::class.java).invoke(null, 5) == 4,
        ) { "which=5 incompatible" }
        main = Handler(Looper.getMainLooper())
        launcherWorker = LauncherWorker("OneUIHomeTweaks")
        worker = launcherWorker!!.handler
        wm = WallpaperManager.getInstance(app)
        runCatching { homeLabels.install(app, launcherLoader, worker) { requestLauncherStatus() } }
            .onFailure { log("LOCAL_LABEL_UNSUPPORTED $it") }
        // Only main-home color events matter. The listener is delivered on main, invalidates the
        // labels there and schedules a refresh.
        listener = WallpaperManager.OnColorsChangedListener { colors, which ->
            if (ColorPolicy.isMainHomeEvent(which)) {
            log("COLOR_EVENT which=$which hints=${colors?.colorHints ?: "null"}")
                main!!.post { homeLabels.invalidate() }
            requestRefresh()
            }
        }
        wm!!.addOnColorsChangedListener(listener!!, main!!)
        val settingsObserver = object : ContentObserver(worker) {
            override fun onChange(selfChange: Boolean) {
                requestRefresh()
            }
        }
        app.contentResolver.registerContentObserver(ConfigProvider.URI!!, false, settingsObserver)
        ModernHook.onGenerationRetired {
            app.contentResolver.unregisterContentObserver(settingsObserver)
        }
        val wallpaperReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                requestRefresh()
            }
        }
        app.registerReceiver(
            wallpaperReceiver,
            IntentFilter(Intent.ACTION_WALLPAPER_CHANGED),
            Context.RECEIVER_NOT_EXPORTED,
        )
        ModernHook.onGenerationRetired {
            app.unregisterReceiver(wallpaperReceiver)
        }
        // Trim is allowed only while the generation is healthy, not retired and the launcher
        // transitions are idle.
        val trim = LauncherGraphicsTrim.create(launcherMain, launcherLoader) {
            !failed && !launcherRetired && launcherTransitionsIdle()
        }
        launcherGraphicsTrim = trim
        val callbacks = object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                launcherActivity = WeakReference(activity)
                pages.setHomeWindow(activity)
                homeLabels.setHome(activity)
            }

            override fun onActivityStarted(activity: Activity) = Unit

            override fun onActivityResumed(activity: Activity) {
                trim?.resumedHome(activity)
            }

            override fun onActivityPaused(activity: Activity) = Unit

            override fun onActivityStopped(activity: Activity) = Unit

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

            override fun onActivityDestroyed(activity: Activity) = Unit
        }
        app.registerActivityLifecycleCallbacks(callbacks)
        ModernHook.onGenerationRetired {
            app.unregisterActivityLifecycleCallbacks(callbacks)
            trim?.close()
            launcherGraphicsTrim = null
        }
        initialized = true
        // The home activity may have been created before these callbacks were registered, so it is
        // applied here. Trim is told only if its decor view is already visible.
        pendingHomeActivity.get()?.let { activity ->
            if (!activity.isDestroyed) {
                launcherActivity = WeakReference(activity)
                pages.setHomeWindow(activity)
                homeLabels.setHome(activity)
                if (
                    activity.window.peekDecorView()?.windowVisibility == View.VISIBLE
                ) {
                    trim?.resumedHome(activity)
                }
            }
        }
        pendingHomeActivity.clear()
        requestRefresh()
        log("INITIALIZED: owner user, main home; event-driven, no polling")
    }

    /**
     * Kept as a field so requestRefresh can cancel the same pending instance. The trace section is
     * opened only when tracing is enabled.
     */
    private val refresh = Runnable {
        val tracing = Trace.isEnabled()
        if (tracing) Trace.beginSection("OneUI launcher config refresh")
        try {
            refresh()
        } finally {
            if (tracing) Trace.endSection()
        }
    }

    private val reportLauncherStatus = Runnable { reportLauncherStatus() }

    /**
     * Debounces on the worker: each call cancels the pending refresh and posts a new one 120 ms
     * later. Events at 0, 50 and 100 ms give one refresh at 220 ms. It does nothing before
     * initialize, because worker is still null.
     */
    internal fun requestRefresh() {
        if (launcherRetired || failed) return
        worker?.apply { removeCallbacks(refresh); postDelayed(refresh, 120) }
    }

    /**
     * Runs on the worker. Required columns use getColumnIndexOrThrow, so a missing one goes to the
     * error path. Optional columns fall back to defaults: folder_return and icon_overlap_fix
     * default on, the others off. Most features also need homeEnabled. Example: enabled=1 and
     * home_enabled=0 gives homeEnabled false, label mode 3, and pages off even with pages=1,
     * because localEnabled is false.
     */
    private fun refresh() {
        if (failed) return
        try {
            val app = context!!
            var homeEnabled = false
            var circleSearch = false
            var folderReturn = true
            var unlockEnabled = false
            var overlapFix = true
            var graphicsTrim = false
            var pagesEnabled = false
            var recents = false
            var liveTiles = false
            var focusMode = 0
            var gridEnabled = false
            var avoidWidgets = false
            var drawerMode = 0
            var label = 0
            app.contentResolver.query(ConfigProvider.URI!!, null, null, null, null).use { cursor ->
                if (cursor == null || !cursor.moveToFirst()) throw IllegalStateException("No configuration")
                homeEnabled = cursor.getInt(cursor.getColumnIndexOrThrow("enabled")) != 0 &&
                    cursor.getInt(cursor.getColumnIndexOrThrow("home_enabled")) != 0
                val circleIndex = cursor.getColumnIndex("hide_circle_search")
                circleSearch = homeEnabled && circleIndex >= 0 && cursor.getInt(circleIndex) != 0
                val folderIndex = cursor.getColumnIndex("folder_return")
                folderReturn = folderIndex < 0 || cursor.getInt(folderIndex) != 0
                val unlockIndex = cursor.getColumnIndex("home_unlock_motion")
                unlockEnabled = homeEnabled && unlockIndex >= 0 && cursor.getInt(unlockIndex) != 0
                val overlapIndex = cursor.getColumnIndex("icon_overlap_fix")
                overlapFix = overlapIndex < 0 || cursor.getInt(overlapIndex) != 0
                val trimIndex = cursor.getColumnIndex("home_graphics_trim")
                graphicsTrim = homeEnabled && trimIndex >= 0 && cursor.getInt(trimIndex) != 0
                pagesEnabled = cursor.getInt(cursor.getColumnIndexOrThrow("pages")) != 0
                recents = homeEnabled && cursor.getInt(cursor.getColumnIndexOrThrow("recents_hide_bar")) != 0
                val liveIndex = cursor.getColumnIndex("recents_live_tile")
                liveTiles = homeEnabled && liveIndex >= 0 && cursor.getInt(liveIndex) != 0
                val focusIndex = cursor.getColumnIndex("recents_focus_mode")
                focusMode = if (liveTiles && focusIndex >= 0) cursor.getInt(focusIndex) else 0
                gridEnabled = homeEnabled && cursor.getInt(cursor.getColumnIndexOrThrow("diy_icon_grid")) != 0
                val avoidIndex = cursor.getColumnIndex("diy_avoid_widgets")
                avoidWidgets = homeEnabled && avoidIndex >= 0 && cursor.getInt(avoidIndex) != 0
                drawerMode = cursor.getInt(cursor.getColumnIndexOrThrow("drawer"))
                label = cursor.getInt(cursor.getColumnIndexOrThrow("label"))
            }
            // wallpaperInfo is non-null only for a live wallpaper, so colors and hints are fetched
            // only in that case.
            val info = wm!!.wallpaperInfo
            val hasWallpaper = info != null
            val colors = if (hasWallpaper) wm!!.getWallpaperColors(WallpaperManager.FLAG_SYSTEM) else null
            val colorHints = colors?.colorHints
            // Label mode 3 is used whenever the Home tweaks are off.
            val labelMode = if (homeEnabled) label else 3
            val localEnabled = homeEnabled && hasWallpaper
            liveRecents.connectFocus(app)
            val overlapEnabled = homeEnabled && overlapFix
            val gridRequest = app.contentResolver.call(ConfigProvider.URI!!, "take_grid_request", null, null)
            val labelEnabled = localEnabled && labelMode == 4
            // Feature switches are applied on the main thread and skipped if the generation failed
            // or retired in the meantime. The status is then reported at once, cancelling any
            // debounced report.
            main!!.post {
                if (failed || launcherRetired) return@post
                pages.setEnabled(localEnabled && pagesEnabled)
                drawer.setMode(drawerMode, localEnabled)
                homeLabels.setEnabled(labelEnabled)
                liveRecents.setFocusMode(focusMode)
                liveRecents.setEnabled(liveTiles)
                recentsBar.setEnabled(recents)
                circleRecents.setEnabled(circleSearch)
                folders.configure(homeEnabled, folderReturn)
                unlockMotion.configure(unlockEnabled)
                iconOverlap.setEnabled(overlapEnabled)
                launcherGraphicsTrim?.setEnabled(graphicsTrim)
                diyWidgets.setEnabled(avoidWidgets)
                diyGrid.setEnabled(gridEnabled)
                gridSave.accept(context!!, gridRequest)
                launcherStatus = LauncherStatus(homeEnabled, hasWallpaper, colorHints)
                launcherMain.removeCallbacks(reportLauncherStatus)
                reportLauncherStatus()
            }
            // The snapshot is resolved on the worker and published there. The STATE line is logged
            // only when its text changes.
            val decision = HomeColorSnapshot.resolve(labelMode, 3, hasWallpaper, colorHints)
            val report = "STATE wallpaper=${info?.component ?: "static/none"} hints=$colorHints labelMode=$labelMode statusMode=3 darkFont=${decision.font} darkStatus=${decision.status}"
            if (report != lastReport) {
                log(report)
                lastReport = report
            }
            publish(decision)
            failures = 0
        } catch (throwable: Throwable) {
            publish(HomeColorSnapshot(null, null))
            main!!.post {
                launcherStatus = null
                launcherMain.removeCallbacks(reportLauncherStatus)
                homeLabels.setEnabled(false)
                diyGrid.setEnabled(false)
                diyWidgets.setEnabled(false)
                iconOverlap.setEnabled(false)
                launcherGraphicsTrim?.setEnabled(false)
                unlockMotion.configure(false)
            }
            log("REFRESH_ERROR, native behavior restored: ${throwable.javaClass.simpleName}: ${throwable.message}")
            if (++failures >= 3) fail("three consecutive refresh errors", throwable)
        }
    }

    /**
     * Debounced on the main thread by 120 ms. A null worker means initialize has not run yet.
     */
    private fun requestLauncherStatus() {
        if (failed || launcherRetired || worker == null) return
        launcherMain.removeCallbacks(reportLauncherStatus)
        launcherMain.postDelayed(reportLauncherStatus, 120)
    }

    /**
     * Diagnostics are collected on the main thread, where the features live. The status write is
     * then posted to the worker, and it is skipped if the generation failed or retired before it
     * ran.
     */
    private fun reportLauncherStatus() {
        if (failed || launcherRetired) return
        val status = launcherStatus ?: return
        val wallpaper = if (status.liveWallpaper) "live" else "static"
        val hints = status.colorHints
        val labels = homeLabels.diagnostic()
        val bar = recentsBar.diagnostic()
        val circle = circleRecents.diagnostic()
        val live = liveRecents.diagnostic()
        val focus = liveRecents.focusDiagnostic()
        val diy = diyGrid.diagnostic()
        val folderDiagnostic = folders.diagnostic()
        val overlapDiagnostic = iconOverlap.diagnostic()
        val diagnostic = "Launcher bridge; wallpaper=$wallpaper; hints=$hints; localLabels=$labels; recentsBar=$bar; circleRecents=$circle; liveRecents=$live; focusBridge=$focus; diyGrid=$diy; folders=$folderDiagnostic; iconOverlap=$overlapDiagnostic"
        val state = if (status.active) "ACTIVE" else "OFF"
        val app = context
        worker?.post {
            if (failed || launcherRetired) return@post
            val tracing = Trace.isEnabled()
            if (tracing) Trace.beginSection("OneUI launcher status report")
            try {
                HostStatus.reportFeature(app, null, state, diagnostic, 368)
            } finally {
                if (tracing) Trace.endSection()
            }
        }
    }

    /**
     * Swaps the snapshot, then notifies tracked observers on the main thread when the font or
     * status value changed. Only observers whose key changed are sent dispatchChange with that
     * setting's URI. Example: a new font value with the same status notifies only the FONT
     * observers. The list is copied under the lock and dispatched outside it.
     */
    private fun publish(next: HomeColorSnapshot) {
        val current = snapshot
        snapshot = next
        val fontChanged = current.font != next.font
        val statusChanged = current.status != next.status
        if (main != null && (fontChanged || statusChanged)) main!!.post {
            try {
                val liveObservers = synchronized(observers) {
                    observers.removeIf { it.ref.get() == null }
                    observers.toMutableList()
                }
                var sent = 0
                liveObservers.forEach { observed ->
                    if ((FONT == observed.key && fontChanged) || (STATUS == observed.key && statusChanged)) {
                        observed.ref.get()?.also { listener ->
                            listener.dispatchChange(false, Settings.System.getUriFor(observed.key))
                            sent++
                        }
                    }
                }
                log("DISPATCH local observers=$sent")
            } catch (throwable: Throwable) {
                fail("local dispatch", throwable)
            }
        }
    }

    /**
     * Sets failed before anything else, so hooks and refreshes stop at once. It reports the stage
     * and switches the features off on the main thread. The empty snapshot it publishes still
     * reaches observers, so they can read the stored values again.
     */
    private fun fail(stage: String, throwable: Throwable) {
        failed = true
        HostStatus.report(context, "ERROR", "$stage: ${throwable.javaClass.simpleName}")
        main?.post {
            pages.setEnabled(false)
            drawer.setMode(3, false)
            homeLabels.setEnabled(false)
            recentsBar.setEnabled(false)
            diyGrid.setEnabled(false)
            diyWidgets.setEnabled(false)
            iconOverlap.setEnabled(false)
            launcherGraphicsTrim?.setEnabled(false)
        }
        publish(HomeColorSnapshot(null, null))
        log("DISABLED $stage: $throwable")
    }

    internal class TargetPackage(val packageName: String, val processName: String, val appInfo: ApplicationInfo, val classLoader: ClassLoader)

    companion object {
        const val LAUNCHER = "com.sec.android.app.launcher"
        /**
         * An exact build fingerprint and a hex SHA-256 of the launcher APK, compared only to
         * choose the HOOKS_READY wording.
         */
        private const val FINGERPRINT =
            "samsung/m3qjpnw/m3q:16/BP4A.251205.006/S948QOPS1AZHL_SJP1AZHL:user/release-keys"
        private const val LAUNCHER_SHA =
            "e8f0ac6818d066549720ebbeea6ac6c13e04e4ee93a26f5ea35589b6dc0bb291"
        /**
         * Setting names used as hook keys and turned into content URIs through
         * Settings.System.getUriFor.
         */
        private const val FONT = "need_dark_font"
        private const val STATUS = "need_dark_statusbar"

        /**
         * Limited-mode read. Both features stay off unless the master enabled column is set. Pages
         * also need home_enabled, pages and a live wallpaper. A query error turns pages off but
         * keeps any animation value already read. Example: enabled=1 and home_unlock_motion=1 with
         * no home_enabled column gives animation on and pages off. The result is applied on the
         * main thread unless the generation retired.
         */
        internal fun installLimitedLauncherRead(
            entry: HookEntry,
            app: Application,
            uri: Uri,
            wallpaper: WallpaperManager?,
            unlockReady: Boolean,
            pagesReady: Boolean,
        ): Unit = with(entry) {
            var animationEnabled = false
            var pagesEnabled = false
            runCatching {
                app.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                    if (cursor.moveToFirst() && cursor.enabled("enabled")) {
                        animationEnabled = unlockReady && cursor.enabled("home_unlock_motion")
                        pagesEnabled =
                            pagesReady && cursor.enabled("home_enabled") && cursor.enabled("pages")
                    }
                }
                if (pagesEnabled) pagesEnabled = wallpaper?.wallpaperInfo != null
            }.onFailure {
                pagesEnabled = false
            }
            launcherMain.post {
                if (!launcherRetired) {
                    unlockMotion.configure(animationEnabled)
                    pages.setEnabled(pagesEnabled)
                }
            }
        }

        /**
         * Writes to logcat under the module tag and to the framework log.
         */
        @JvmStatic fun log(message: String) {
            Log.i("OneUIHomeTweaks", message)
            ModernHook.log(message)
        }
        /**
         * Streams the file in 64 KiB chunks. Each byte is masked with 255 before hex formatting,
         * so byte -1 becomes "ff". I/O errors propagate to the caller.
         */
        @JvmStatic private fun sha256(path: String): String {
            val digest = MessageDigest.getInstance("SHA-256")
            FileInputStream(path).use { input ->
                val buffer = ByteArray(1 shl 16)
                while (true) {
                    val read = input.read(buffer)
                    if (read == -1) break
                    digest.update(buffer, 0, read)
                }
            }
            return StringBuilder().apply { digest.digest().forEach { append("%02x".format(Locale.ROOT, it.toInt() and 255)) } }.toString()
        }
    }
}
