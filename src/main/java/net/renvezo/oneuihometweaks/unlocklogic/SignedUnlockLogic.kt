/*
 * Computes each frame of a staged unlock animation from a progress value in 0 to 1, shaping time
 * with fixed cubic Bézier PathInterpolator curves. Home items are handled in two steps:
 * planHomeItem turns an item's offset and kind into a plan once, then homeItemFrame reads that
 * plan every frame. Frame methods write into caller-supplied out objects instead of returning new
 * ones.
 */
package net.renvezo.oneuihometweaks.unlocklogic

import android.view.animation.PathInterpolator
import kotlin.math.sqrt
import net.renvezo.oneuihometweaks.UnlockAppFrame
import net.renvezo.oneuihometweaks.UnlockItemFrame
import net.renvezo.oneuihometweaks.UnlockItemPlan
import net.renvezo.oneuihometweaks.UnlockLockscreenFrame
import net.renvezo.oneuihometweaks.UnlockLogicV1

class SignedUnlockLogic : UnlockLogicV1 {
    private val homeFade = PathInterpolator(0.14f, 0.86f, 0.25f, 1f)
    private val settle = PathInterpolator(0.22f, 0.52f, 0.34f, 1f)
    private val opacity = PathInterpolator(0.15f, 0.8f, 0.31f, 1f)
    private val wallpaper = PathInterpolator(0.2f, 0.35f, 0.34f, 1f)
    private val slide = PathInterpolator(0.32f, 0.02f, 0.55f, 1f)
    private val appFade = PathInterpolator(0.25f, 0.38f, 0.38f, 1f)
    private val appSettle = PathInterpolator(0.22f, 0.35f, 0.3f, 1f)
    private val appExit = PathInterpolator(0.35f, 0.15f, 0.5f, 1f)

    /**
     * Stage numbers other than 0 to 3 throw IllegalStateException through error().
     */
    override fun duration(stage: Int): Long = when (stage) {
        0 -> 410L
        1 -> 300L
        2 -> 165L
        3 -> 320L
        else -> error("Unknown unlock stage")
    }

    override fun homeOpacity(progress: Float): Float = homeFade.getInterpolation(progress)

    override fun planHomeItem(kind: Int, dx: Float, dy: Float, radius: Float, density: Float): UnlockItemPlan {
        // Offset is measured in units of radius, and the cube favours far items: dx 30, dy 40,
        // radius 100 gives distance 0.5 and wave 0.125, so a default-kind offset factor of 0.8975.
        val distance = sqrt(dx * dx + dy * dy) / radius
        val clamped = distance.coerceIn(0f, 1f)
        val wave = clamped * clamped * clamped
        return when (kind) {
            1 -> UnlockItemPlan(dx * 0.43f, dy * 0.53f, 0.24f, 0.2f + wave * 0.12f, 0.64f)
            2 -> UnlockItemPlan(0f, density * 62f, 0f, 0.32f, 0.62f)
            else -> UnlockItemPlan(dx * (0.8f + 0.78f * wave), dy * (0.8f + 0.78f * wave), 0.76f + 0.57f * wave, 0.18f * wave, 0.7f + 0.1f * wave)
        }
    }

    override fun homeItemFrame(plan: UnlockItemPlan, progress: Float, out: UnlockItemFrame) {
        // Each item's own clock, held at 0 before delay and at 1 after delay plus travel: delay
        // 0.2, travel 0.64 and progress 0.52 give 0.5.
        val local = ((progress - plan.delay) / plan.travel).coerceIn(0f, 1f)
        val settled = settle.getInterpolation(local)
        val amount = 1f - settled
        // Opacity completes within the first 1/2.6, about 38%, of the item's travel.
        val fade = opacity.getInterpolation((local * 2.6f).coerceAtMost(1f))
        out.x = plan.offsetX * amount
        out.y = plan.offsetY * amount
        out.scale = 1f + plan.extraScale * amount
        out.alpha = fade * fade
    }

    override fun wallpaperProgress(progress: Float): Float = wallpaper.getInterpolation(progress)

    override fun lockscreenFrame(progress: Float, out: UnlockLockscreenFrame) {
        out.slide = slide.getInterpolation(progress) * 0.52f
        // Alpha holds at 1 until progress 0.38, then falls linearly to 0.001 at progress 1.
        out.alpha = 1f - ((progress - 0.38f) / 0.62f).coerceIn(0f, 1f) * 0.999f
    }

    override fun appOpacity(progress: Float): Float = appFade.getInterpolation(progress)

    override fun appFrame(progress: Float, out: UnlockAppFrame) {
        val settled = appSettle.getInterpolation(progress)
        val entry = 1f - settled
        // At exactly progress 1, lift is set to 0 instead of the curve's value.
        out.lift = if (progress == 1f) {
            0f
        } else {
            0.16f * appExit.getInterpolation(progress)
        }
        // These terms start at their full amounts and reach zero as the settle curve reaches 1.
        out.zoom = 0.06f * entry
        out.drop = 0.016f * entry
        out.wallpaperZoom = 0.12f * entry
    }

    override fun wallpaperZoom(): Float = 0.05f
}
