/*
 * Reads a launcher animation player's private state through reflection to build icon projections,
 * check them against what was actually applied, and find the one app window surface the animation
 * drives. Every field and method handle is looked up once in the constructor and reused on each
 * call. capture builds a plane projection from the player's matrix, screen size and flags, and
 * captureOpening builds on it. compare and matches rebuild the expected position from the player's
 * current output data and test it against tolerances. checkPair writes the app window frame and
 * the icon position into a single surface transaction.
 */
package net.renvezo.oneuihometweaks

import android.graphics.Matrix
import android.graphics.RectF
import android.os.Trace
import android.view.SurfaceControl
import android.view.View
import android.view.ViewGroup
import java.lang.reflect.Field
import kotlin.math.abs
import kotlin.math.roundToLong
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredField
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredMethod

internal class LauncherIconProjectionTrace(player: Class<*>) {
    private val toHome = field(player, "windowToHomeMatrix")
    private val drawable = field(player, "useCurrentDrawable")
    private val orientation = field(player, "isFixedOrientation")
    private val screen = compatibleDeclaredMethod(player, "getScreenSize").apply { isAccessible = true }
    private val output = field(player, "outputData")
    /**
     * These are fields of the output data's declared type, so they are read from the object that
     * outputData holds, not from the player.
     */
    private val bounds = field(output.type, "currentRectF")
    private val groupScale = field(output.type, "containerScale")
    private val foregroundScale = field(output.type, "fgScaleOffset")
    private val foregroundAlpha = field(output.type, "fgAlpha")
    private val backgroundWidth = field(output.type, "bgWidth")
    private val backgroundHeight = field(output.type, "bgHeight")
    /**
     * The geometry reader is built from the declared type of the player's inputData field, not
     * from its value.
     */
    private val windowGeometry = LauncherWindowGeometry(player, field(player, "inputData").type)
    private val writer = LauncherSurfaceFrameWriter()
    private val targets = compatibleDeclaredMethod(player, "getFinalRemoteTargets").apply { isAccessible = true }
    private val apps = compatibleDeclaredMethod(targets.returnType, "getUnfilteredApps").apply { isAccessible = true }
    private val nonApps = compatibleDeclaredMethod(targets.returnType, "getNonApps").apply { isAccessible = true }
    private val mode = compatibleDeclaredMethod(targets.returnType, "getTargetMode").apply { isAccessible = true }
    private val replaced = compatibleDeclaredMethod(targets.returnType, "getReplacedTarget").apply { isAccessible = true }
    private val appeared = compatibleDeclaredMethod(targets.returnType, "getAppearedApps").apply { isAccessible = true }
    /**
     * This is the element type of the array that getUnfilteredApps returns; requireNotNull throws
     * during construction if that return type is not an array.
     */
    private val targetType = requireNotNull(apps.returnType.componentType)
    private val windowType = field(targetType, "windowType")
    private val targetMode = field(targetType, "mode")
    private val leash = field(targetType, "leash")
    private val configuration = field(targetType, "windowConfiguration")
    private val activityType = compatibleDeclaredMethod(configuration.type, "getActivityType").apply { isAccessible = true }

    /**
     * Returns null when getScreenSize does not give a two-element IntArray or windowToHomeMatrix
     * is not a Matrix; the return null inside the inline let exits capture itself.
     */
    fun capture(
        owner: Any,
        group: ViewGroup,
        front: View,
        width: Int,
        height: Int,
    ): LauncherIconPlaneProjection? =
        (screen.invoke(owner) as? IntArray)?.takeIf { it.size == 2 }?.let { size ->
            LauncherIconPlaneProjection.capture(
                group = group,
                front = front,
                bufferWidth = width,
                bufferHeight = height,
                windowToHome = toHome.get(owner) as? Matrix ?: return null,
                screenWidth = size[0],
                screenHeight = size[1],
                useCurrentDrawable = drawable.getBoolean(owner),
                fixedOrientation = orientation.getBoolean(owner),
            )
        }

    fun captureOpening(
        owner: Any,
        group: ViewGroup,
        background: View,
        foreground: View,
        width: Int,
        height: Int,
    ): LauncherOpeningIconProjection? {
        // Reads the screen size again only to get the portrait flag: 1080 by 2340 gives true, and
        // equal sides give false.
        val size = (screen.invoke(owner) as? IntArray)?.takeIf { it.size == 2 } ?: return null
        val plane = capture(owner, group, foreground, width, height) ?: return null
        return LauncherOpeningIconProjection.capture(
            plane,
            group,
            background,
            foreground,
            size[0] < size[1],
            orientation.getBoolean(owner),
        )
    }

    fun compare(
        owner: Any,
        model: LauncherIconPlaneProjection,
        actual: LauncherIconPlaneProjection.Position,
    ): LauncherIconPlaneProjection.Position? {
        // When no trace is recording, nothing is computed and null is returned, the same result as
        // a mismatch.
        if (!Trace.isEnabled()) return null
        val state = output.get(owner) ?: return null
        val frame = bounds.get(state) as? RectF ?: return null
        val expected = model.project(
            LauncherIconPlaneProjection.Frame(
                frame,
                groupScale.getFloat(state),
                foregroundScale.getFloat(state),
                backgroundWidth.getInt(state),
                backgroundHeight.getInt(state),
                foregroundAlpha.getFloat(state),
            ),
        ) ?: return null
        // The position error is the larger of the two axis deltas: actual (10.01, 5) against
        // expected (10, 5.015) gives 0.015, which the counter records as 15.
        val position = maxOf(
            abs(actual.x - expected.x),
            abs(actual.y - expected.y),
        )
        val scale = maxOf(
            abs(actual.scaleX - expected.scaleX),
            abs(actual.scaleY - expected.scaleY),
        )
        val alpha = abs(actual.alpha - expected.alpha)
        Trace.beginSection("OneUI closing projection compared")
        // The errors are scaled to whole numbers because setCounter takes a long; a scale error of
        // 0.000004 is recorded as 4.
        Trace.setCounter("OneUI closing projection position error x1000", (position * 1_000f).roundToLong())
        Trace.setCounter("OneUI closing projection scale error x1e6", (scale * 1_000_000f).roundToLong())
        Trace.setCounter("OneUI closing projection alpha error x1e6", (alpha * 1_000_000f).roundToLong())
        Trace.endSection()
        // Uses the same thresholds as matches, since checking the larger of the x and y errors is
        // the same as checking each axis.
        return expected.takeIf { position <= .02f && scale <= .00001f && alpha <= .000001f }
    }

    fun matches(
        owner: Any,
        model: LauncherIconPlaneProjection,
        actual: LauncherIconPlaneProjection.Position,
    ): Boolean {
        // Unlike compare, this check runs whether or not tracing is enabled, and it sets no
        // counters.
        val state = output.get(owner) ?: return false
        val frame = bounds.get(state) as? RectF ?: return false
        val expected = model.project(
            LauncherIconPlaneProjection.Frame(
                frame,
                groupScale.getFloat(state),
                foregroundScale.getFloat(state),
                backgroundWidth.getInt(state),
                backgroundHeight.getInt(state),
                foregroundAlpha.getFloat(state),
            ),
        ) ?: return false
        return abs(actual.x - expected.x) <= .02f &&
            abs(actual.y - expected.y) <= .02f &&
            abs(actual.scaleX - expected.scaleX) <= .00001f &&
            abs(actual.scaleY - expected.scaleY) <= .00001f &&
            abs(actual.alpha - expected.alpha) <= .000001f
    }

    fun checkPair(
        owner: Any,
        icon: SurfaceControl,
        position: LauncherIconPlaneProjection.Position,
    ): Boolean {
        // Fails unless exactly one usable app surface exists and the stock window frame can be
        // read.
        val control = singleAppSurface(owner) ?: return false
        val frame = windowGeometry.readStock(owner) ?: return false
        // use closes the transaction once writePair returns, and writePair's Boolean becomes the
        // result.
        return SurfaceControl.Transaction().use { transaction ->
            writer.writePair(transaction, control, frame, icon, position)
        }
    }

    fun singleAppSurface(owner: Any): SurfaceControl? {
        val state = targets.invoke(owner) ?: return null
        val unfiltered = apps.invoke(state) as? Array<Any?> ?: return null
        var normal: Any? = null
        // Null targets and recents targets are skipped; a second remaining target makes the result
        // null because it is no longer a single app.
        for (target in unfiltered) {
            if (target == null) continue
            if (activityType.invoke(configuration.get(target)) == ACTIVITY_TYPE_RECENTS) continue
            if (normal != null) return null
            normal = target
        }
        val target = normal ?: return null
        // Rejects the target when a replaced target exists, when appeared apps is not empty, or
        // when its mode differs from the state's target mode.
        if (replaced.invoke(state) != null || (appeared.invoke(state) as? Collection<*>)?.isNotEmpty() == true ||
            targetMode.getInt(target) != (mode.invoke(state) as Int)
        ) {
            return null
        }
        // 2034 is the split-screen dock divider window type.
        val hasDivider = (nonApps.invoke(state) as? Array<*>)?.any { item ->
            item != null && windowType.getInt(item) == 2034
        } == true
        // No leash is returned while a divider is present, and a leash that is no longer valid is
        // dropped.
        return (target.takeUnless { hasDivider }?.let { leash.get(it) } as? SurfaceControl)
            ?.takeIf(SurfaceControl::isValid)
    }

    /**
     * Looks up the declared field and makes it accessible so that private members can be read.
     */
    private fun field(type: Class<*>, name: String): Field =
        compatibleDeclaredField(type, name).apply { isAccessible = true }

    private companion object {
        /**
         * This value is compared with what getActivityType returns for each app target.
         */
        const val ACTIVITY_TYPE_RECENTS = 3
    }
}
