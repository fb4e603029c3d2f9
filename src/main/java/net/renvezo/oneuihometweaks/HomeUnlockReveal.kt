/*
 * Animates home-screen icons, widgets and the dock while an outside ValueAnimator runs, then puts
 * each view's properties back. At construction it walks the view tree under root once. It matches
 * each view's class chain against the fixed class names in the companion and builds one Part per
 * matched view, with a plan from the generation's preferred logic. start hooks animator updates
 * and root detachment, and each update passes a 0..1 progress to every Part. finish runs at most
 * once, on end, cancel, detach or an empty tree; it restores every Part and then calls finished.
 */
package net.renvezo.oneuihometweaks

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.appwidget.AppWidgetHostView
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * All Parts share one generation, so when one call drops the preferred logic for the fallback,
 * every later plan and frame uses the fallback.
 */
class HomeUnlockReveal(private val root: View, private val animator: ValueAnimator, private val generation: UnlockLogicRuntime.Generation = UnlockLogicRuntime.capture(), private val finished: (HomeUnlockReveal) -> Unit) : AnimatorListenerAdapter(), ValueAnimator.AnimatorUpdateListener, View.OnAttachStateChangeListener {
    private var done = false
    private val parts = collectParts()
    val description: String get() = "icons=${parts.count { it.kind == Kind.ICON }} widgets=${parts.count { it.kind == Kind.WIDGET }} dock=${parts.count { it.kind == Kind.DOCK }}"
    fun start() {
        // With nothing to animate, finished is called synchronously inside start and no listeners
        // are added.
        if (parts.isEmpty()) { finish(); return }
        root.addOnAttachStateChangeListener(this)
        animator.addUpdateListener(this)
        animator.addListener(this)
        // Puts every item at its starting frame before the first update arrives.
        parts.forEach { it.apply(0f) }
    }
    override fun onAnimationUpdate(animation: ValueAnimator) {
        // Progress comes from play time over duration, not animatedFraction, so the animator's
        // interpolator is bypassed; 150 ms into a 300 ms run gives 0.5.
        if (!done) { val progress = (animation.currentPlayTime.toFloat() / animation.duration).coerceIn(0f, 1f); parts.forEach { it.apply(progress) } }
    }
    override fun onAnimationEnd(animation: Animator) { finish() }
    override fun onAnimationCancel(animation: Animator) { finish() }
    override fun onViewAttachedToWindow(view: View) = Unit
    override fun onViewDetachedFromWindow(view: View) { finish() }
    /**
     * Listener removal is posted because finish can run inside the animator's own callbacks, and
     * this avoids changing its listener lists mid-dispatch; done already blocks any update that
     * arrives before the post runs.
     */
    fun finish() { if (done) return; done = true; main.post { animator.removeUpdateListener(this); animator.removeListener(this) }; root.removeOnAttachStateChangeListener(this); parts.forEach { it.restore() }; finished(this) }
    private fun collectParts(): List<Part> {
        val bounds = Rect()
        if (!root.getGlobalVisibleRect(bounds) || bounds.isEmpty) return emptyList()
        val density = root.resources.displayMetrics.density
        // The reveal centre sits halfway across and 54% down the visible root. For a 1080x2400
        // root, radius = sqrt(1080²·0.25 + 2400²·0.29) = sqrt(1,962,000) ≈ 1400.7.
        val visible = Rect(); val cx = bounds.exactCenterX(); val cy = bounds.top + bounds.height() * .54f; val radius = sqrt(bounds.width() * bounds.width() * .25f + bounds.height() * bounds.height() * .29f)
        // remaining caps the total views visited across the whole walk, not per branch.
        val result = ArrayList<Part>(); var remaining = MAX_VIEWS
        fun visit(view: View, section: Section?, depth: Int) {
            // Hidden or fully transparent views cut off their whole subtree; the root is exempt
            // from the alpha test.
            if (depth > MAX_DEPTH || remaining-- <= 0 || result.size >= MAX_PARTS || view.visibility != View.VISIBLE || view !== root && view.alpha <= 0f) return
            // The loop climbs superclasses up to View, so subclasses of the named classes also
            // match; section starts as the one inherited from the parent.
            var current: Class<*>? = view.javaClass; var activeSection = section; var kind: Kind? = if (view is AppWidgetHostView) Kind.WIDGET else null; var dockContainer = false
            while (current != null && current != View::class.java) {
                val name = current.name
                if (name == ICON || name == FOLDER) kind = Kind.ICON
                else if (name == WIDGET) kind = Kind.WIDGET
                else if (name == HOTSEAT) { activeSection = Section.DOCK; dockContainer = true }
                else if (name == WORKSPACE || name == FREE_GRID) activeSection = Section.WORKSPACE
                current = current.superclass
            }
            // A dock container whose height is at most a third of the root's (800 px for a 2400 px
            // root) becomes one DOCK part with zero offset, and its children are not visited.
            if (dockContainer && view.height in 1..(bounds.height() / 3) && view.getGlobalVisibleRect(visible) && visible.intersect(bounds)) { result.add(part(view, Kind.DOCK, 0f, 0f, radius, density)); return }
            if (activeSection != null && kind != null) {
                // The offset runs from the reveal centre to the item's visible centre; any item
                // inside the dock section is animated as DOCK.
                if (view.getGlobalVisibleRect(visible) && visible.intersect(bounds)) result.add(part(view, if (activeSection == Section.DOCK) Kind.DOCK else kind, visible.exactCenterX() - cx, visible.exactCenterY() - cy, radius, density))
                return
            }
            // Views matching no item inside a section, and items outside any section, fall through
            // to their children.
            if (view is ViewGroup) for (i in 0 until view.childCount) { if (remaining <= 0 || result.size >= MAX_PARTS) return; visit(view.getChildAt(i), activeSection, depth + 1) }
        }
        visit(root, null, 0); return result
    }
    // Falls back to the built-in logic when the preferred one throws or returns an out-of-range plan.
    private fun part(view: View, kind: Kind, x: Float, y: Float, radius: Float, density: Float): Part {
        val logic = generation.preferred
        val plan = try {
            // abs(v) <= Float.MAX_VALUE is false for NaN and infinity, so check rejects both,
            // throwing an IllegalStateException that the RuntimeException branch catches.
            logic.planHomeItem(kind.code, x, y, radius, density)
                .also { check(abs(it.offsetX) <= Float.MAX_VALUE && abs(it.offsetY) <= Float.MAX_VALUE && abs(it.extraScale) <= Float.MAX_VALUE && it.delay in 0f..1f && it.travel in .01f..1f) }
        } catch (e: RuntimeException) {
            // Once the fallback itself fails, the error propagates out of the constructor.
            if (logic === generation.fallback) throw e
            UnlockLogicRuntime.reject(generation, e)
            null
        } catch (e: LinkageError) {
            if (logic === generation.fallback) throw e
            UnlockLogicRuntime.reject(generation, e)
            null
        } ?: run {
            generation.preferred = generation.fallback
            generation.fallback.planHomeItem(kind.code, x, y, radius, density)
                .also { check(abs(it.offsetX) <= Float.MAX_VALUE && abs(it.offsetY) <= Float.MAX_VALUE && abs(it.extraScale) <= Float.MAX_VALUE && it.delay in 0f..1f && it.travel in .01f..1f) }
        }
        return Part(view, kind, plan)
    }
    private enum class Section { WORKSPACE, DOCK }
    private enum class Kind(val code: Int) { ICON(0), WIDGET(1), DOCK(2) }
    /**
     * Records the view's parent and its pre-animation properties; the applied fields hold what
     * this Part last wrote.
     */
    private inner class Part(private val view: View, val kind: Kind, private val plan: UnlockItemPlan) {
        private var released = false
        private val reusableFrame = UnlockItemFrame()
        private val parent: ViewParent? = view.parent; private val baseX = view.translationX; private val baseY = view.translationY; private val baseAlpha = view.alpha; private val baseScaleX = view.scaleX; private val baseScaleY = view.scaleY
        private var appliedX = baseX; private var appliedY = baseY; private var appliedAlpha = baseAlpha; private var appliedScaleX = baseScaleX; private var appliedScaleY = baseScaleY
        fun apply(progress: Float) {
            if (released) return
            // If the view was detached, reparented or changed by other code, this Part restores
            // what it still owns and stops animating for the rest of the run.
            if (!view.isAttachedToWindow || view.parent !== parent || view.translationX != appliedX || view.translationY != appliedY || view.alpha != appliedAlpha || view.scaleX != appliedScaleX || view.scaleY != appliedScaleY) { restore(); return }
            val logic = generation.preferred
            val computed = try {
                logic.homeItemFrame(plan, progress, reusableFrame)
                // Scale must stay within 0.25..4 and the offsets must be finite; validFraction
                // checks the alpha.
                check(abs(reusableFrame.x) <= Float.MAX_VALUE && abs(reusableFrame.y) <= Float.MAX_VALUE && reusableFrame.scale in .25f..4f)
                validFraction(reusableFrame.alpha)
                true
            } catch (e: RuntimeException) {
                if (logic === generation.fallback) throw e
                UnlockLogicRuntime.reject(generation, e)
                false
            } catch (e: LinkageError) {
                if (logic === generation.fallback) throw e
                UnlockLogicRuntime.reject(generation, e)
                false
            }
            // A failure in the fallback here is not caught and propagates out of
            // onAnimationUpdate.
            if (!computed) {
                generation.preferred = generation.fallback
                generation.fallback.homeItemFrame(plan, progress, reusableFrame)
                check(abs(reusableFrame.x) <= Float.MAX_VALUE && abs(reusableFrame.y) <= Float.MAX_VALUE && reusableFrame.scale in .25f..4f)
                validFraction(reusableFrame.alpha)
            }
            // Frame values are relative to the base: translations add and alpha and scale
            // multiply, so base alpha 0.8 with frame alpha 0.5 gives 0.4.
            val x = baseX + reusableFrame.x
            val y = baseY + reusableFrame.y
            val alpha = baseAlpha * reusableFrame.alpha
            // Only changed values are written, but the applied fields are always updated so the
            // next tamper check compares against this frame.
            if (x != appliedX) view.translationX = x
            if (y != appliedY) view.translationY = y
            if (alpha != appliedAlpha) view.alpha = alpha
            appliedX = x
            appliedY = y
            appliedAlpha = alpha
            val sx = baseScaleX * reusableFrame.scale
            val sy = baseScaleY * reusableFrame.scale
            if (sx != appliedScaleX) view.scaleX = sx
            if (sy != appliedScaleY) view.scaleY = sy
            appliedScaleX = sx
            appliedScaleY = sy
        }
        /**
         * Runs at most once per Part. Each property is reset only if it still equals the last
         * value written, so a change made by other code is kept.
         */
        fun restore() {
            if (released) return
            released = true
            if (view.translationX == appliedX) view.translationX = baseX
            if (view.translationY == appliedY) view.translationY = baseY
            if (view.alpha == appliedAlpha) view.alpha = baseAlpha
            if (view.scaleX == appliedScaleX) view.scaleX = baseScaleX
            if (view.scaleY == appliedScaleY) view.scaleY = baseScaleY
        }
    }
    /**
     * The limits bound the cost of the tree walk; main is the handler finish posts listener
     * removal to.
     */
    private companion object { const val MAX_VIEWS = 512; const val MAX_DEPTH = 32; const val MAX_PARTS = 64; val main = Handler(Looper.getMainLooper()); const val ICON = "com.honeyspace.ui.common.iconview.IconViewImpl"; const val FOLDER = "com.honeyspace.ui.common.iconview.FolderIconViewImpl"; const val WIDGET = "com.honeyspace.common.widget.SpannableWidgetView"; const val HOTSEAT = "com.honeyspace.ui.honeypots.hotseat.presentation.HotseatCellLayout"; const val WORKSPACE = "com.honeyspace.ui.honeypots.workspace.presentation.WorkspaceFastRecyclerView"; const val FREE_GRID = "com.honeyspace.ui.honeypots.freegrid.presentation.FreeGridCellLayout" }
}
