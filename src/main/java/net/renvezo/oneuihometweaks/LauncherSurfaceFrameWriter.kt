/*
 * Writes validated geometry into a SurfaceControl.Transaction for an app window leash and an icon
 * leash. setWindowCrop and setCornerRadius are resolved reflectively once per instance. writePair
 * and writeWindow check every value before writing anything, so a false result means that call
 * left the transaction untouched.
 */
package net.renvezo.oneuihometweaks

import android.graphics.Rect
import android.view.SurfaceControl
import kotlin.math.abs
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredMethod

internal class LauncherSurfaceFrameWriter {
    private val transactionType = SurfaceControl.Transaction::class.java
    private val crop =
        SurfaceControl.Transaction::class.java
            .compatibleDeclaredMethod(
                "setWindowCrop",
                SurfaceControl::class.java,
                Rect::class.java,
            ).apply { isAccessible = true }
    private val corner =
        SurfaceControl.Transaction::class.java
            .compatibleDeclaredMethod(
                "setCornerRadius",
                SurfaceControl::class.java,
                Float::class.javaPrimitiveType,
            ).apply { isAccessible = true }

    fun writePair(
        transaction: SurfaceControl.Transaction,
        app: SurfaceControl,
        window: LauncherWindowGeometry.Frame,
        icon: SurfaceControl,
        position: LauncherIconPlaneProjection.Position,
    ): Boolean {
        // Rejects NaN or infinite components, non-positive scales, alpha outside 0..1, an invalid
        // icon leash, and an icon that is the same leash as the app. For example, x = -3 passes
        // while scaleX = 0 fails. These icon checks run before the window write so a rejection
        // leaves nothing half written.
        if (
            !icon.isValid ||
            app === icon ||
            abs(position.x).let { !it.isFinite() || it > Float.MAX_VALUE } ||
            abs(position.y).let { !it.isFinite() || it > Float.MAX_VALUE } ||
            abs(position.scaleX).let { !it.isFinite() || it > Float.MAX_VALUE } ||
            abs(position.scaleY).let { !it.isFinite() || it > Float.MAX_VALUE } ||
            position.scaleX <= 0f ||
            position.scaleY <= 0f ||
            position.alpha !in 0f..1f
        ) return false
        // Window validation also comes before the icon write, so a false return means neither
        // surface was touched.
        if (!writeWindow(transaction, app, window)) return false
        writeIcon(transaction, icon, position)
        return true
    }

    fun writeWindow(
        transaction: SurfaceControl.Transaction,
        app: SurfaceControl,
        window: LauncherWindowGeometry.Frame,
    ): Boolean {
        // Requires a valid leash, a non-empty crop, finite values, a positive scale, alpha in 0..1
        // and a non-negative radius.
        if (
            !app.isValid ||
            window.crop.isEmpty ||
            abs(window.x).let { !it.isFinite() || it > Float.MAX_VALUE } ||
            abs(window.y).let { !it.isFinite() || it > Float.MAX_VALUE } ||
            abs(window.scale).let { !it.isFinite() || it > Float.MAX_VALUE } ||
            window.scale <= 0f ||
            window.alpha !in 0f..1f ||
            abs(window.radius).let { !it.isFinite() || it > Float.MAX_VALUE } ||
            window.radius < 0f
        ) return false
        transaction
            .setPosition(app, window.x, window.y)
            .setScale(app, window.scale, window.scale)
            .setAlpha(app, window.alpha)
            .setVisibility(app, true)
        crop.invoke(transaction, app, window.crop)
        corner.invoke(transaction, app, window.radius)
        return true
    }

    /**
     * Applies no validation; bounds are passed straight to setCrop, null included.
     */
    fun writeClip(
        transaction: SurfaceControl.Transaction,
        surface: SurfaceControl,
        bounds: Rect?,
        radius: Float,
    ) {
        transaction.setCrop(surface, bounds)
        corner.invoke(transaction, surface, radius)
    }

    companion object {
        /**
         * Writes the icon without checks; writePair is the validating path.
         */
        fun writeIcon(
            transaction: SurfaceControl.Transaction,
            icon: SurfaceControl,
            position: LauncherIconPlaneProjection.Position,
        ) {
            transaction.setPosition(icon, position.x, position.y).setScale(icon, position.scaleX, position.scaleY).setAlpha(icon, position.alpha)
        }
    }
}
