package net.renvezo.oneuihometweaks

import android.view.SurfaceControl

/**
 * Writes one opening frame: the app window as LauncherSurfaceFrameWriter does, and the icon as a
 * five-layer tree. The group carries the icon's place, scale and alpha; each mask clips its
 * buffer layer in group coordinates, so masks keep an identity transform. Holds no frame state,
 * so the main thread and the replay worker share one instance.
 */
internal class LauncherOpeningSurfaceWriter {
    data class Layers(
        val group: SurfaceControl,
        val foregroundMask: SurfaceControl,
        val foreground: SurfaceControl,
        val backgroundMask: SurfaceControl,
        val background: SurfaceControl,
    )

    private val frames = LauncherSurfaceFrameWriter()

    fun writeWindow(
        transaction: SurfaceControl.Transaction,
        app: SurfaceControl,
        frame: LauncherWindowGeometry.Frame,
    ): Boolean = frames.writeWindow(transaction, app, frame)

    /** Poses come validated from LauncherOpeningIconProjection.project, so nothing is checked. */
    fun writeIcon(
        transaction: SurfaceControl.Transaction,
        layers: Layers,
        pose: LauncherOpeningIconProjection.Pose,
    ) {
        LauncherSurfaceFrameWriter.writeIcon(transaction, layers.group, pose.group)
        transaction.setVisibility(layers.group, true)
        writeImage(transaction, layers.foregroundMask, layers.foreground, pose.foreground)
        // Without a background image the mask hides the background buffer with it.
        val background = pose.background
        if (background == null) {
            transaction.setVisibility(layers.backgroundMask, false)
        } else {
            writeImage(transaction, layers.backgroundMask, layers.background, background)
        }
    }

    /**
     * Checks every value before writing, so a false return leaves the transaction untouched; the
     * icon is written only after the window write succeeds.
     */
    fun write(
        transaction: SurfaceControl.Transaction,
        app: SurfaceControl,
        window: LauncherWindowGeometry.Frame,
        layers: Layers,
        pose: LauncherOpeningIconProjection.Pose,
    ): Boolean {
        val surfaces = listOf(layers.group, layers.foregroundMask, layers.foreground, layers.backgroundMask, layers.background)
        if (
            surfaces.any { !it.isValid || it === app } ||
            !valid(pose.group) ||
            !valid(pose.foreground) ||
            pose.background?.let { valid(it) } == false
        ) return false
        if (!writeWindow(transaction, app, window)) return false
        writeIcon(transaction, layers, pose)
        return true
    }

    private fun writeImage(
        transaction: SurfaceControl.Transaction,
        mask: SurfaceControl,
        layer: SurfaceControl,
        image: LauncherOpeningIconProjection.Image,
    ) {
        frames.writeClip(transaction, mask, image.clip?.bounds, image.clip?.radius ?: 0f)
        transaction.setVisibility(mask, true)
        LauncherSurfaceFrameWriter.writeIcon(transaction, layer, image.position)
    }

    private fun valid(image: LauncherOpeningIconProjection.Image): Boolean =
        valid(image.position) && image.clip.let {
            it == null || (!it.bounds.isEmpty && it.radius.isFinite() && it.radius >= 0f)
        }

    // NaN and infinities are rejected, as are non-positive scales and alpha outside 0..1.
    private fun valid(position: LauncherIconPlaneProjection.Position): Boolean =
        position.x.isFinite() && position.y.isFinite() &&
            position.scaleX.isFinite() && position.scaleY.isFinite() &&
            position.scaleX > 0f && position.scaleY > 0f &&
            position.alpha in 0f..1f
}
