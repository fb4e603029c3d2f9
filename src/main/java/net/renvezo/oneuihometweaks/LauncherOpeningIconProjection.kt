/*
 * Checks whether a launcher icon view group can be redrawn as flat positioned images, and computes
 * that pose for each animation frame. capture inspects the group, its background child and its
 * foreground child once. It rejects layouts it cannot reproduce and snapshots the background size
 * and clip flags. project then combines those snapshots with a per-frame State and
 * LauncherIconPlaneProjection results. It builds a group position, a foreground image with the
 * group clip, and an optional background image. It returns null whenever a frame cannot be
 * reproduced exactly.
 */
package net.renvezo.oneuihometweaks

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import kotlin.math.min

/**
 * Validates and reproduces Launcher's opening icon transform.
 */
internal class LauncherOpeningIconProjection private constructor(
    private val projection: LauncherIconPlaneProjection,
    private val fixedOrientation: Boolean,
    private val portrait: Boolean,
    private val staticBackgroundWidth: Int,
    private val staticBackgroundHeight: Int,
    private val groupOutline: Boolean,
    private val clipChildren: Boolean,
    private val backgroundOutline: Boolean
) {
    data class BitmapSize(val width: Int, val height: Int)
    data class Clip(val bounds: Rect, val radius: Float)
    data class State(
        val icon: LauncherIconPlaneProjection.Frame,
        val groupAlpha: Float,
        val backgroundAlpha: Float,
        val backgroundOutlineOffset: Int,
        val windowScale: Float,
        val windowRadius: Float,
        val rotation: Float
    )
    data class Pose(
        val group: LauncherIconPlaneProjection.Position,
        val foreground: Image,
        val background: Image?
    )
    data class Image(
        val position: LauncherIconPlaneProjection.Position,
        val clip: Clip?
    )

    fun project(state: State, background: BitmapSize?): Pose? {
        val icon = state.icon
        /**
         * Any non-zero rotation is unsupported, so the frame is rejected rather than approximated.
         */
        if (state.rotation != 0f) return null
        if (state.backgroundAlpha !in 0f..1f ||
            !state.windowScale.isFinite() || state.windowScale <= 0f ||
            !state.windowRadius.isFinite() || state.windowRadius < 0f
        ) return null
        val group = projection.projectGroup(icon, state.groupAlpha) ?: return null
        val foreground = projection.projectForegroundWithinGroup(icon) ?: return null
        /**
         * One axis comes from the snapshotted view and the other from the animated frame, selected
         * by the two flags: with portrait true and fixedOrientation false, width is the static
         * width and height is icon.backgroundHeight.
         */
        val backgroundWidth = if (portrait != fixedOrientation) {
            staticBackgroundWidth
        } else {
            if (portrait) icon.backgroundHeight else icon.backgroundWidth
        }
        val backgroundHeight = if (portrait != fixedOrientation) {
            if (portrait) icon.backgroundHeight else icon.backgroundWidth
        } else {
            staticBackgroundHeight
        }
        if (backgroundWidth <= 0 || backgroundHeight <= 0) return null

        val backgroundBounds = Rect(0, 0, backgroundWidth, backgroundHeight)
        /**
         * With fixedOrientation the icon's width and height are read swapped.
         */
        val iconWidth = if (fixedOrientation) icon.backgroundHeight else icon.backgroundWidth
        val iconHeight = if (fixedOrientation) icon.backgroundWidth else icon.backgroundHeight
        /**
         * Converts the window corner radius into group space: windowScale 0.5, groupScale 0.25 and
         * windowRadius 20 give 40; a zero groupScale yields a non-finite value that the next check
         * rejects.
         */
        val clipRadius = state.windowScale / icon.groupScale * state.windowRadius
        if (!clipRadius.isFinite()) return null
        /**
         * A non-positive icon dimension falls back to the matching background dimension.
         */
        val decodedBounds = Rect(
            0,
            0,
            iconWidth.takeIf { it > 0 } ?: backgroundWidth,
            iconHeight.takeIf { it > 0 } ?: backgroundHeight
        )
        val iconClip = Clip(decodedBounds, clipRadius)
        // An outlined group that also clips its children must outline exactly the background bounds.
        if (groupOutline && clipChildren && iconClip.bounds != backgroundBounds) return null
        val groupClip = when {
            groupOutline -> iconClip
            clipChildren -> Clip(backgroundBounds, 0f)
            else -> null
        }
        /**
         * The background bitmap is dropped when the background or group is fully transparent, so
         * no background image is produced.
         */
        val backgroundBitmapSize = background
            ?.takeIf { state.backgroundAlpha > 0f && state.groupAlpha > 0f }
        /**
         * A visible foreground over a present background is only accepted when the group is fully
         * opaque.
         */
        if (foreground.alpha > 0f && backgroundBitmapSize != null && state.groupAlpha < 1f) {
            return null
        }
        val backgroundImage = backgroundBitmapSize?.let { bitmap ->
            if (bitmap.width <= 0 || bitmap.height <= 0) return null
            // Scales stretch the bitmap onto the background bounds, e.g. a width of 200 over a
            // 100-pixel bitmap gives 2.
            val bitmapScaleX = backgroundWidth.toFloat() / bitmap.width
            val bitmapScaleY = backgroundHeight.toFloat() / bitmap.height
            // A positive outline offset shrinks the background clip inside the icon clip.
            val insetClip = if (backgroundOutline) {
                val insetPx = state.backgroundOutlineOffset
                // The inset must lie in 0 to half the shorter clip side: for 100 by 80 bounds,
                // 0..40 is accepted and 41 rejects the frame.
                if (insetPx !in 0..min(iconClip.bounds.width(), iconClip.bounds.height()) / 2) {
                    return null
                }
                val insetBounds = Rect(iconClip.bounds).apply { inset(insetPx, insetPx) }
                Clip(insetBounds, clipRadius)
            } else {
                Clip(backgroundBounds, 0f)
            }
            if (insetClip.bounds.isEmpty) return null
            // The background clip must match, fit inside, or fully contain the group clip.
            val backgroundClip = groupClip?.let { foregroundClip ->
                when {
                    foregroundClip == insetClip -> insetClip
                    foregroundClip.radius == insetClip.radius &&
                        foregroundClip.bounds.contains(insetClip.bounds) &&
                        insetClip.radius * 2f <= min(insetClip.bounds.width(), insetClip.bounds.height()) ->
                        insetClip
                    // A square-cornered background clip that covers the group clip adds nothing,
                    // so the group clip is used.
                    insetClip.radius == 0f && insetClip.bounds.contains(foregroundClip.bounds) ->
                        foregroundClip
                    foregroundClip.radius == 0f && foregroundClip.bounds.contains(insetClip.bounds) ->
                        insetClip
                    else -> return null
                }
            } ?: insetClip
            // The chosen clip must still lie within the background bounds, whichever branch
            // produced it.
            if (!backgroundBounds.contains(backgroundClip.bounds)) return null
            Image(
                LauncherIconPlaneProjection.Position(
                    x = 0f,
                    y = 0f,
                    scaleX = bitmapScaleX,
                    scaleY = bitmapScaleY,
                    alpha = state.backgroundAlpha
                ),
                backgroundClip
            )
        }
        return Pose(
            group,
            Image(foreground, groupClip),
            backgroundImage
        )
    }

    companion object {
        fun capture(
            projection: LauncherIconPlaneProjection,
            group: ViewGroup,
            background: View,
            foreground: View,
            portrait: Boolean,
            fixedOrientation: Boolean
        ): LauncherOpeningIconProjection? {
            // The group is accepted only when it has exactly the background then the foreground as
            // children. It also needs no padding that would clip, no scroll, and a background at
            // the origin with an identity matrix and a non-empty size. The foreground must not
            // clip to its outline.
            if (group.childCount != 2 ||
                group.getChildAt(0) !== background ||
                group.getChildAt(1) !== foreground ||
                (group.clipToPadding &&
                    (group.paddingLeft != 0 ||
                        group.paddingTop != 0 ||
                        group.paddingRight != 0 ||
                        group.paddingBottom != 0)) ||
                group.scrollX != 0 ||
                group.scrollY != 0 ||
                background.left != 0 ||
                background.top != 0 ||
                !background.matrix.isIdentity ||
                foreground.clipToOutline ||
                background.width <= 0 ||
                background.height <= 0
            ) return null
            // Sizes and clip flags are read now and never refreshed, so later view changes need a
            // new capture.
            return LauncherOpeningIconProjection(
                projection = projection,
                fixedOrientation = fixedOrientation,
                portrait = portrait,
                staticBackgroundWidth = background.width,
                staticBackgroundHeight = background.height,
                groupOutline = group.clipToOutline,
                clipChildren = group.clipChildren,
                backgroundOutline = background.clipToOutline
            )
        }
    }
}
