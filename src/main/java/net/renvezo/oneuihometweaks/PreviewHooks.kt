/*
 * Mirrors the current home wallpaper into the launcher's home-preview SurfaceView and layers it
 * under the preview's embedded icon surface. install finds the single matching preview class,
 * hooks its constructors, its surface callbacks and SurfaceView.setChildSurfacePackage, and
 * registers config, wallpaper-change and activity lifecycle listeners that run refresh on a worker
 * thread. refresh hands the on/off decision to the main thread, where start asks the window
 * manager for a wallpaper mirror on the worker and then reparents, crops and scales it onto the
 * view's rendering surface. Per-view Session state, weakly keyed by view, carries a generation
 * counter so stop can invalidate requests already in flight, and any failure goes to disable,
 * which latches failed and tears everything down.
 */
package net.renvezo.oneuihometweaks

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.app.KeyguardManager
import android.app.WallpaperManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.Display
import android.view.SurfaceControl
import android.view.SurfaceControlViewHost
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewTreeObserver
import android.view.WindowManager

import java.lang.ref.WeakReference
import java.lang.reflect.Method
import java.util.WeakHashMap

import kotlin.jvm.JvmStatic

import net.renvezo.oneuihometweaks.compat.DexRuntimeCache

@SuppressLint("PrivateApi")
internal class PreviewHooks {
    /**
     * Per-view state: generation ties a mirror request to the start that issued it, pending marks
     * a request in flight, mirror holds the attached layer, and iconRaised records that the icon
     * package was moved to layer 2 so stop knows to lower it again. The focus fields let close
     * detach the listener added in watch.
     */
    private class Session {
        @JvmField
        var generation = 0
        @JvmField
        var pending = false
        @JvmField
        var mirror: SurfaceControl? = null
        @JvmField
        var iconRaised = false
        var focusObserver: WeakReference<ViewTreeObserver>? = null
        var focusListener: ViewTreeObserver.OnWindowFocusChangeListener? = null
    }

    private var previewClass: Class<*>? = null
    private var app: Application? = null
    private var main: Handler? = null
    private var worker: Handler? = null
    private var workerThread: HandlerThread? = null
    private var windowService: Any? = null
    private var parentSurface: Method? = null
    private var mirrorWallpaper: Method? = null
    private var observer: ContentObserver? = null
    private var wallpaperReceiver: BroadcastReceiver? = null
    private var activityCallbacks: Application.ActivityLifecycleCallbacks? = null
    /**
     * Weak keys let a collected preview view drop out without explicit cleanup; close and disable
     * snapshot the keys with toList before stopping views.
     */
    private val views = WeakHashMap<SurfaceView, Session>()
    /**
     * Records whether each activity already had FLAG_SHOW_WALLPAPER before start added it, so
     * restoreFlag clears only a flag this code set.
     */
    private val originalFlags = WeakHashMap<Activity, Boolean>()

    /**
     * Volatile because refresh on the worker thread and posted main-thread blocks read it after
     * close sets it.
     */
    @Volatile
    private var retired = false
    private var enabled = false
    private var failed = false
    /**
     * True only when no failure has latched and no session has a request in flight or a mirror
     * attached.
     */
    fun readyForHotReload() = !failed &&
            views.values.none { it?.pending == true || it?.mirror != null }

    /**
     * Index 0 holds the enabled Boolean and index 1 an array of weak view references, which is the
     * shape reconnect reads back.
     */
    fun currentState(): Array<Any> = arrayOf(
        enabled,
        views.keys.filterNotNull().map(::WeakReference).toTypedArray()
    )

    /**
     * Anything but true at index 0 leaves the feature disabled; cleared or mistyped entries are
     * skipped, and each live view gets a session and a start attempt.
     */
    fun reconnect(state: Array<Any?>) {
        enabled = state.getOrNull(0) == true
        (state.getOrNull(1) as? Array<*> ?: emptyArray<Any>()).forEach { state ->
            val view = (state as? WeakReference<*>)?.get() as? SurfaceView
            if (view != null) {
                watch(view)
                safeStart(view)
            }
        }
    }

    /**
     * retired is set first so focus listeners, refresh and posted results bail out, and worker
     * messages are dropped before the thread quits. Each view's mirror is then released and its
     * icon layer lowered, and flags are restored before the session map is emptied.
     */
    fun close() {
        retired = true
        observer?.let { runCatching { app?.contentResolver?.unregisterContentObserver(it) }.exceptionOrNull()?.let { HookEntry.log("PREVIEW_RETIRE $it") } }
        wallpaperReceiver?.let { runCatching { app?.unregisterReceiver(it) }.exceptionOrNull()?.let { HookEntry.log("PREVIEW_RETIRE $it") } }
        activityCallbacks?.let { app?.unregisterActivityLifecycleCallbacks(it) }
        worker?.removeCallbacksAndMessages(null); workerThread?.quitSafely()
        views.toList().forEach { (view, state) ->
            if (view != null) {
                stop(view)
                val listener = state?.focusListener
                if (listener != null) {
                    // The listener is removed both from the tree captured in watch and from the
                    // view's current tree, because a view's ViewTreeObserver can be replaced when
                    // it is attached to a window.
                    state.focusObserver?.get()?.takeIf { it.isAlive }?.removeOnWindowFocusChangeListener(listener)
                    view.viewTreeObserver.takeIf { it.isAlive }?.removeOnWindowFocusChangeListener(listener)
                }
            }
        }
        originalFlags.keys.filterNotNull().forEach(::restoreFlag)
        views.clear()
    }

    /**
     * Idempotent: an existing session is returned unchanged. The listener holds the view weakly so
     * it does not keep the view alive, and it retries start whenever the window regains focus. If
     * the tree is no longer alive the session is still created, just without a listener.
     */
    private fun watch(view: SurfaceView): Session {
        views[view]?.let { return it }
        val tree = view.viewTreeObserver
        val weak = WeakReference(view)
        val listener = ViewTreeObserver.OnWindowFocusChangeListener { focused ->
            if (focused && !retired) weak.get()?.let(::safeStart)
        }
        val state = Session()
        views[view] = state
        if (tree.isAlive) {
            tree.addOnWindowFocusChangeListener(listener)
            state.focusObserver = WeakReference(tree); state.focusListener = listener
        }
        return state
    }

    /**
     * Must run before anything else, since it sets app, main, worker and the reflective handles
     * the other methods dereference with !!. The query keeps classes with a method that uses the
     * string "HomePreviewSurfaceView", and forName loads them without initializing them; only
     * SurfaceView subclasses that also implement SurfaceHolder.Callback survive.
     */
    fun install(context: Application, loader: ClassLoader?) {
        app = context; main = Handler(Looper.getMainLooper())
        val classes = DexRuntimeCache.list(
            DexRuntimeCache.query(context.applicationInfo.sourceDir, "home-preview-v2") { bridge ->
                val matches = bridge.findClass {
                    matcher { usingStrings("HomePreviewSurfaceView") }
                }.filter { it.methods.any { method ->
                    method.usingStrings.contains("HomePreviewSurfaceView") }
                }
                LinkedHashMap<String, String>().also { result ->
                    DexRuntimeCache.putList(result, "classes", matches.map { it.name })
                }
            }, "classes"
        ).map { Class.forName(it, false, loader) }.filter {
            SurfaceView::class.java.isAssignableFrom(it) && SurfaceHolder.Callback::class.java.isAssignableFrom(it)
        }
        // Zero or several candidates throw here, before any hook is installed.
        check(classes.size == 1) { "Ambiguous native preview DEX evidence" }
        previewClass = classes.single()
        val windowManagerGlobal = Class.forName("android.view.WindowManagerGlobal")
        windowService = windowManagerGlobal.getMethod("getWindowManagerService").invoke(null)
        val windowManager = Class.forName("android.view.IWindowManager")
        // The return type is checked up front so that the SurfaceControl cast in requestMirror
        // holds.
        mirrorWallpaper = windowManager.getMethod("mirrorWallpaperSurface", Int::class.java)
        if (mirrorWallpaper!!.returnType != SurfaceControl::class.java) {
            throw IllegalStateException("Wallpaper mirror contract changed")
        }
        // This surface becomes the parent that resize reparents the mirror under.
        parentSurface = SurfaceView::class.java.getMethod("getRenderingSurfaceControl")

        // Creating a session at construction registers the focus listener before any surface
        // exists.
        ModernHook.hookAllConstructors(previewClass!!, object : ModernHook.Callback() {
            override fun afterHookedMethod(p: ModernHook.Param) {
                if (!p.hasThrowable()) {
                    watch(p.thisObject as SurfaceView)
                }
            }
        })
        // Shared by surfaceCreated and surfaceChanged and run after the original method; on a size
        // change with a mirror already attached, start only resizes.
        val state = object : ModernHook.Callback() {
            override fun afterHookedMethod(p: ModernHook.Param) {
                if (!p.hasThrowable()) {
                    safeStart(p.thisObject as SurfaceView)
                }
            }
        }
        ModernHook.hookMethod(
            previewClass!!.getMethod(
                "surfaceCreated",
                SurfaceHolder::class.java
            ), state
        )
        ModernHook.hookMethod(
            previewClass!!.getMethod(
                "surfaceChanged",
                SurfaceHolder::class.java,
                Int::class.java,
                Int::class.java,
                Int::class.java
            ), state
        )
        // Runs before the original method so the mirror is detached while its parent surface still
        // exists.
        ModernHook.hookMethod(previewClass!!.getMethod("surfaceDestroyed", SurfaceHolder::class.java), object :
            ModernHook.Callback() {
            override fun beforeHookedMethod(p: ModernHook.Param) {
                stop(p.thisObject as SurfaceView)
            }
        })
        // Hooked on the base SurfaceView and filtered to preview instances; an icon package that
        // arrives after the mirror is raised above it, and a failure disables the feature.
        ModernHook.findAndHookMethod(
            SurfaceView::class.java,
            "setChildSurfacePackage",
            SurfaceControlViewHost.SurfacePackage::class.java,
            object : ModernHook.Callback() {
                override fun afterHookedMethod(p: ModernHook.Param) {
                    if (previewClass!!.isInstance(p.thisObject) && !p.hasThrowable()) {
                        runCatching { layers(p.thisObject as SurfaceView) }.onFailure(::disable)
                    }
                }
            })

        // Config queries and mirror requests run on this thread, in the order they were posted,
        // away from the main thread.
        workerThread = HandlerThread("OneUiPreviewConfig").also { it.start() }
        worker = Handler(workerThread!!.looper)
        observer = object : ContentObserver(worker) {
            override fun onChange(self: Boolean, uri: Uri?) {
                refresh()
            }
        }
        context.contentResolver.registerContentObserver(
            ConfigProvider.URI!!,
            false,
            observer!!
        )
        // A wallpaper change re-runs refresh because the presence of a live wallpaper is part of
        // the on/off decision.
        wallpaperReceiver = object : BroadcastReceiver() {
            override fun onReceive(receiverContext: Context?, intent: Intent?) {
                worker?.post { refresh() }
            }
        }.also {
            context.registerReceiver(
                it,
                IntentFilter(Intent.ACTION_WALLPAPER_CHANGED),
                Context.RECEIVER_NOT_EXPORTED
            )
        }
        activityCallbacks = object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(a: Activity, b: Bundle?) {}
            override fun onActivityResumed(a: Activity) {
                worker?.post { refresh() }
            }

            override fun onActivityPaused(a: Activity) {}
            // Stopping or destroying an activity stops every preview view whose context unwraps to
            // it, and destruction also restores that activity's flag. Resuming any activity
            // triggers a refresh.
            override fun onActivityStopped(a: Activity) {
                views.keys.toList().forEach { if (activity(it.context) === a) stop(it) }
            }

            override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
            override fun onActivityDestroyed(a: Activity) {
                views.keys.toList().forEach { if (activity(it.context) === a) stop(it) }
                restoreFlag(a)
            }

            override fun onActivityStarted(a: Activity) {}
        }.also(context::registerActivityLifecycleCallbacks)
        // Initial refresh, so the state follows the config without waiting for a change
        // notification.
        worker?.post { refresh() }
        HookEntry.log("PREVIEW_HOOK_READY view=${previewClass!!.name}; existing home wallpaper mirror")
    }

    /**
     * Runs on the worker. next is true only when the enabled, preview_enabled and preview columns
     * are all nonzero and WallpaperManager reports wallpaper info, which it does only for a live
     * wallpaper. A missing row or column throws and is only logged, leaving the current enabled
     * value in place.
     */
    private fun refresh() {
        if (retired || failed) return
        try {
            app!!.contentResolver.query(ConfigProvider.URI!!, null, null, null, null).use { cursor ->
                if (cursor == null || !cursor.moveToFirst()) throw IllegalStateException("No configuration")
                // The wallpaper lookup runs even when the flags are already off.
                val next = (cursor.getInt(cursor.getColumnIndexOrThrow("enabled")) != 0 && cursor.getInt(cursor.getColumnIndexOrThrow("preview_enabled")) != 0 && cursor.getInt(
                    cursor.getColumnIndexOrThrow("preview")
                ) != 0) and (WallpaperManager.getInstance(app).wallpaperInfo != null)
                // Applied on the main thread, where sessions and views are touched. For example,
                // enabled=1, preview_enabled=1, preview=0 gives next=false, so every view is
                // stopped, the recorded flags are restored and OFF is reported.
                main!!.post {
                    if (retired) return@post
                    enabled = next
                    views.keys.toList().forEach { if (next) safeStart(it) else stop(it) }
                    if (!next) {
                        originalFlags.keys.toList().forEach(::restoreFlag)
                    }
                    HostStatus.report(
                        app,
                        if (next) "ACTIVE" else "OFF",
                        "Existing wallpaper mirror ${if (next) "ready" else "disabled"}"
                    )
                }
            }
        } catch (e: Exception) {
            if (!retired) HookEntry.log("PREVIEW_CONFIG_UNAVAILABLE $e")
        }
    }

    /**
     * Any exception from start disables the whole feature, not just this view.
     */
    private fun safeStart(view: SurfaceView) {
        runCatching { start(view) }.onFailure(::disable)
    }

    /**
     * Each gate returns silently and relies on a later surfaceChanged, focus gain or refresh to
     * try again. Only the default display counts, and nothing starts while the keyguard is locked
     * or the host activity lacks window focus.
     */
    private fun start(view: SurfaceView) {
        if (retired || !enabled || failed || !view.isAttachedToWindow || !view.isShown) return
        if (!view.holder.surface.isValid || view.width == 0 || view.height == 0) return
        if (view.display == null || view.display?.displayId != Display.DEFAULT_DISPLAY) return
        val app = app!!
        val keyguard = app.getSystemService(KeyguardManager::class.java)
        if (keyguard == null || keyguard.isKeyguardLocked) return
        val activity = activity(view.context) ?: return
        if (activity.isFinishing || activity.isDestroyed || !activity.hasWindowFocus()) return

        val state = watch(view)
        // With a mirror already attached, only the geometry is updated, for example after a
        // surfaceChanged.
        if (state.mirror != null) {
            resize(view, state)
            return
        }
        // A request already in flight is not duplicated.
        if (state.pending) return
        // putIfAbsent keeps the value from before the first addFlags; a later start would
        // otherwise record true and restoreFlag would never clear the flag.
        originalFlags.putIfAbsent(
            activity,
            activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER != 0
        )
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER)
        // The new generation is captured, so a stop that bumps it again makes the eventual result
        // stale.
        state.pending = true; val generation = ++state.generation; requestMirror(view, state, generation, 0)
    }

    /**
     * The window-manager call runs on the worker and the outcome is decided on main. A null or
     * invalid mirror is retried: attempt 0 fires after 120 ms and attempts 1 and 2 after 250 ms
     * each. If the third result is still unusable, pending is cleared and ERROR is reported, with
     * no further tries until the next start. An exception from the call itself disables the
     * feature.
     */
    private fun requestMirror(view: SurfaceView, state: Session, generation: Int, attempt: Int) {
        worker!!.postDelayed({
            runCatching {
                mirrorWallpaper!!(windowService, Display.DEFAULT_DISPLAY) as SurfaceControl?
            }.onSuccess { mirror ->
                main!!.post {
                    // A stale or no longer wanted result is released rather than leaked.
                    if (retired || state.generation != generation || !enabled || failed || !view.isAttachedToWindow) {
                        mirror?.release()
                    } else if (mirror == null || !mirror.isValid) {
                        if (null == mirror) Unit else mirror.release()
                        if (attempt < 2) {
                            requestMirror(view, state, generation, attempt + 1)
                        } else {
                            state.pending = false
                            HostStatus.report(app, "ERROR", "Existing wallpaper surface unavailable")
                        }
                    } else {
                        runCatching {
                            state.pending = false; state.mirror = mirror
                            resize(view, state); layers(view)
                            HookEntry.log("PREVIEW_HOME_MIRROR_ATTACHED current home page")
                            HostStatus.report(
                                app,
                                "ACTIVE",
                                "Current home wallpaper mirrored below native icons"
                            )
                        }.onFailure(::disable)
                    }
                }
            }.onFailure { error -> main!!.post { if (!retired) disable(error) } }
        }, if (attempt == 0) 120L else 250L)
    }

    private fun resize(view: SurfaceView, state: Session) {
        // Any invalid input throws, and callers wrap this in runCatching(disable). The mirror is
        // cropped to the full display and scaled to the view. For example, a 540x1170 view on a
        // 1080x2340 display gives a scale of 0.5 by 0.5.
        val parent = parentSurface!!(view) as SurfaceControl?
        if (parent == null || !parent.isValid) throw IllegalStateException("Preview surface unavailable")
        val app = app!!
        val windowManager = app.getSystemService(WindowManager::class.java)
            ?: throw IllegalStateException("WindowManager unavailable")
        val displayBounds = windowManager.maximumWindowMetrics.bounds
        if (displayBounds.width() == 0 || displayBounds.height() == 0) {
            throw IllegalStateException("Unknown source size")
        }
        // Layer 1 keeps the mirror under the icon surface package, which is raised to layer 2.
        SurfaceControl.Transaction().use { transaction ->
            transaction.reparent(state.mirror!!, parent).setLayer(state.mirror!!, 1)
                .setCrop(state.mirror!!, Rect(0, 0, displayBounds.width(), displayBounds.height()))
                .setScale(
                    state.mirror!!,
                    view.width.toFloat() / displayBounds.width(),
                    view.height.toFloat() / displayBounds.height()
                ).setVisibility(state.mirror!!, true)
                .apply()
        }
    }

    /**
     * No-op unless the view has a session with a mirror and a valid child surface package. Setting
     * iconRaised tells stop to put the layer back to 0.
     */
    private fun layers(view: SurfaceView) {
        val state = views[view] ?: return
        if (state.mirror == null) return
        val surfacePackage = view.childSurfacePackage ?: return
        val control = surfacePackage.surfaceControl
        if (!control.isValid) return
        SurfaceControl.Transaction().use {
            it.setLayer(control, 2).apply()
            state.iconRaised = true
        }
    }

    /**
     * Repeatable: with no mirror and no raised icon, it only bumps the generation and clears
     * pending. A failed reparent is ignored, and the mirror is released either way.
     */
    private fun stop(view: SurfaceView) {
        val state = views[view] ?: return
        state.generation++
        state.pending = false
        state.mirror?.let { mirror ->
            runCatching {
                SurfaceControl.Transaction().use {
                    it.reparent(
                        mirror,
                        null
                    ).apply()
                }
            }
            mirror.release(); state.mirror = null
        }
        // Returns the icon package to layer 0, undoing layers.
        if (state.iconRaised) {
            runCatching {
                view.childSurfacePackage?.let {
                    SurfaceControl.Transaction().use { transaction ->
                        transaction.setLayer(it.surfaceControl, 0).apply()
                    }
                }
            }
            state.iconRaised = false
        }
    }

    /**
     * The entry is always removed, but the flag is cleared only when it was recorded as false; a
     * missing entry or a true value leaves it set.
     */
    private fun restoreFlag(activity: Activity) {
        val original = originalFlags.remove(activity)
        if (original == false && !activity.isDestroyed) {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER)
        }
    }

    /**
     * failed is set only here and never reset in this class, so start and refresh stay inert on
     * this instance afterwards.
     */
    private fun disable(error: Throwable) {
        failed = true; enabled = false
        views.keys.toList().forEach(::stop)
        originalFlags.keys.toList().forEach(::restoreFlag)
        HostStatus.report(app, "ERROR", "Preview: ${error.javaClass.simpleName}")
        HookEntry.log("PREVIEW_DISABLED $error")
    }

    companion object {
        @JvmStatic
        private fun activity(context: Context?): Activity? {
            var current = context
            repeat(10) {
                if (current is Activity) return current as Activity
                val wrapper = current as? ContextWrapper ?: return null
                if (wrapper.baseContext === current) {
                    return null
                }
                current = wrapper.baseContext
            }
            return null
        }
    }
}
