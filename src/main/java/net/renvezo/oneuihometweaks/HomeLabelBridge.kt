/*
 * Recolors the launcher's home-screen labels and the page indicator's finder text so they contrast
 * with the wallpaper behind them. install resolves the icon view's custom label color getter and
 * setter and the wallpaper screenshot method by reflection, then hooks style, draw and text color
 * calls. setHome attaches layout, scroll and focus listeners to the home activity's decor view,
 * and these lead to invalidate, which schedules a burst of sample runs on the main thread. sample
 * collects each label's on-screen text rectangles and posts capture to the worker handler; capture
 * screenshots the wallpaper, downscales it, reads pixels per label and posts back to the main
 * thread, where colors are applied. A generation counter bumped by cancel discards stale captures,
 * busy and retryWhenIdle keep one capture in flight, and saved keeps each touched view's original
 * colors so restore can undo them.
 */
package net.renvezo.oneuihometweaks

import android.animation.ValueAnimator
import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.Trace
import android.view.Display
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.view.ViewTreeObserver.OnGlobalLayoutListener
import android.view.ViewTreeObserver.OnScrollChangedListener
import android.view.ViewTreeObserver.OnWindowFocusChangeListener
import android.widget.ImageView
import android.widget.TextView

import androidx.core.graphics.ColorUtils

import java.lang.ref.WeakReference
import java.lang.reflect.Method
import java.util.WeakHashMap

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

import net.renvezo.oneuihometweaks.compat.DexSymbols
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredMethod
import net.renvezo.oneuihometweaks.compat.compatibleField
import net.renvezo.oneuihometweaks.compat.compatibleMethod
import net.renvezo.oneuihometweaks.compat.compatibleName

/**
 * All state is read and written on the main thread, except generation and launchOptionsAt, which
 * capture also reads on the worker thread.
 */
internal class HomeLabelBridge {

    /**
     * The three reflective methods are set by install; any use before install has run throws
     * because they are lateinit.
     */
    private lateinit var getColor: Method
    private lateinit var setColor: Method
    private lateinit var screenshot: Method
    /**
     * Handler supplied by install; capture runs on it, off the main thread.
     */
    private var worker: Handler? = null
    private val main = Handler(Looper.getMainLooper())
    /**
     * Per-view record of what was changed. Weak keys let views that are no longer referenced drop
     * out; restore removes entries explicitly.
     */
    private val saved = WeakHashMap<TextView, Saved>()
    private var home = WeakReference<Activity?>(null)
    private var windowService: Any? = null
    private var iconClass: Class<*>? = null
    private var finderClass: Class<*>? = null
    /**
     * Run by update each time the diagnostic string changes.
     */
    private var changed: Runnable? = null
    private var enabled = false
    /**
     * Set when a capture is posted and cleared when its result returns to the main thread. While
     * it is set, a full sample only sets retryWhenIdle.
     */
    private var busy = false
    private var retryWhenIdle = false
    /**
     * Set only by disable and never cleared here, so after any failure setEnabled can no longer
     * turn the feature on.
     */
    private var failed = false
    /**
     * Lets the setTextColor hook pass through colors that this class writes itself.
     */
    private var ownTextColor = false
    /**
     * Set when a capture had the wrong size. While set, the onDraw hook stops hiding new labels;
     * the next usable capture clears it.
     */
    private var geometryBlocked = false
    /**
     * Snapshot of the last collected labels and decor size, used by layout-only samples to skip
     * work when nothing moved.
     */
    private var geometry: LabelGeometry? = null
    private var gestureInProgress: () -> Boolean = { false }
    /**
     * Scratch buffers reused across readSamples calls. columns collects the sampled colors, and
     * brightness is kept the same size for LocalContrast.choose.
     */
    private var pixels = IntArray(0)
    private var columns = IntArray(256)
    private var brightness = DoubleArray(256)
    private var diagnostic = "unavailable"
    private var lastDiagnostic = ""
    /**
     * Volatile because capture compares it on the worker thread against the value captured when
     * the sample was posted.
     */
    @Volatile private var generation = 0L

    /**
     * Every contract check throws before any hook is installed and before iconClass is set. A
     * failed install therefore leaves iconClass null, and setEnabled can never turn the feature
     * on.
     */
    fun install(context: Context, loader: ClassLoader?, background: Handler?, report: Runnable?) {
        // The wallpaper screenshot needs READ_FRAME_BUFFER, so without it install fails at once
        // with a SecurityException.
        if (context.checkSelfPermission("android.permission.READ_FRAME_BUFFER") !=
            PackageManager.PERMISSION_GRANTED
        ) throw SecurityException("No existing wallpaper capture permission")
        val iconView = DexSymbols.findClass("com.honeyspace.ui.common.iconview.IconViewImpl", false, loader)
        if (!TextView::class.java.isAssignableFrom(iconView)) {
            throw IllegalStateException("Icon is not TextView")
        }
        // The getter must return a boxed Integer and the setter must take one, so a null original
        // can be written back to clear a custom color.
        getColor = iconView.compatibleMethod("getCustomLabelColor")
        setColor = iconView.compatibleMethod(
            "setCustomLabelColor",
            Int::class.javaObjectType,
        )
        if (getColor.returnType != Int::class.javaObjectType || setColor.returnType != Void.TYPE) {
            throw IllegalStateException("Custom label contract changed")
        }
        val windowManager = DexSymbols.findClass("android.view.WindowManagerGlobal")
            .compatibleMethod("getWindowManagerService")
        // getWindowManagerService is static, so it is invoked with a null receiver; the result is
        // the receiver later passed to screenshot.
        windowService = windowManager.invoke(null)
        val windowInterface = DexSymbols.findClass("android.view.IWindowManager")
        screenshot = windowInterface.compatibleMethod("screenshotWallpaper")
        if (screenshot.returnType != Bitmap::class.java) {
            throw IllegalStateException("Wallpaper capture contract changed")
        }
        iconClass = iconView
        worker = background
        changed = report
        // The guard logs its own failures, so a missing transition API never stops install.
        installTransitionGuard(loader)
        // Finder support is optional: any failure in this block nulls finderClass and logs, and
        // label recoloring still installs.
        try {
            finderClass = DexSymbols.findClass("com.honeyspace.ui.common.pageindicator.StrokeTextView", false, loader)
            if (!TextView::class.java.isAssignableFrom(finderClass!!)) {
                throw IllegalStateException("Finder type changed")
            }
            val finderUpdate = DexSymbols.findClass("com.honeyspace.ui.common.pageindicator.PageIndicatorView", false, loader)
                .compatibleDeclaredMethod(
                    "updateFinderButton",
                    DexSymbols.findClass("com.honeyspace.ui.common.databinding.IndicatorSearchLayoutBinding", false, loader),
                )
            // The finder hook is only installed when the launcher's updateFinderButton returns
            // void and ModernHook.deoptimize reports success on it.
            if (finderUpdate.returnType != Void.TYPE || !ModernHook.deoptimize(finderUpdate)) {
                throw IllegalStateException("Finder color caller cannot be verified/deoptimized")
            }
            // Keep the sampled finder color while the launcher keeps re-applying its own.
            ModernHook.hookMethod(
                TextView::class.java.compatibleMethod("setTextColor", Int::class.java),
                object : ModernHook.Callback() {
                    // Only main-thread calls are considered, because saved is not synchronized.
                    override fun beforeHookedMethod(param: ModernHook.Param) {
                        if (!enabled || ownTextColor || Looper.myLooper() != Looper.getMainLooper()) {
                            return
                        }
                        val state = saved[param.thisObject]
                        // When the launcher pushes a color onto a finder that has a sampled color,
                        // its value is kept as textColors for later restore, and the argument is
                        // replaced with the applied color.
                        if (state?.finder == true && state.applied != null) {
                            state.textColors = ColorStateList.valueOf(param.args[0] as Int)
                            param.args[0] = state.applied
                        }
                    }
                },
            )
        } catch (throwable: Throwable) {
            finderClass = null
            HookEntry.log("LOCAL_FINDER_UNSUPPORTED $throwable")
        }
        ModernHook.hookMethod(
            iconView.compatibleMethod(
                "setItemStyle",
                DexSymbols.findClass("com.honeyspace.sdk.source.entity.ItemStyle", false, loader),
            ),
            object : ModernHook.Callback() {
                // A successful style change can reset the label color, so a fresh sample burst is
                // scheduled.
                override fun afterHookedMethod(param: ModernHook.Param) {
                    if (!param.hasThrowable() && enabled) invalidate()
                }
            },
        )
        // Hide a newly drawn home label until the first wallpaper sample picks its color.
        ModernHook.hookMethod(
            iconView.compatibleDeclaredMethod("onDraw", Canvas::class.java),
            object : ModernHook.Callback() {
                override fun beforeHookedMethod(param: ModernHook.Param) {
                    if (
                        !enabled ||
                        failed ||
                        geometryBlocked ||
                        Looper.myLooper() != Looper.getMainLooper()
                    ) return

                    val icon = param.thisObject as? TextView ?: return
                    // Views already in saved are skipped, so each label is hidden at most once
                    // until restore removes it.
                    if (icon in saved || icon.text.isEmpty()) return
                    val target = visibleHomeRoot(home.get()) ?: return
                    // Only the home window in portrait (height greater than width) hides labels.
                    // Landscape and other windows draw normally.
                    if (icon.rootView != target || target.height <= target.width) return
                    if (!homeIcon(icon) || !icon.getGlobalVisibleRect(Rect())) return
                    try {
                        val state = remember(icon)
                        // The launcher's own custom color is saved before it is overwritten with
                        // transparent, so expirePending or restore can put it back.
                        state.original = getColor.invoke(icon) as Int?
                        state.pending = true
                        state.applied = Color.TRANSPARENT
                        setColor.invoke(icon, Color.TRANSPARENT)
                        invalidate()
                    } catch (throwable: Throwable) {
                        disable(throwable)
                    }
                }
            },
        )
        // Status stays "off" until setEnabled turns sampling on.
        diagnostic = "off"
        HookEntry.log("LOCAL_LABEL_READY wallpaper-only screenshot; native per-icon color API")
    }

    /**
     * gestureInProgress is wired to poll the transition manager's running StateFlow.
     * getActivityLaunchOptions is wrapped to timestamp launches. Any Exception leaves the default,
     * which never reports a gesture.
     */
    private fun installTransitionGuard(loader: ClassLoader?) {
        try {
            val transition = DexSymbols.findClass(
                "com.honeyspace.transition.ShellTransitionManager",
                false,
                loader,
            )
            val companion = transition.compatibleField("Companion").get(null)
            val flow = companion.javaClass.compatibleMethod("getTransitionRunning").invoke(companion)
            val stateFlow = DexSymbols.findClass("kotlinx.coroutines.flow.StateFlow", false, loader)
            // check throws IllegalStateException, which the catch below turns into the unavailable
            // log.
            check(stateFlow.isInstance(flow))
            val value = stateFlow.compatibleMethod("getValue")
            // The comparison with true means a null or non-Boolean flow value counts as no
            // gesture.
            gestureInProgress = { value.invoke(flow) == true }
            ModernHook.aroundMethod(
                transition.compatibleDeclaredMethod(
                    "getActivityLaunchOptions",
                    DexSymbols.findClass("com.honeyspace.sdk.transition.ShellTransition\$Info", false, loader),
                    DexSymbols.findClass(
                        "com.honeyspace.transition.ShellAnimationRunner",
                        false,
                        loader,
                    ),
                ),
            ) { chain ->
                if (enabled) launchOptionsAt = SystemClock.uptimeMillis()
                chain.proceed()
            }
            HookEntry.log("LOCAL_LABEL_TRANSITION_GUARD_READY")
        } catch (exception: Exception) {
            HookEntry.log("LOCAL_LABEL_TRANSITION_GUARD_UNAVAILABLE ${exception.javaClass.simpleName}")
        }
    }

    /**
     * Volatile because isTransitionActive is also called from capture on the worker thread.
     */
    @Volatile private var launchOptionsAt = 0L

    // A launch animation counts as running for a short while after its options were requested.
    private fun isTransitionActive(): Boolean {
        // For example, options requested at uptime 1000 ms defer samples at 1200 ms, but not at
        // 1250 ms.
        if (
            launchOptionsAt != 0L &&
            SystemClock.uptimeMillis() - launchOptionsAt < 250
        ) return true
        // Reflection failures while polling count as no gesture. Other exceptions reach the
        // caller's catch, which disables the feature.
        return try {
            gestureInProgress()
        } catch (_: ReflectiveOperationException) {
            false
        }
    }

    /**
     * True when no capture is waiting to return to the main thread.
     */
    internal fun idleForHotReload(): Boolean = !busy

    /**
     * enabled is cleared first so hooks and listeners become no-ops. cancel bumps generation so an
     * in-flight capture result is discarded. Every callback still queued on the main handler is
     * dropped last.
     */
    internal fun closeForReload() {
        enabled = false
        home.get()?.let { detach(it) }
        home.clear()
        geometry = null
        cancel()
        restore()
        main.removeCallbacksAndMessages(null)
    }

    /**
     * Only an activity whose class name is the launcher's main class is tracked. A different
     * instance replaces the old one, whose listeners are removed first.
     */
    fun setHome(activity: Activity) {
        if ("com.sec.android.app.launcher.Launcher" != activity.javaClass.compatibleName()) return
        val current = home.get()
        if (current !== activity) {
            current?.let(::detach)
            home = WeakReference(activity)
            geometry = null
            // These listeners are the triggers for resampling: layout schedules a layout-only
            // check, scroll a full burst, and focus a burst or a cancel.
            activity.window.decorView.viewTreeObserver.apply {
                addOnGlobalLayoutListener(layout)
                addOnScrollChangedListener(scroll)
                addOnWindowFocusChangeListener(focus)
            }
        }
        invalidate()
    }

    /**
     * Pausing only stops scheduled samples; applied colors stay until destroy or disable.
     */
    fun paused(activity: Activity?) {
        if (home.get() === activity) cancel()
    }

    fun destroyed(activity: Activity) {
        if (home.get() !== activity) return
        detach(activity)
        home.clear()
        geometry = null
        cancel()
        restore()
    }

    /**
     * Removing listeners from a ViewTreeObserver that is no longer alive throws, so a dead
     * observer is left alone.
     */
    private fun detach(activity: Activity) {
        val observer = activity.window.decorView.viewTreeObserver
        if (!observer.isAlive) return
        observer.removeOnGlobalLayoutListener(layout)
        observer.removeOnScrollChangedListener(scroll)
        observer.removeOnWindowFocusChangeListener(focus)
    }

    /**
     * The effective value also needs a successful install and no earlier failure. For example,
     * setEnabled(true) after disable computes false, equal to the current state, and returns
     * without effect.
     */
    fun setEnabled(value: Boolean) {
        val actual = value && iconClass != null && !failed
        if (actual == enabled) return
        enabled = actual
        geometry = null
        cancel()
        if (actual) {
            update("waiting")
            invalidate()
        } else {
            restore()
            // After a failure the error status is kept instead of being overwritten with "off".
            if (!failed) update("off")
        }
    }

    fun diagnostic(): String = diagnostic

    /**
     * cancel first, so a new burst replaces any earlier one. Samples run from 48 ms to 2.6 s, and
     * expirePending at 3 s reveals any label that never got a color.
     */
    fun invalidate() {
        if (!enabled || failed) return
        cancel()
        main.postDelayed(sample, 48L)
        main.postDelayed(sample, 120L)
        main.postDelayed(sample, 270L)
        main.postDelayed(sample, 750L)
        main.postDelayed(sample, 1_200L)
        main.postDelayed(sample, 1_800L)
        main.postDelayed(sample, 2_600L)
        main.postDelayed(expirePending, 3_000L)
    }

    /**
     * Bumping generation makes capture drop any result already in flight. removeCallbacks removes
     * every queued copy of each runnable.
     */
    private fun cancel() {
        generation++
        retryWhenIdle = false
        main.removeCallbacks(sample)
        main.removeCallbacks(checkLayout)
        main.removeCallbacks(expirePending)
    }

    /**
     * Creates at most one record per view and attaches a listener. If the view is later
     * re-attached somewhere that is neither a home icon nor the finder, its colors are restored.
     */
    private fun remember(icon: TextView): Saved = saved.getOrPut(icon) {
        Saved().also {
            it.attach = object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(view: View) {
                    if (!homeIcon(view) && !finder(view)) restore(view as TextView)
                }

                override fun onViewDetachedFromWindow(view: View) = Unit
            }
            saved[icon] = it
            icon.addOnAttachStateChangeListener(it.attach)
        }
    }

    /**
     * Labels still hidden after the burst get their saved custom color back, but only if the
     * transparent value is still the one in place. Each one counts as an initial fallback.
     */
    private fun expirePending() {
        if (!usable(home.get())) return
        try {
            var fallback = 0
            for (icon in ArrayList(saved.keys)) {
                val state = saved[icon] ?: continue
                if (!state.pending) continue
                if (getColor.invoke(icon) == state.applied) setColor.invoke(icon, state.original)
                state.applied = null
                state.pending = false
                fallback++
            }
            initialFallbacks += fallback
            if (fallback > 0) HookEntry.log("LOCAL_LABEL_INITIAL_FALLBACK count=$fallback")
        } catch (throwable: Throwable) {
            disable(throwable)
        }
    }

    /**
     * Fades the chosen color in over 120 ms by animating only the alpha byte. For a chosen
     * 0xFF000000 the text starts at 0x00000000 and ends opaque black.
     */
    private fun reveal(icon: TextView, state: Saved, color: Int) {
        state.pending = false
        initialReveals++
        state.animator?.cancel()
        val animator = ValueAnimator.ofInt(0, 255)
        state.animator = animator
        animator.duration = 120L
        setTextColor(icon, color and 0x00ff_ffff)
        val reference = WeakReference(icon)
        animator.addUpdateListener {
            val view = reference.get()
            // A restored or re-tracked view no longer maps to this state object, so stray
            // animation frames leave it alone.
            if (!enabled || view == null || saved[view] !== state) return@addUpdateListener
            val alpha = it.animatedValue as Int
            setTextColor(view, alpha shl 24 or (color and 0x00ff_ffff))
        }
        animator.addListener(
            object : android.animation.AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: android.animation.Animator) = finish()

                override fun onAnimationCancel(animation: android.animation.Animator) = finish()

                // Runs on end and on cancel. The final color is written only if this animator is
                // still the current one for the state, and the listeners are removed in either
                // case.
                private fun finish() {
                    val view = reference.get()
                    if (state.animator === animator) {
                        if (view != null && enabled && saved[view] === state) {
                            setTextColor(view, color)
                        }
                        state.animator = null
                    }
                    animator.removeAllUpdateListeners()
                    animator.removeAllListeners()
                }
            },
        )
        animator.start()
    }

    /**
     * Returns the decor view only for a focused, full-screen home activity on the default display
     * whose window is attached and shown.
     */
    private fun visibleHomeRoot(activity: Activity?): View? {
        if (!enabled || failed || activity == null || activity.isDestroyed) return null
        if (!activity.hasWindowFocus() || activity.isInMultiWindowMode ||
            activity.isInPictureInPictureMode
        ) return null
        val root = activity.window.decorView
        if (!root.isAttachedToWindow || !root.isShown ||
            root.display?.displayId != Display.DEFAULT_DISPLAY
        ) return null
        return root
    }

    /**
     * Also requires the keyguard to be unlocked; if KeyguardManager is unavailable the result is
     * false.
     */
    private fun usable(activity: Activity?): Boolean {
        if (visibleHomeRoot(activity) == null) return false
        val manager = activity?.getSystemService(KeyguardManager::class.java)
        return manager?.isKeyguardLocked == false
    }

    /**
     * Two modes. A full sample, from the invalidate burst, collects labels and posts a capture. A
     * layout-only sample, from the layout listener, only decides whether the labels moved enough
     * to start a new burst.
     */
    private fun sample(layoutOnly: Boolean = false) {
        val activity = home.get()
        try {
            if (isTransitionActive()) {
                if (Trace.isEnabled()) {
                    Trace.setCounter("OneUI Home wallpaper sample deferred", 1L)
                }
                return
            }
            if (!usable(activity)) return
            // A layout-only check still runs while busy because it never captures.
            if (busy && !layoutOnly) {
                retryWhenIdle = true
                return
            }
            val root = activity!!.window.decorView
            // The cached screen bounds are reused only for layout checks, and only when decor size
            // and rotation are unchanged.
            val cached = geometry.takeIf { layoutOnly && it?.matches(root) == true }
            val screen = cached?.screen ?: activity.windowManager.maximumWindowMetrics.bounds
            // The screen must start at the origin and be portrait. For example, 1080x2340 passes,
            // while 2340x1080 restores all colors and reports geometry-skipped.
            if (screen.left != 0 || screen.top != 0 || screen.width() <= 0 ||
                screen.height() <= screen.width()
            ) {
                restore()
                update("geometry-skipped")
                return
            }
            val targets = ArrayList<Target?>()
            collect(root, screen, targets)
            val labels = targets.filterNotNull()
            val rotation = root.display?.rotation ?: return
            if (layoutOnly) {
                // Nothing changed: same views, finder flags and regions in the same order, and no
                // label whose launcher color replaced the one applied here.
                if (cached != null && cached.sameLabels(labels) && (
                        labels.isEmpty() ||
                        labels.none { it.finder || hasNativeColorChange(it) }
                    )
                ) {
                    return
                }
                // A change stores the new snapshot and starts a full burst rather than capturing
                // directly.
                geometry = LabelGeometry(screen, root.width, root.height, rotation, labels)
                invalidate()
                return
            }
            // The snapshot copies the targets without previous colors or pixels, because it is
            // only compared by sameLabels.
            geometry = LabelGeometry(
                screen,
                root.width,
                root.height,
                rotation,
                labels.map { source ->
                    Target(source.view.get(), source.regions, null).also {
                        it.finder = source.finder
                    }
                },
            )
            for (target in labels) {
                if (target.finder) finderBackground(target.view.get(), target)
            }
            // Tracked views still in a hierarchy but no longer on the home screen or acting as the
            // finder, for example moved into a folder, get their colors back.
            for (label in ArrayList(saved.keys)) {
                if (label.parent != null && !homeIcon(label) && !finder(label)) restore(label)
            }
            if (targets.isEmpty()) {
                update("waiting")
                return
            }
            // The generation at posting time travels with the capture, so a cancel in between
            // makes the result stale.
            val sampleGeneration = generation
            busy = true
            worker!!.post { capture(targets, screen, sampleGeneration) }
        } catch (v: Throwable) {
            disable(v)
        }
    }

    /**
     * True when the view is gone or the launcher has replaced the applied color. For example,
     * applied black but currentTextColor white returns true and forces a resample.
     */
    private fun hasNativeColorChange(target: Target): Boolean {
        val icon = target.view.get() ?: return true
        val state = saved[icon] ?: return false
        val applied = state.applied ?: return false
        return icon.currentTextColor != applied
    }

    /**
     * Depth-first walk that skips hidden or translucent (alpha below 0.99) subtrees and does not
     * descend into matched labels. Each label gets one screen rectangle per text line, and only
     * one for the finder.
     */
    private fun collect(
        view: View,
        screen: Rect,
        targets: MutableList<Target?>,
    ) {
        if (!view.isShown || view.alpha < 0.99f) return
        val finder = finder(view)
        if ((iconClass!!.isInstance(view) && homeIcon(view)) || finder) {
            val icon = view as TextView
            val layout = icon.layout ?: return
            if (icon.text.isEmpty() || layout.lineCount == 0) return
            val transform = Matrix()
            view.transformMatrixToGlobal(transform)
            val regions = ArrayList<RectF>()
            val locallyVisible = Rect()
            if (!view.getGlobalVisibleRect(locallyVisible)) return
            for (line in 0 until if (finder) 1 else layout.lineCount) {
                val rectangle = if (finder) {
                    // A right-to-left finder is not sampled at all.
                    if (view.layoutDirection == View.LAYOUT_DIRECTION_RTL) return
                    val textBounds = Rect()
                    val text = icon.text.toString()
                    icon.paint.getTextBounds(text, 0, text.length, textBounds)
                    RectF(textBounds).apply {
                        // getTextBounds is relative to the baseline at x 0, so it is shifted by
                        // the left compound padding and the baseline.
                        offset(icon.compoundPaddingLeft.toFloat(), icon.baseline.toFloat())
                    }
                } else {
                    RectF(
                        layout.getLineLeft(line),
                        layout.getLineTop(line).toFloat(),
                        layout.getLineRight(line),
                        layout.getLineBottom(line).toFloat(),
                    ).apply {
                        // Layout line bounds are shifted by padding and scroll into view
                        // coordinates before the global transform maps them to the screen.
                        offset(
                            (icon.totalPaddingLeft - icon.scrollX).toFloat(),
                            (icon.totalPaddingTop - icon.scrollY).toFloat(),
                        )
                    }
                }
                transform.mapRect(rectangle)
                val visible = RectF(rectangle)
                // A label with any line less than 95% visible is dropped entirely. For example, a
                // 100 px line with 96 px on screen passes, and one with 94 px does not.
                if (!visible.intersect(RectF(locallyVisible)) ||
                    !visible.intersect(RectF(screen)) ||
                    visible.width() < rectangle.width() * 0.95f ||
                    visible.height() < rectangle.height() * 0.95f
                ) return
                val density = icon.resources.displayMetrics.density
                // Each rectangle is widened by 2 dp on each side and 1 dp above and below; at
                // density 3 that is 6 px and 3 px.
                rectangle.inset(-2f * density, -1f * density)
                if (!rectangle.intersect(RectF(screen))) continue
                if (rectangle.width() > 1f && rectangle.height() > 1f) regions.add(rectangle)
            }
            if (regions.isNotEmpty()) {
                // The color applied so far is passed along as Target.previous for
                // LocalContrast.choose.
                val currentState = saved[icon]?.applied
                targets.add(Target(icon, regions, currentState).also { it.finder = finder })
            }
            return
        }
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) collect(view.getChildAt(index), screen, targets)
        }
    }

    /**
     * A view is the finder when it is of the finder class, or a TextView whose class has the same
     * name, has the id entry name finderTextView, and has an ancestor whose class or a superclass
     * is PageIndicatorView.
     */
    private fun finder(view: View): Boolean {
        val finder = finderClass ?: return false
        if (!finder.isInstance(view) && (
                view !is TextView ||
                    finder.compatibleName() != view.javaClass.compatibleName()
                )
        ) return false
        if (view.id == View.NO_ID) return false
        try {
            if (view.resources.getResourceEntryName(view.id) != "finderTextView") {
                return false
            }
            var parent: ViewParent? = view.parent
            while (parent is View) {
                var current: Class<*>? = parent.javaClass
                while (current != null) {
                    if ("com.honeyspace.ui.common.pageindicator.PageIndicatorView" == current.compatibleName()) return true
                    current = current.superclass
                }
                parent = parent.parent
            }
        } catch (_: Resources.NotFoundException) {
        }
        return false
    }

    // Renders the backgrounds drawn behind the finder text so samples include them.
    private fun finderBackground(icon: TextView?, target: Target) {
        // The crop is the union of the label's regions rounded outward; for the finder this is its
        // single text rectangle.
        var union = RectF(target.regions[0])
        for (region in target.regions) union.union(region)
        val crop = Rect()
        union.roundOut(crop)
        val layer = Bitmap.createBitmap(crop.width(), crop.height(), Bitmap.Config.ARGB_8888)
        try {
            val hierarchy = ArrayList<View>()
            // Collects the chain from the text view up to the ancestor named INDICATOR_SEARCH_ID,
            // or up to the root if there is none. It is then reversed so outer backgrounds are
            // drawn first and inner ones over them.
            var current: View? = icon
            while (current != null) {
                hierarchy.add(current)
                if (INDICATOR_SEARCH_ID == current.resourceName()) break
                current = current.parent as? View
            }
            hierarchy.reverse()
            val canvas = Canvas(layer)
            for (view in hierarchy) {
                val background = view.background ?: continue
                val checkpoint = canvas.save()
                // Moves the crop's top-left corner to the bitmap origin, then applies the view's
                // global transform so each background lands where it appears on screen.
                canvas.translate(-crop.left.toFloat(), -crop.top.toFloat())
                val transform = Matrix()
                view.transformMatrixToGlobal(transform)
                canvas.concat(transform)
                background.draw(canvas)
                canvas.restoreToCount(checkpoint)
            }
            // The rendered pixels and their screen bounds are kept on the target for readSamples.
            // The layer bitmap itself is recycled in the finally block.
            val bitmapPixels = IntArray(crop.width() * crop.height())
            target.overlay = bitmapPixels
            layer.getPixels(bitmapPixels, 0, crop.width(), 0, 0, crop.width(), crop.height())
            target.overlayBounds = crop
        } finally {
            layer.recycle()
        }
    }

    /**
     * Returns an empty string when the id has no resource entry.
     */
    private fun View.resourceName(): String = try {
        resources.getResourceEntryName(id)
    } catch (_: Resources.NotFoundException) {
        ""
    }

    /**
     * The flag is raised only for this call, and cleared in finally even if setTextColor throws.
     */
    private fun setTextColor(icon: TextView, color: Int) {
        ownTextColor = true
        try {
            icon.setTextColor(color)
        } finally {
            ownTextColor = false
        }
    }

    /**
     * Walks every ancestor. Any app list, vertical app list or folder ancestor rejects at once;
     * otherwise the view counts when some ancestor belongs to the workspace, free grid or hotseat
     * presentation packages.
     */
    private fun homeIcon(view: View): Boolean {
        var home = false
        var parent = view.parent
        while (parent is View) {
            val name = parent.javaClass.compatibleName()
            if (name.contains(".applist.") || name.contains(".verticalapplist.") ||
                name.contains(".folder.")
            ) return false
            if (name.startsWith("com.honeyspace.ui.honeypots.workspace.presentation.") ||
                name.startsWith("com.honeyspace.ui.honeypots.freegrid.presentation.") ||
                name.startsWith("com.honeyspace.ui.honeypots.hotseat.presentation.")
            ) home = true
            parent = parent.parent
        }
        return home
    }

    /**
     * Runs on the worker thread. Bitmaps are recycled in finally, and the outcome is reported back
     * to the main thread as a status message, an error, or colors stored on the targets.
     */
    private fun capture(
        targets: List<Target?>,
        screen: Rect,
        epoch: Long,
    ) {
        var source: Bitmap? = null
        var scaled: Bitmap? = null
        var missing: String? = null
        var error: Throwable? = null
        try {
            source =
                if (epoch == generation && !isTransitionActive()) {
                    Trace.beginSection("OneUI Home label wallpaper capture")
                    try {
                        screenshot.invoke(windowService) as Bitmap?
                    } finally {
                        Trace.endSection()
                    }
                } else {
                        null
                    }
            if (source == null || epoch != generation) {
                missing = "waiting"
            } else if (source.width != screen.width() || source.height != screen.height()) {
                missing = "geometry-skipped"
            } else {
                // Scaled to at most 1024 px tall. For example, a 1080x2340 wallpaper gives a ratio
                // of about 0.4376 and a 473x1024 bitmap, while shorter sources keep ratio 1.
                val ratio = minOf(1f, 1_024f / source.height)
                scaled = Bitmap.createBitmap(
                    max(1, (source.width * ratio).roundToInt()),
                    max(1, (source.height * ratio).roundToInt()),
                    Bitmap.Config.ARGB_8888,
                )
                Canvas(scaled).drawBitmap(
                    source,
                    null,
                    Rect(0, 0, scaled.width, scaled.height),
                    Paint(Paint.FILTER_BITMAP_FLAG),
                )
                for (entry in targets) {
                    // collect never adds null, so this only unwraps the element type.
                    val target = requireNotNull(entry)
                    target.pixels = readSamples(scaled, target, screen.width(), ratio)
                    target.color = LocalContrast.choose(target.pixels!!, target.previous, brightness)
                }
            }
        } catch (v: Throwable) {
            error = v
        } finally {
            scaled?.recycle()
            source?.recycle()
        }
        val message = missing
        val output = epoch
        val captureError = error
        // busy is cleared and a queued retry is scheduled even when the result turns out to be
        // stale.
        main.post {
            busy = false
            if (retryWhenIdle) {
                retryWhenIdle = false
                main.postDelayed(sample, 32L)
            }
            // A result from an older generation, or for a home screen that is no longer usable, is
            // discarded.
            if (output != generation || !usable(home.get())) return@post
            captureError?.let {
                disable(it)
                return@post
            }
            if (message != null) {
                geometry = null
                // "waiting" just waits. A size mismatch also blocks onDraw hiding and restores
                // every label.
                if ("waiting" != message) {
                    geometryBlocked = true
                    restore()
                }
                update(message)
                return@post
            }
            try {
                geometryBlocked = false
                var black = 0
                var white = 0
                var finderState = if (finderClass == null) "unavailable" else "not-visible"
                for (entry in targets) {
                    val target = entry!!
                    val icon = target.view.get()
                    if (
                        icon == null ||
                        !icon.isAttachedToWindow ||
                        (!homeIcon(icon) && !finder(icon))
                    ) continue
                    val choice = target.color
                    // No choice restores the view, then tracks it again with nothing applied, so
                    // the onDraw hook does not hide it again.
                    if (choice == null) {
                        restore(icon)
                        remember(icon)
                        continue
                    }
                    val state = remember(icon)
                    // A color is applied only once the same choice is seen on a settled wallpaper twice.
                    val stable =
                        LocalContrast.settled(state.pixels, target.pixels)
                    state.pixels = target.pixels
                    // For example, the first capture choosing black only records it as the
                    // candidate. A later capture with settled pixels that chooses black again
                    // applies it, while a switch to white restarts the wait.
                    if (stable && state.candidate == choice) {
                        state.finder = target.finder
                        if (target.finder) {
                            // The launcher's colors are recorded only when nothing is applied or
                            // the launcher has replaced the applied color, so restore never brings
                            // back this class's own color.
                            if (state.applied == null || icon.currentTextColor != state.applied) {
                                state.textColors = icon.textColors
                            }
                            setTextColor(icon, choice)
                            tintSearchIcon(icon, state, choice)
                        } else {
                            // The original custom color is refreshed only when the launcher's
                            // current value is not the one applied here.
                            val current = getColor.invoke(icon) as Int?
                            if (state.applied == null || current != state.applied) {
                                state.original = current
                            }
                            if (current != choice) {
                                setColor.invoke(icon, choice)
                            } else if (icon.currentTextColor != choice) {
                                setTextColor(icon, choice)
                            }
                        }
                        state.applied = choice
                        if (state.pending) reveal(icon, state, choice)
                    }
                    state.candidate = choice
                    if (target.finder) finderState = "waiting"
                    // Hidden labels are not counted until they are revealed; each other home label
                    // counts as black or white.
                    if (state.applied != null && !state.pending) {
                        if (target.finder) {
                            val icon = if (state.appliedSearchTint != null) "+icon" else ""
                            finderState = "${if (state.applied == Color.BLACK) "black" else "white"}$icon"
                        } else if (state.applied == Color.BLACK) {
                            black++
                        } else {
                            white++
                        }
                    }
                }
                // For example: "active black=3 white=5 finder=white+icon initial=8 fallback=0".
                update(
                    (if (black + white > 0) "active" else "waiting") +
                        " black=$black white=$white finder=$finderState" +
                        " initial=$initialReveals fallback=$initialFallbacks",
                )
            } catch (v: Throwable) {
                disable(v)
            }
        }
    }

    /**
     * Maps each region from raw screen coordinates into the scaled frame: x by sampledWidth over
     * rawWidth, y by factor. Both values are equal to the capture's ratio except for rounding.
     */
    private fun readSamples(
        frame: Bitmap,
        target: Target,
        rawWidth: Int,
        factor: Float,
    ): IntArray {
        var destination = 0
        val sampledWidth = frame.width
        val overlay = target.overlay
        val overlayBounds = target.overlayBounds
        for (region in target.regions) {
            // For example, with raw width 1080, a scaled width of 473 and a region from x 100 to
            // 300, the columns span floor(43.8)=43 to ceil(131.4)=132.
            val contentLeft =
                max(0, floor((region.left * sampledWidth / rawWidth).toDouble()).toInt())
            val contentRight =
                min(
                    sampledWidth,
                    ceil((region.right * sampledWidth / rawWidth).toDouble()).toInt(),
                )
            val contentTop =
                max(0, floor((region.top * factor).toDouble()).toInt())
            val contentBottom =
                min(
                    frame.height,
                    ceil((region.bottom * factor).toDouble()).toInt(),
                )
            val width = contentRight - contentLeft
            val height = contentBottom - contentTop
            if (width <= 0 || height <= 0) continue
            val total = width * height
            if (pixels.size < total) pixels = IntArray(total).also { pixels = it }
            frame.getPixels(
                pixels,
                0,
                width,
                contentLeft,
                contentTop,
                width,
                height,
            )
            // A sparse grid is read. A region 89 px wide and 20 px high uses steps of 3 and 2,
            // giving 30 columns and 10 rows, or 300 samples.
            val stepX = max(1, width / 24)
            val stepY = max(1, height / 8)
            val required =
                destination + ((width + stepX - 1) / stepX) * ((height + stepY - 1) / stepY)
            // The buffer grows to the larger of the need and double the old size. brightness is
            // replaced with a fresh array of the same length.
            if (columns.size < required) {
                columns = columns.copyOf(maxOf(required, columns.size shl 1)).also {
                    columns = it
                    brightness = DoubleArray(it.size)
                }
            }
            for (y in 0 until height step stepY) {
                for (x in 0 until width step stepX) {
                    var sample = pixels[y * width + x]
                    // Composite the finder's own backgrounds over the wallpaper pixel.
                    if (overlay != null && overlayBounds != null) {
                        // The sample's center is mapped back to raw screen coordinates and clamped
                        // into the finder's background crop.
                        val sampledX = contentLeft + x + 0.5f
                        val sampledY = contentTop + y + 0.5f
                        val localX =
                            ((sampledX * rawWidth / sampledWidth).roundToInt() - overlayBounds.left)
                                .coerceIn(0, overlayBounds.width() - 1)
                        val localY =
                            ((sampledY / factor).roundToInt() - overlayBounds.top)
                                .coerceIn(0, overlayBounds.height() - 1)
                        val under = overlay[localY * overlayBounds.width() + localX]
                        // The finder's background is layered over the wallpaper pixel; where it is
                        // transparent the wallpaper value stays unchanged.
                        sample = ColorUtils.compositeColors(under, sample)
                    }
                    columns[destination++] = sample
                }
            }
        }
        // Copied because columns is reused by the next region and the next call.
        return columns.copyOf(destination)
    }

    /**
     * Tints the first sibling ImageView named searchIcon to the finder color. A newly seen icon
     * first restores the previous one and saves its own tint; a tint changed by someone else since
     * last time becomes the new saved tint.
     */
    private fun tintSearchIcon(
        text: TextView,
        state: Saved,
        color: Int,
    ) {
        val group = text.parent as? ViewGroup ?: return
        for (index in 0 until group.childCount) {
            val child = group.getChildAt(index)
            if (child is ImageView && "searchIcon" == child.resourceName()) {
                if (state.search?.get() !== child) {
                    restoreSearchIcon(state)
                    state.search = WeakReference(child)
                    state.searchTint = child.imageTintList
                    state.appliedSearchTint = null
                } else {
                    if (child.imageTintList != state.appliedSearchTint) state.searchTint = child.imageTintList
                }
                val tint = ColorStateList.valueOf(color)
                if (child.imageTintList != tint) child.imageTintList = tint
                state.appliedSearchTint = tint
                return
            }
        }
    }

    /**
     * The saved tint is put back only if the icon still shows the tint applied here.
     */
    private fun restoreSearchIcon(state: Saved) {
        val icon = state.search?.get()
        if (icon != null && state.appliedSearchTint != null &&
            icon.imageTintList == state.appliedSearchTint
        ) icon.imageTintList = state.searchTint
        state.search = null
        state.appliedSearchTint = null
    }

    /**
     * The entry is removed first, so a cancelled reveal animator finds no matching state and
     * leaves the color alone. Colors are reverted only where the applied value is still in place.
     */
    private fun restore(icon: TextView) {
        val state = saved.remove(icon) ?: return
        state.animator?.cancel()
        restoreSearchIcon(state)
        state.attach?.let(icon::removeOnAttachStateChangeListener)
        if (state.applied == null) return
        try {
            if (state.finder) {
                if (icon.currentTextColor == state.applied && state.textColors != null) {
                    icon.setTextColor(state.textColors)
                }
                return
            }
            if (getColor.invoke(icon) == state.applied) setColor.invoke(icon, state.original)
        } catch (throwable: Throwable) {
            HookEntry.log("LOCAL_LABEL_RESTORE_ERROR ${throwable.javaClass.simpleName}")
        }
    }

    private fun restore() {
        // Keys are copied because restore removes entries while the loop runs.
        for (icon in ArrayList(saved.keys)) restore(icon)
    }

    /**
     * Permanent: failed is never cleared, every tracked view is restored, and the exception's
     * class name becomes the status.
     */
    private fun disable(throwable: Throwable) {
        failed = true
        enabled = false
        cancel()
        restore()
        update("error:${throwable.javaClass.simpleName}")
        HookEntry.log("LOCAL_LABEL_DISABLED $throwable")
    }

    /**
     * Repeated values are ignored, and only new ones are logged and reported through changed.
     */
    private fun update(value: String) {
        if (value == diagnostic) return
        diagnostic = value
        if (value != lastDiagnostic) {
            HookEntry.log("LOCAL_LABEL $value")
            lastDiagnostic = value
        }
        changed?.run()
    }

    /**
     * original is the launcher's custom color before this class changed it, and may be null.
     * applied is the color written here, candidate the last choice awaiting confirmation, and
     * pixels the last samples for the settled check. textColors and the search fields are used
     * only for the finder.
     */
    internal class Saved {
        var original: Int? = null
        var applied: Int? = null
        var candidate: Int? = null
        var pixels: IntArray? = null
        var pending = false
        var finder = false
        var textColors: ColorStateList? = null
        var search: WeakReference<ImageView>? = null
        var searchTint: ColorStateList? = null
        var appliedSearchTint: ColorStateList? = null
        var animator: ValueAnimator? = null
        var attach: View.OnAttachStateChangeListener? = null
    }

    /**
     * One label within one sample pass. The view is weak so a queued capture does not keep it
     * alive, and previous is the color applied when it was collected.
     */
    private class Target(
        source: TextView?,
        val regions: List<RectF>,
        val previous: Int?,
    ) {
        val view = WeakReference(source)
        var finder = false
        var overlay: IntArray? = null
        var overlayBounds: Rect? = null
        var pixels: IntArray? = null
        var color: Int? = null
    }

    /**
     * Identifies a layout: a layout-only check with the same decor size, rotation and label list
     * can skip a new burst.
     */
    private class LabelGeometry(
        val screen: Rect,
        val decorWidth: Int,
        val decorHeight: Int,
        val rotation: Int,
        val labels: List<Target>,
    ) {
        fun matches(decor: View): Boolean = decor.width == decorWidth &&
            decor.height == decorHeight &&
                decor.display?.rotation == rotation

        /**
         * Compared in order; RectF equality compares coordinates, so any moved line counts as a
         * change.
         */
        fun sameLabels(current: List<Target>): Boolean =
            labels.size == current.size &&
                labels.indices.all {
                    val old = labels[it]
                    val fresh = current[it]
                    old.view.get() === fresh.view.get() &&
                        old.finder == fresh.finder &&
                        old.regions == fresh.regions
                }
    }

    /**
     * Kept as fields so removeCallbacks and hasCallbacks can match the same instances that were
     * posted.
     */
    private val sample = Runnable { sample() }
    private val expirePending = Runnable { expirePending() }
    private val checkLayout = Runnable { sample(layoutOnly = true) }
    private var initialReveals = 0
    private var initialFallbacks = 0

    /**
     * Coalesces layout passes: at most one layout-only check is queued, 48 ms after the first
     * pass.
     */
    private val layout = OnGlobalLayoutListener {
        if (!enabled || failed || main.hasCallbacks(checkLayout)) return@OnGlobalLayoutListener
        main.postDelayed(checkLayout, 48L)
    }

    private val scroll = OnScrollChangedListener { invalidate() }

    /**
     * Gaining focus starts a burst; losing it cancels pending samples and marks in-flight captures
     * stale.
     */
    private val focus = OnWindowFocusChangeListener { focused ->
        if (focused) invalidate() else cancel()
    }

    private companion object {
        /**
         * Resource entry name where finderBackground stops collecting ancestor backgrounds.
         */
        const val INDICATOR_SEARCH_ID =
            "indicator_search_icon_layout"
    }
}
