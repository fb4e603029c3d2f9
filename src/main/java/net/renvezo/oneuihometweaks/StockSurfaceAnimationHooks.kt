/*
 * Installs method hooks that replace several stock window animation listeners with direct
 * SurfaceControl transaction code. install checks the platform and the host package's version
 * code. In the system UI process it wires split-screen dimming, keyguard scaling, several
 * StockWindowDrawingHooks installers and navigation tint to one shared StockFrameTransactions; in
 * the launcher process it hooks the picture-in-picture-to-home update. Each hook reads the stock
 * listener's private fields through animationField, computes the frame itself, applies it on a
 * transaction taken from the spare slot and then puts that transaction back. Every installer runs
 * inside installSafely, so a lookup or check failure is logged and skips only that one hook.
 */
package net.renvezo.oneuihometweaks

import android.animation.ValueAnimator
import android.app.Application
import android.content.pm.PackageManager
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.os.Build
import android.view.Choreographer
import android.view.SurfaceControl
import android.view.animation.PathInterpolator
import java.lang.reflect.Field
import java.lang.reflect.Modifier

import net.renvezo.oneuihometweaks.compat.compatibleDeclaredMethod

/**
 * Looks up a declared field and makes it accessible, but only after check confirms its type equals
 * the given class exactly and that it is an instance field; a missing field throws
 * NoSuchFieldException and a mismatch throws IllegalStateException, and installSafely logs both.
 */
fun Class<*>.animationField(name: String, type: Class<*>): Field =
    getDeclaredField(name)
        .also {
            check(it.type == type && !Modifier.isStatic(it.modifiers))
            it.isAccessible = true
        }

@JvmName("animationFieldOf")
fun animationField(owner: Class<*>, name: String, type: Class<*>): Field = owner.animationField(name, type)

object StockSurfaceAnimationHooks {
    // The primitive float class is needed to match float parameters and fields in the reflective
    // lookups.
    private val floatType = Float::class.javaPrimitiveType!!
    private val transactionType = SurfaceControl.Transaction::class.java
    private val surfaceType = SurfaceControl::class.java

    fun install(app: Application, loader: ClassLoader) {
        // Nothing is installed unless this compatibility check passes.
        if (!HookCompatibility.supportsRecentsFocus(37, Build.FINGERPRINT)) return
        val version = try {
            // If the host's own package can't be found, the failure is logged and no hook is
            // installed.
            @Suppress("DEPRECATION") app.packageManager.getPackageInfo(app.packageName, 0).longVersionCode
        } catch (error: PackageManager.NameNotFoundException) {
            HookEntry.log(
                "STOCK_SURFACE_ANIMATION_UNAVAILABLE ${error.javaClass.simpleName}",
            )
            return
        }
        // System UI is hooked only at one exact version code, while the launcher branch leaves its
        // version test to matchesLauncherVersion.
        if (app.packageName == "com.android.systemui" &&
            version == 37L
        ) {
            // One frames holder is shared by every system UI hook below, so they all draw on the
            // same spare transaction; its close is registered with onGenerationRetired.
            val frames = StockFrameTransactions()
            ModernHook.onGenerationRetired(frames::close)
            installSafely("SPLIT_DIM") { installSplitDim(loader, frames) }
            installSafely("KEYGUARD_SCALE") { installKeyguardScale(loader, frames) }
            installSafely("ACTIVITY_EMBEDDING") {
                StockWindowDrawingHooks.installActivityEmbedding(
                    loader,
                    frames,
                )
            }
            installSafely("ONE_HANDED") {
                StockWindowDrawingHooks.installOneHanded(loader, frames)
            }
            // The freeform IME installer runs twice, once per cleanup flag, under separate names
            // so each outcome is logged on its own.
            installSafely("FREEFORM_IME_MOVE") {
                StockWindowDrawingHooks.installFreeformIme(
                    loader,
                    frames,
                    cleanup = false,
                )
            }
            installSafely("FREEFORM_IME_CLEANUP") {
                StockWindowDrawingHooks.installFreeformIme(
                    loader,
                    frames,
                    cleanup = true,
                )
            }
            installSafely("NAV_BUTTON_TINT") { StockNavigationTintHooks.install(loader) }
        } else if (app.packageName == "com.sec.android.app.launcher" &&
            HookCompatibility.matchesLauncherVersion(
                37,
                version,
            )
        ) {
            installSafely("PIP_HOME") { installPipHome(loader) }
        }
    }

    // Logs READY or UNAVAILABLE with the thrown class's simple name; LinkageError is caught as
    // well because a missing class surfaces as an Error, not an Exception, and would otherwise
    // abort the remaining installers.
    private inline fun installSafely(name: String, action: () -> Unit) {
        try {
            action()
            HookEntry.log("STOCK_${name}_REUSE_READY")
        } catch (error: Exception) {
            HookEntry.log("STOCK_${name}_REUSE_UNAVAILABLE ${error.javaClass.simpleName}")
        } catch (error: LinkageError) {
            HookEntry.log("STOCK_${name}_REUSE_UNAVAILABLE ${error.javaClass.simpleName}")
        }
    }

    private fun installSplitDim(loader: ClassLoader, frames: StockFrameTransactions) {
        // The synthetic lambda holds the leash in its f$0 capture field.
        val listener = ModernHook.findClass("com.android.wm.shell.common.split.ResizingEffectPolicy\$\$ExternalSyntheticLambda0", loader)
        val leashField = listener.animationField("f\$0", surfaceType)
        val update = listener.compatibleDeclaredMethod(
            "onAnimationUpdate",
            ValueAnimator::class.java,
        )
        // Confirms the hooked method is a void update callback on an AnimatorUpdateListener before
        // replacing it.
        check(update.returnType == Void.TYPE && ValueAnimator.AnimatorUpdateListener::class.java.isAssignableFrom(listener))

        ModernHook.aroundMethod(update) { chain ->
            val leash = leashField.get(chain.thisObject) as? SurfaceControl
            // A null leash or an animated value that is not a Float falls back to the stock
            // listener.
            val alpha = (chain.args[0] as ValueAnimator).animatedValue as? Float
            if (leash == null || alpha == null) {
                chain.proceed()
            } else {
                // Reuse the spare transaction; a failed frame discards it instead of returning it.
                val transaction = frames.spare.getAndSet(null) ?: SurfaceControl.Transaction()
                try {
                    transaction.setAlpha(leash, alpha).apply()
                } catch (error: Throwable) {
                    transaction.close()
                    throw error
                }
                // getAndSet(null) leaves the slot empty, so a frame running at the same time
                // builds its own transaction; compareAndSet keeps at most one spare, and a
                // transaction that finds the slot already taken is closed.
                if (!frames.spare.compareAndSet(null, transaction)) {
                    transaction.close()
                }
                // No proceed call here, so the alpha write above takes the place of the stock
                // update.
                null
            }
        }
    }

    private fun installPipHome(loader: ClassLoader) {
        val animator =
            ModernHook.findClass("com.honeyspace.transition.anim.SwipePipToHomeAnimator", loader)
        val animationEndedField =
            animator.animationField("mHasAnimationEnded", Boolean::class.javaPrimitiveType!!)
        val homeToWindowField =
            animator.animationField("mHomeToWindowPositionMap", Matrix::class.java)
        val currentBoundsField =
            animator.animationField("mCurrentBoundsF", RectF::class.java)
        val wallpaperField = animator.animationField("mWallpaper", surfaceType)
        val updateListener =
            ModernHook.findClass("com.honeyspace.transition.anim.SwipePipToHomeAnimator\$2", loader)
        // this$0 ties the anonymous listener to its enclosing animator; because animationField
        // checks for an exact type, the lookup fails if the field is declared as a supertype.
        val outerField =
            updateListener.animationField("this\$0", animator)

        val updateWindow = updateListener.compatibleDeclaredMethod(
            "onUpdate",
            RectF::class.java,
            floatType,
        )
        val applySurface = animator.compatibleDeclaredMethod(
            "onAnimationUpdate",
            transactionType,
            RectF::class.java,
            floatType,
        ).apply { isAccessible = true }
        val applyWallpaper = animator.compatibleDeclaredMethod(
            "onWallpaperScaleUpdate",
            transactionType,
            floatType,
        ).apply { isAccessible = true }
        val pictureInPictureTransactionType =
            ModernHook.findClass("android.window.PictureInPictureSurfaceTransaction", loader)
        // Both apply methods must return PictureInPictureSurfaceTransaction; their results are
        // discarded below.
        check(
            updateWindow.returnType == Void.TYPE &&
                applySurface.returnType == pictureInPictureTransactionType,
        )
        check(applyWallpaper.returnType == pictureInPictureTransactionType)

        // getVsyncId and setFrameTimelineVsync are reached by reflection and checked for long and
        // Transaction return types.
        val vsync =
            Choreographer::class.java.compatibleDeclaredMethod("getVsyncId").apply {
                isAccessible = true
            }
        val timelineVsync =
            transactionType.compatibleDeclaredMethod(
                "setFrameTimelineVsync",
                Long::class.javaPrimitiveType!!,
            ).apply { isAccessible = true }
        check(
            vsync.returnType == Long::class.javaPrimitiveType &&
                timelineVsync.returnType == transactionType,
        )
        // The launcher process gets its own frames holder, also closed on generation retirement.
        val frames = StockFrameTransactions()
        ModernHook.onGenerationRetired(frames::close)
        ModernHook.aroundMethod(updateWindow) { chain ->
            val animationCompleted = outerField.get(chain.thisObject)
            val rawBounds = chain.args[0] as? RectF
            // If this$0 holds anything other than an instance of exactly the animator class, or
            // the bounds are missing, the stock onUpdate runs.
            if (animationCompleted?.javaClass != animator || rawBounds == null) {
                chain.proceed()
            } else if (animationEndedField.getBoolean(animationCompleted)) {
                // The animation has ended: swallow the update without touching the surfaces.
                null
            } else {
                val matrix = homeToWindowField.get(animationCompleted) as Matrix
                val bounds = currentBoundsField.get(animationCompleted) as RectF
                val fraction = chain.args[1] as Float
                // Choreographer.getInstance() is per thread, so the vsync id comes from the thread
                // running the update.
                val frameVsync = vsync.invoke(Choreographer.getInstance()) as Long
                val transaction = frames.spare.getAndSet(null) ?: SurfaceControl.Transaction()
                try {
                    // Tags the transaction with the current frame timeline before the surface
                    // changes are added.
                    timelineVsync.invoke(transaction, frameVsync)
                    // mapRect(dst, src) writes the mapped rawBounds into the animator's own
                    // mCurrentBoundsF object, which is then passed to onAnimationUpdate; for
                    // example, a matrix that scales by 2 turns (0,0,10,10) into (0,0,20,20).
                    matrix.mapRect(bounds, rawBounds)
                    applySurface.invoke(animationCompleted, transaction, bounds, fraction)
                    // The wallpaper scale goes into the same transaction as the window, and only
                    // when mWallpaper is set.
                    if (wallpaperField.get(animationCompleted) != null) {
                        applyWallpaper.invoke(animationCompleted, transaction, fraction)
                    }
                    transaction.apply()
                } catch (error: Throwable) {
                    transaction.close()
                    throw error
                }
                if (!frames.spare.compareAndSet(null, transaction)) {
                    transaction.close()
                }
                null
            }
        }
    }

    private fun installKeyguardScale(loader: ClassLoader, frames: StockFrameTransactions) {
        val listener =
            ModernHook.findClass(
                "com.android.systemui.keyguard.KeyguardCustomAnimation\$startScaleAnimation\$1",
                loader,
            )
        // The $-prefixed names are variables captured by the startScaleAnimation listener and feed
        // the per-frame computation below.
        val leashField = listener.animationField("\$leash", surfaceType)
        val boundsField = listener.animationField("\$windowBounds", Rect::class.java)
        val scaleInterpolatorField =
            listener.animationField("\$scaleInterpolator", PathInterpolator::class.java)
        val radiusInterpolatorField =
            listener.animationField("\$radiusInterpolator", PathInterpolator::class.java)
        val startScaleField = listener.animationField("\$startScale", floatType)
        val endScaleField = listener.animationField("\$endScale", floatType)
        val startRadiusField = listener.animationField("\$windowCornerRadius", floatType)
        val pivotXField = listener.animationField("\$pivotX", floatType)
        val pivotYField = listener.animationField("\$pivotY", floatType)
        val method = listener.compatibleDeclaredMethod(
            "onAnimationUpdate",
            ValueAnimator::class.java,
        )
        check(method.returnType == Void.TYPE && ValueAnimator.AnimatorUpdateListener::class.java.isAssignableFrom(listener))
        // setCornerRadius and the setMatrix overload that takes a float array are reached by
        // reflection and must return the transaction.
        val setRadius = transactionType.compatibleDeclaredMethod(
            "setCornerRadius",
            surfaceType,
            floatType,
        ).apply { isAccessible = true }
        val setMatrix = transactionType.compatibleDeclaredMethod(
            "setMatrix",
            surfaceType,
            Matrix::class.java,
            FloatArray::class.java,
        ).apply { isAccessible = true }
        check(setRadius.returnType == transactionType && setMatrix.returnType == transactionType)
        // Each thread keeps its own KeyguardScaleFrame, so its matrix and value array are reused
        // across frames instead of being allocated each time.
        val matrices = ThreadLocal.withInitial {
            KeyguardScaleFrame()
        }

        ModernHook.aroundMethod(method) { chain ->
            val receiver = chain.thisObject
            val leash = leashField.get(receiver) as? SurfaceControl
            val progress = (chain.args[0] as ValueAnimator).animatedValue as? Float
            if (leash == null || progress == null) {
                chain.proceed()
            } else {
                val scaleProgress =
                    (scaleInterpolatorField.get(receiver) as PathInterpolator).getInterpolation(progress)
                val radiusProgress =
                    (radiusInterpolatorField.get(receiver) as PathInterpolator).getInterpolation(progress)
                // Linear blend between the start and end scale: a start of 0.9, an end of 1.0 and
                // a scaleProgress of 0.5 give 0.95.
                val scale = startScaleField.getFloat(receiver) +
                    (endScaleField.getFloat(receiver) - startScaleField.getFloat(receiver)) * scaleProgress
                // The corner radius shrinks to zero as radiusProgress reaches 1; a radius of 40 at
                // radiusProgress 0.25 gives 30.
                val radius = startRadiusField.getFloat(receiver) * (1f - radiusProgress)
                val bounds = boundsField.get(receiver) as Rect
                val state = matrices.get() ?: error("Required value was null.")
                // The per-thread state is transformed first, then its matrix and values are handed
                // to setMatrix.
                state.transform(
                    bounds = bounds,
                    scale = scale,
                    pivotX = pivotXField.getFloat(receiver),
                    pivotY = pivotYField.getFloat(receiver),
                )
                val transaction = frames.spare.getAndSet(null) ?: SurfaceControl.Transaction()
                try {
                    // The reflective radius and matrix calls sit inside also so the public setters
                    // can keep chaining on the same transaction, which also sets alpha 1,
                    // non-opaque, visible and a layer of Int.MAX_VALUE - 10 on every frame.
                    transaction.also {
                        setRadius.invoke(it, leash, radius)
                        setMatrix.invoke(it, leash, state.matrix, state.values)
                    }
                        .setAlpha(leash, 1f)
                        .setOpaque(leash, false)
                        .setLayer(leash, Int.MAX_VALUE - 10)
                        .setVisibility(leash, true)
                        .apply()
                } catch (error: Throwable) {
                    transaction.close()
                    throw error
                }
                if (!frames.spare.compareAndSet(null, transaction)) {
                    transaction.close()
                }
                // Returning null without proceed makes this frame stand in for the stock update.
                null
            }
        }
    }
}
