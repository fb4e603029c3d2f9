/*
 * Copies the tuning of a launcher rect spring animation through reflection and rebuilds an
 * equivalent animation that reports its frames to caller callbacks. snapshot reads the start and
 * target rects, display height and the tuning fields from a running stock animation. prepare
 * writes those values into a new config through matching setters, builds the animation and
 * attaches listeners through observe. The returned Motion starts, cancels or exchanges horizontal
 * spring state with that animation. observe also works on any animation of this type, and its
 * Observation removes the two listeners it added.
 */
package net.renvezo.oneuihometweaks

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.graphics.PointF
import android.graphics.RectF

import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy

import net.renvezo.oneuihometweaks.compat.DexSymbols
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredField
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredMethod

internal class LauncherSpringReplay(loader: ClassLoader) {
    val animationType: Class<*> = DexSymbols.findClass(
        "com.honeyspace.transition.anim.RectFSpringAnim",
        loader,
    )
    private val configType = DexSymbols.findClass("${animationType.name}\$SpringConfig", loader)
    private val emptyConfigType = DexSymbols.findClass(
        "${animationType.name}\$ExtraDisplaySpringConfig",
        loader,
    )
    private val updateType = DexSymbols.findClass(
        "${animationType.name}\$OnUpdateListener",
        loader,
    )
    private val newAnimation = animationType.getDeclaredConstructor(configType)
    private val newConfig = emptyConfigType.getDeclaredConstructor(
        Context::class.java,
        RectF::class.java,
        RectF::class.java,
        Integer.TYPE,
    )
    private val startBounds = animationType.compatibleDeclaredField("startRect").apply { isAccessible = true }
    private val targetBounds = animationType.compatibleDeclaredField("targetRect").apply { isAccessible = true }
    private val height = animationType.compatibleDeclaredField("displayHeight").apply { isAccessible = true }
    /**
     * Each name pairs the animation's field with the config setter named "set" plus the
     * capitalised name that takes the field's type, so "stiffnessX" maps to setStiffnessX. This
     * list order is the index order of Snapshot.values, which prepare relies on.
     */
    private val fields = listOf(
        "tracking",
        "minVisChange",
        "maxVelocityPxPerS",
        "stiffnessX",
        "stiffnessY",
        "rectStiffness",
        "dampingX",
        "dampingY",
        "rectDamping",
        "maxTopRatio",
        "frictionXY",
        "scaleInterpolatorX1",
        "scaleInterpolatorY1",
        "scaleInterpolatorX2",
        "scaleInterpolatorY2",
    ).map { name ->
        val field = animationType.compatibleDeclaredField(name).apply { isAccessible = true }
        val setter = configType.compatibleDeclaredMethod(
            "set${name.replaceFirstChar { it.uppercaseChar() }}",
            field.type,
        )
        field to setter
    }
    val startCallback = animationType.compatibleDeclaredMethod(
        "start",
        Context::class.java,
        PointF::class.java,
    )
    private val cancel = animationType.compatibleDeclaredMethod("cancel")
    private val addUpdate = animationType.compatibleDeclaredMethod("addOnUpdateListener", updateType)
    private val addAnimator = animationType.compatibleDeclaredMethod(
        "addAnimatorListener",
        Animator.AnimatorListener::class.java,
    )
    private val updateListeners = animationType.compatibleDeclaredField("onUpdateListeners").apply { isAccessible = true }
    private val animatorListeners = animationType.compatibleDeclaredField("animatorListeners").apply { isAccessible = true }
    /**
     * If the horizontal helper cannot be built, this stays null, so captureHorizontal returns null
     * and Motion.useHorizontal returns false.
     */
    private val horizontalState = runCatching {
        LauncherHorizontalSpringState(animationType)
    }.getOrNull()

    fun captureHorizontal(animation: Any): LauncherHorizontalSpringState.Snapshot? {
        return horizontalState?.capture(animation)
    }

    /**
     * Returns null when either rect is empty or non-finite, when the display height is zero or
     * below, or when either velocity component is NaN or infinite. For example, a velocity of
     * (NaN, 0) gives null.
     */
    fun snapshot(stock: Any, context: Context, velocity: PointF): Snapshot? {
        // The rects are copied, so later changes to the stock animation's rects do not reach the
        // snapshot.
        val start = RectF(startBounds.get(stock) as RectF)
        val target = RectF(targetBounds.get(stock) as RectF)
        val displayHeight = height.getInt(stock)
        if (
            !start.isFiniteAndNonEmpty() ||
            !target.isFiniteAndNonEmpty() ||
            displayHeight <= 0 ||
            !velocity.x.isFinite() ||
            !velocity.y.isFinite()
        ) {
            return null
        }

        // Velocity is copied too, so the caller's PointF can change without altering the snapshot.
        return Snapshot(
            context = context,
            velocity = PointF(velocity.x, velocity.y),
            start = start,
            target = target,
            displayHeight = displayHeight,
            values = fields.map { (field, _) -> field.get(stock) },
        )
    }

    /**
     * RectF.isEmpty is true when left >= right or top >= bottom, so zero-width or inverted rects
     * are rejected here along with NaN or infinite edges.
     */
    private fun RectF.isFiniteAndNonEmpty(): Boolean {
        return !isEmpty &&
            left.isFinite() &&
            top.isFinite() &&
            right.isFinite() &&
            bottom.isFinite()
    }

    fun prepare(
        snapshot: Snapshot,
        onFrame: (RectF, Float) -> Unit,
        onFinished: () -> Unit,
    ): Motion {
        // Copies go to the config, so the new animation cannot change the snapshot's rects, and
        // the same snapshot can be prepared again.
        val config = newConfig.newInstance(
            snapshot.context,
            RectF(snapshot.start),
            RectF(snapshot.target),
            snapshot.displayHeight,
        )
        // The setter at each index receives the value read from the matching field at that index
        // in snapshot.
        fields.forEachIndexed { index, (_, setter) ->
            setter.invoke(config, snapshot.values[index])
        }
        val animation = newAnimation.newInstance(config)
        // Listeners are attached here, before Motion.start can be called on the new animation.
        observe(animation, onFrame, onFinished)
        return Motion(animation, snapshot.context, snapshot.velocity)
    }

    fun observe(
        animation: Any,
        onFrame: (RectF, Float) -> Unit,
        onFinished: () -> Unit,
        beforeStock: Boolean = false,
    ): Observation {
        // onUpdate forwards a frame only when the first argument is a RectF and the second a
        // Float. equals and hashCode use identity, so List.remove in detach can find this proxy.
        val handler = InvocationHandler handlerUpdate@{ proxy, method, args ->
            when (method.name) {
                "onUpdate" -> {
                    val rect = args?.get(0) as? RectF
                    val progress = args?.get(1) as? Float
                    if (rect != null && progress != null) onFrame(rect, progress)
                    null
                }
                "hashCode" -> System.identityHashCode(proxy)
                "equals" -> proxy === args?.firstOrNull()
                "toString" -> "One UI spring update listener"
                else -> null
            }
        }
        val updateListener = Proxy.newProxyInstance(
            updateType.classLoader,
            arrayOf(updateType),
            handler,
        )
        val animatorListener = object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                onFinished()
            }
        }
        // These are the animation's live lists, so adding or removing here changes what the
        // animation notifies.
        val updates = updateListeners.get(animation) as MutableList<Any>
        val animators = animatorListeners.get(animation) as MutableList<Animator.AnimatorListener>
        // With beforeStock, the listeners go in at index 0 directly. Otherwise they go through the
        // animation's own add methods, which decide their position.
        if (beforeStock) {
            // Insert ahead of the stock listeners so these run first.
            updates.add(0, updateListener)
            animators.add(0, animatorListener)
        } else {
            addUpdate.invoke(animation, updateListener)
            addAnimator.invoke(animation, animatorListener)
        }
        // detach removes the two listeners from the same list objects that were read when they
        // were attached.
        return Observation {
            updates.remove(updateListener)
            animators.remove(animatorListener)
        }
    }

    inner class Motion internal constructor(
        private val animation: Any,
        private val context: Context,
        private val velocity: PointF,
    ) {
        fun start() {
            startCallback.invoke(animation, context, velocity)
        }

        fun cancel() {
            this@LauncherSpringReplay.cancel.invoke(animation)
        }

        fun captureHorizontal(): LauncherHorizontalSpringState.Snapshot? {
            return this@LauncherSpringReplay.captureHorizontal(animation)
        }

        /**
         * Returns true only when the horizontal helper exists and its apply call returns true.
         */
        fun useHorizontal(state: LauncherHorizontalSpringState.Snapshot): Boolean {
            return horizontalState?.apply(animation, state) == true
        }
    }

    fun interface Observation {
        fun detach()
    }

    /**
     * values holds the field values in the same order as the tuning field list. Being a data
     * class, two snapshots compare equal by these contents.
     */
    data class Snapshot internal constructor(
        val context: Context,
        val velocity: PointF,
        val start: RectF,
        val target: RectF,
        val displayHeight: Int,
        val values: List<Any?>,
    )
}
