/*
 * Copies the live state of a launcher's horizontal axis animation from one object to another
 * through reflection. The constructor resolves every field and method once from the given
 * animation class. capture() reads the center, the wrapper's target and the fields of whichever
 * spring or fling animation is running into a Snapshot. apply() later writes that Snapshot back,
 * but only when the same phase is running and the target is equal.
 */
package net.renvezo.oneuihometweaks

import java.lang.reflect.Field
import java.lang.reflect.Method
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredField
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredMethod

/**
 * Lookups run at construction, so a class that lacks any named member fails here rather than in
 * capture() or apply().
 */
internal class LauncherHorizontalSpringState(animation: Class<*>) {
    enum class Phase { FLING, SPRING }
    class Snapshot(
        val phase: Phase,
        val center: Float,
        val target: Float,
        val values: List<Any>,
        val force: List<Any>,
        val flags: List<Any>,
    )

    private val center = animation.field("currentCenterX")
    private val wrapper = animation.field("rectXAnim")
    private val target = wrapper.type.field("targetPosition")
    private val fling = wrapper.type.field("flingAnim")
    private val spring = wrapper.type.field("springAnim")
    /**
     * The running check, the handler and the shared values are read from fling's superclass and
     * are used on whichever animation is active.
     */
    private val dynamic = requireNotNull(fling.type.superclass)
    private val running = dynamic.compatibleDeclaredMethod("isRunning").apply { isAccessible = true }
    private val animationHandler = dynamic.field("mAnimationHandler")
    private val values = dynamic.fields("mValue", "mVelocity", "mStartValueIsSet",
        "mLastFrameTime", "mMinValue", "mMaxValue", "mMinVisibleChange")
    private val flingForce = fling.type.field("mFlingForce")
    private val flingValues = flingForce.type.fields("mFriction", "mVelocityThreshold")
    private val springFlags = spring.type.fields("mPendingPosition", "mEndRequested")
    private val springForce = spring.type.field("mSpring")
    private val springValues = springForce.type.fields("mFinalPosition", "mDampingRatio",
        "mNaturalFreq", "mInitialized", "mGammaPlus", "mGammaMinus", "mDampedFreq",
        "mValueThreshold", "mVelocityThreshold")

    fun capture(animation: Any): Snapshot? {
        val wrapper = wrapper.get(animation) ?: return null
        // Null when neither or both animations are running, or when the active one has a handler
        // attached.
        val (phase, axis) = readActive(wrapper) ?: return null
        val force = (if (phase == Phase.SPRING) springForce else flingForce).get(axis)
            ?: return null
        val names = if (phase == Phase.SPRING) springValues else flingValues
        // Each list keeps the order of its field list, which write() relies on; flags stay empty
        // for FLING.
        return Snapshot(phase,
            center.getFloat(animation),
            target.getFloat(wrapper),
            values.read(axis),
            names.read(force),
            if (phase == Phase.SPRING) springFlags.read(axis) else emptyList())
    }

    fun apply(animation: Any, snapshot: Snapshot): Boolean {
        val wrapper = wrapper.get(animation) ?: return false
        val (phase, axis) = readActive(wrapper) ?: return false
        // Exact float comparison, so a target that has moved at all rejects the snapshot before
        // anything is written.
        if (phase != snapshot.phase || target.getFloat(wrapper) != snapshot.target) return false
        // The force is fetched before any write, so a null force aborts without a partial update.
        val force = (if (phase == Phase.SPRING) springForce else flingForce).get(axis)
            ?: return false
        val names = if (phase == Phase.SPRING) springValues else flingValues
        center.setFloat(animation, snapshot.center)
        values.write(axis, snapshot.values)
        names.write(force, snapshot.force)
        if (phase == Phase.SPRING) springFlags.write(axis, snapshot.flags)
        return true
    }

    // Exactly one of the spring/fling animations must be running and not driven by a handler.
    private fun readActive(axis: Any): Pair<Phase, Any>? {
        // The reflective call returns a boxed value, so it is compared with true.
        val springActive = spring.get(axis)?.takeIf { running(it) == true }
        val flingActive = fling.get(axis)?.takeIf { running(it) == true }
        // Both running or neither running both give equal nullness, so the state is treated as
        // ambiguous.
        if ((springActive == null) == (flingActive == null)) return null
        val active = springActive ?: checkNotNull(flingActive)
        if (animationHandler.get(active) != null) return null
        return (if (springActive != null) Phase.SPRING else Phase.FLING) to active
    }

    private fun Class<*>.field(name: String) =
        compatibleDeclaredField(name).apply { isAccessible = true }

    private fun Class<*>.fields(vararg names: String) = names.map { field(it) }
    /**
     * Fields are read as boxed values, and a null value throws IllegalStateException.
     */
    private fun List<Field>.read(target: Any) = map { checkNotNull(it.get(target)) }
    /**
     * Values are matched to fields by index, so the list must come from the same field list.
     */
    private fun List<Field>.write(target: Any, values: List<Any>) = forEachIndexed { i, field ->
        field.set(target, values[i])
    }
}
