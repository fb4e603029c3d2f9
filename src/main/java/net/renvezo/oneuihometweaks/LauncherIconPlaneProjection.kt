/*
 * Turns a snapshot of a launcher icon's views into a per-frame position, scale and alpha for a
 * separately rendered surface. capture reads the view geometry once and rejects rotated views or a
 * parent transform that is not pure scale and translation. It stores layout offsets, pivots and a
 * parent-to-surface matrix. Each projection rebuilds the shared transform: the group step starts
 * from parentToSurface, and the foreground step pre-concatenates onto the result. Because
 * transform, mappedBounds and matrixValues are scratch state rewritten on every call, concurrent
 * calls on one instance would overwrite each other; copyForWorker gives another thread its own.
 */
package net.renvezo.oneuihometweaks

import android.graphics.Matrix
import android.graphics.RectF
import android.view.View
import android.view.ViewGroup

/**
 * Projects a launcher icon group and its foreground view into surface
 * coordinates, so a separate surface can be placed in the same plane.
 *
 * The group's relative affine transform is copied around its own pivot, and the
 * foreground is then transformed around its pivot inside the group.
 */
internal class LauncherIconPlaneProjection private constructor(
    private val windowToHome: Matrix,
    private val parentToSurface: Matrix,
    private val groupLayout: Layout,
    private val frontLayout: Layout,
    private val bufferScaleX: Float,
    private val bufferScaleY: Float,
    private val screenWidth: Int,
    private val screenHeight: Int,
    private val useCurrentDrawable: Boolean,
    private val fixedOrientation: Boolean,
    private val rtl: Boolean,
) {
    /**
     * Scratch rect that receives frame.bounds mapped through windowToHome; only its left and top
     * are read.
     */
    private val mappedBounds = RectF()
    private val transform = Matrix()
    private val matrixValues = FloatArray(9)

    /**
     * Copies both matrices, and the constructor allocates fresh scratch fields; the Layout values
     * are immutable data classes, so sharing them is harmless.
     */
    fun copyForWorker(): LauncherIconPlaneProjection =
        LauncherIconPlaneProjection(
            Matrix(windowToHome),
            Matrix(parentToSurface),
            groupLayout,
            frontLayout,
            bufferScaleX,
            bufferScaleY,
            screenWidth,
            screenHeight,
            useCurrentDrawable,
            fixedOrientation,
            rtl,
        )

    /**
     * A NaN fails isFinite, so NaN scales or alpha return null as well; zero or negative scales
     * are rejected before any matrix work.
     */
    fun project(frame: Frame): Position? {
        if (!frame.groupScale.isFinite() ||
            frame.groupScale <= 0f ||
            !frame.alpha.isFinite() ||
            frame.alpha !in 0f..1f ||
            !frame.foregroundScale.isFinite() ||
            frame.foregroundScale <= 0f
        ) {
            return null
        }

        setGroupTransform(frame)
        setForegroundTransform(frame)
        return readPosition(frame.alpha, bufferScaleX, bufferScaleY)
    }

    /** Projects the launcher group alone, with the given alpha. */
    fun projectGroup(frame: Frame, alpha: Float): Position? {
        if (!frame.groupScale.isFinite() ||
            frame.groupScale <= 0f ||
            !alpha.isFinite() ||
            alpha !in 0f..1f
        ) {
            return null
        }

        setGroupTransform(frame)
        // The buffer scales are left at 1 here because the buffer is sized to the foreground view,
        // not to the group.
        return readPosition(alpha, bufferScaleX = 1f, bufferScaleY = 1f)
    }

    /** Projects the foreground relative to its group, without the group transform. */
    fun projectForegroundWithinGroup(frame: Frame): Position? {
        if (!frame.alpha.isFinite() ||
            frame.alpha !in 0f..1f ||
            !frame.foregroundScale.isFinite() ||
            frame.foregroundScale <= 0f
        ) {
            return null
        }

        // Resets to identity so the foreground is expressed relative to the group's own origin
        // instead of whatever the previous call left behind.
        transform.reset()
        setForegroundTransform(frame)
        return readPosition(frame.alpha, bufferScaleX, bufferScaleY)
    }

    /**
     * Builds parentToSurface × T(group layout) × T(mapped bounds origin) × S(groupScale about the
     * pivot); with pre-operations, the last one added acts first on a point.
     */
    private fun setGroupTransform(frame: Frame) {
        mappedBounds.set(frame.bounds)
        windowToHome.mapRect(mappedBounds)

        transform.set(parentToSurface)
        transform.preTranslate(groupLayout.left, groupLayout.top)
        transform.applyTransform(
            groupLayout,
            mappedBounds.left,
            mappedBounds.top,
            frame.groupScale,
        )
    }

    /**
     * Pre-concatenates onto the current transform, so it needs setGroupTransform or a reset to run
     * first.
     */
    private fun setForegroundTransform(frame: Frame) {
        val foreground = calculateForeground(frame)
        transform.preTranslate(frontLayout.left, frontLayout.top)
        transform.applyTransform(
            frontLayout,
            foreground.x,
            foreground.y,
            foreground.scale,
        )
    }

    private fun readPosition(
        alpha: Float,
        bufferScaleX: Float,
        bufferScaleY: Float,
    ): Position? {
        // Only translation and scale entries are read; capture rejects skewed parent matrices and
        // rotated views, so no other terms are expected. x and y are where the front view's local
        // origin lands on the surface.
        transform.getValues(matrixValues)
        val x = matrixValues[Matrix.MTRANS_X]
        val y = matrixValues[Matrix.MTRANS_Y]
        val scaleX = matrixValues[Matrix.MSCALE_X] * bufferScaleX
        val scaleY = matrixValues[Matrix.MSCALE_Y] * bufferScaleY
        if (!x.isFinite() ||
            !y.isFinite() ||
            !scaleX.isFinite() ||
            !scaleY.isFinite() ||
            scaleX <= 0f ||
            scaleY <= 0f
        ) {
            return null
        }
        return Position(x, y, scaleX, scaleY, alpha)
    }

    private fun Matrix.applyTransform(
        layout: Layout,
        translationX: Float,
        translationY: Float,
        scale: Float,
    ) {
        preTranslate(translationX, translationY)
        // Scaling about the layout pivot after the translation matches how a View applies
        // translation and scale.
        preScale(scale, scale, layout.pivotX, layout.pivotY)
    }

    /**
     * Example in portrait with screen 1080×2400, foregroundScale 1.5 and backgroundHeight 1440:
     * the candidate 1440/1080×1.5 = 2.0 beats 1.5, scaledTravel = 1080, sharedOffsetX = 540 and
     * foregroundMargin = 270. Without fixedOrientation this gives x = −540 and y = −270.
     */
    private fun calculateForeground(frame: Frame): Foreground {
        if (useCurrentDrawable) {
            // With useCurrentDrawable set, the foreground gets no offset and unit scale, so it
            // follows the group exactly.
            return Foreground(0f, 0f, 1f)
        }
        val foregroundScale = frame.foregroundScale
        // Offsets are measured along the screen's shorter side.
        val isPortrait = screenWidth < screenHeight
        val foregroundTravelWidth = if (isPortrait) {
            frame.backgroundHeight
        } else {
            frame.backgroundWidth
        }
        val shortSide = if (isPortrait) screenWidth else screenHeight
        // The foreground scale is never below foregroundScale, and it grows when the background's
        // travel exceeds the short side.
        val monochromeScale = maxOf(
            foregroundScale,
            foregroundTravelWidth / shortSide.toFloat() * foregroundScale,
        )
        val scaledTravel = (monochromeScale - 1f) * shortSide
        val sharedOffsetX = scaledTravel / 2f
        val foregroundMargin = (foregroundScale - 1f) * shortSide / 2f
        if (isPortrait) {
            return Foreground(
                x = if (fixedOrientation) -foregroundMargin else -sharedOffsetX,
                y = if (fixedOrientation) -sharedOffsetX else -foregroundMargin,
                scale = monochromeScale,
            )
        }

        // With the same numbers in landscape, this yields −540 for RTL with fixedOrientation, 270
        // − 1080 = −810 for RTL only, −540 for fixedOrientation only and −270 otherwise.
        val foregroundOffsetX = when {
            rtl && fixedOrientation -> sharedOffsetX - scaledTravel
            rtl -> foregroundMargin - scaledTravel
            fixedOrientation -> -sharedOffsetX
            else -> -foregroundMargin
        }
        return Foreground(
            x = foregroundOffsetX,
            y = if (fixedOrientation) -foregroundMargin else -sharedOffsetX,
            scale = monochromeScale,
        )
    }

    /**
     * bounds are in window coordinates and are mapped through windowToHome; only their left and
     * top affect the result.
     */
    data class Frame(
        val bounds: RectF,
        val groupScale: Float,
        val foregroundScale: Float,
        val backgroundWidth: Int,
        val backgroundHeight: Int,
        val alpha: Float,
    )

    /**
     * Surface coordinates of the transformed front origin; the scales already include the
     * buffer-to-view factor.
     */
    data class Position(
        val x: Float,
        val y: Float,
        val scaleX: Float,
        val scaleY: Float,
        val alpha: Float,
    )

    /**
     * left and top are relative to the parent's scrolled content, while the pivot is in the view's
     * own coordinates.
     */
    private data class Layout(
        val left: Float,
        val top: Float,
        val pivotX: Float,
        val pivotY: Float,
    )

    private data class Foreground(
        val x: Float,
        val y: Float,
        val scale: Float,
    )

    companion object {
        /**
         * Returns null whenever a precondition fails, so callers must handle a missing projection.
         */
        fun capture(
            group: ViewGroup,
            front: View,
            bufferWidth: Int,
            bufferHeight: Int,
            windowToHome: Matrix,
            screenWidth: Int,
            screenHeight: Int,
            useCurrentDrawable: Boolean,
            fixedOrientation: Boolean,
        ): LauncherIconPlaneProjection? {
            val launcherEnvironment = group.parent as? View ?: return null
            if (front.parent !== group || !front.isAttachedToWindow) return null
            if (screenWidth <= 0 || screenHeight <= 0) return null
            if (bufferWidth <= 0 || bufferHeight <= 0) return null
            if (front.width <= 0 || front.height <= 0) return null
            // Rotation is refused because the projection models only translation and scale.
            if (front.rotation != 0f || front.rotationX != 0f || front.rotationY != 0f) return null
            if (group.rotation != 0f || group.rotationX != 0f || group.rotationY != 0f) return null

            val rendererRoot = front.rootView
            val rendererRootOrigin = IntArray(2)
            rendererRoot.getLocationInSurface(rendererRootOrigin)

            // Parent to global, back into the root view, then offset by the
            // root's location in its surface.
            val parentToRendererRoot = Matrix()
            // Maps the parent's coordinates to global space and back into the root view; adding
            // the root's surface location then gives surface coordinates.
            launcherEnvironment.transformMatrixToGlobal(parentToRendererRoot)
            rendererRoot.transformMatrixToLocal(parentToRendererRoot)
            parentToRendererRoot.postTranslate(
                rendererRootOrigin[0].toFloat(),
                rendererRootOrigin[1].toFloat(),
            )

            val values = FloatArray(9)
            parentToRendererRoot.getValues(values)
            // Rejects perspective, skew, non-positive scale or any non-finite entry, which keeps
            // the matrix to scale plus translation.
            if (!parentToRendererRoot.isAffine ||
                values[Matrix.MSKEW_X] != 0f ||
                values[Matrix.MSKEW_Y] != 0f ||
                values[Matrix.MSCALE_X] <= 0f ||
                values[Matrix.MSCALE_Y] <= 0f ||
                values.any { it.isFinite().not() }
            ) {
                return null
            }

            return LauncherIconPlaneProjection(
                windowToHome = Matrix(windowToHome),
                parentToSurface = parentToRendererRoot,
                groupLayout = Layout(
                    left = (group.left - launcherEnvironment.scrollX).toFloat(),
                    top = (group.top - launcherEnvironment.scrollY).toFloat(),
                    pivotX = group.pivotX,
                    pivotY = group.pivotY,
                ),
                frontLayout = Layout(
                    left = (front.left - group.scrollX).toFloat(),
                    top = (front.top - group.scrollY).toFloat(),
                    pivotX = front.pivotX,
                    pivotY = front.pivotY,
                ),
                bufferScaleX = front.width.toFloat() / bufferWidth,
                bufferScaleY = front.height.toFloat() / bufferHeight,
                screenWidth = screenWidth,
                screenHeight = screenHeight,
                useCurrentDrawable = useCurrentDrawable,
                fixedOrientation = fixedOrientation,
                rtl = front.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL,
            )
        }
    }
}
