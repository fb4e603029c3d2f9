/*
 * Replaces the per-frame animator update of three window-manager shell animations (activity
 * embedding, one-handed mode and the freeform IME target) with reflective versions that draw into
 * a reused SurfaceControl.Transaction instead of a new one each frame. Each install method
 * resolves shell classes, fields and methods up front and checks their signatures. It then wraps
 * the listener's onAnimationUpdate with ModernHook.aroundMethod. Inside each hook a transaction is
 * taken from frames.spare or created, filled by the stock drawing method, then offered back to
 * frames.spare; it is closed if the slot is already taken or if drawing throws.
 */
package net.renvezo.oneuihometweaks

import android.animation.ValueAnimator
import android.view.Choreographer
import android.view.SurfaceControl
import android.view.animation.Animation
import android.view.animation.Transformation
import java.lang.reflect.Method
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredMethod

object StockWindowDrawingHooks {
    /**
     * Primitive and transaction class tokens shared by the reflective method lookups below.
     */
    private val floatType = Float::class.javaPrimitiveType!!
    private val transactionType = SurfaceControl.Transaction::class.java

    /**
     * Hooks the runner's synthetic lambda, whose captured fields f$0 and f$1 hold the adapter list
     * and the shared ValueAnimator.
     */
    @Throws(ClassNotFoundException::class, NoSuchFieldException::class)
    fun installActivityEmbedding(loader: ClassLoader, frames: StockFrameTransactions) {
        val adapter = ModernHook.findClass(
            "com.android.wm.shell.activityembedding.ActivityEmbeddingAnimationAdapter",
            loader,
        )
        val callbacks = ModernHook.findClass(
            "com.android.wm.shell.activityembedding.ActivityEmbeddingAnimationRunner\$\$ExternalSyntheticLambda0",
            loader,
        )
        val callbackList = callbacks.animationField("f\$0", List::class.java)
        val animator = callbacks.animationField("f\$1", ValueAnimator::class.java)
        val transformation = adapter.animationField("mTransformation", Transformation::class.java)
        val animation = adapter.animationField("mAnimation", Animation::class.java)
        val draw = adapter.compatibleDeclaredMethod("onAnimationUpdateInner", transactionType)
        // Signature checks throw at install time, so a mismatched shell build fails here rather
        // than inside a frame callback.
        check(draw.returnType == Void.TYPE)

        val update = callbacks.valueAnimatorUpdate()
        // getVsyncId and setFrameTimelineVsync are made accessible so the reused transaction can
        // be tagged with the current Choreographer frame's vsync id.
        val getVsyncId = Choreographer::class.java.compatibleDeclaredMethod("getVsyncId").apply {
            isAccessible = true
        }
        val setVsync = transactionType.compatibleDeclaredMethod(
            "setFrameTimelineVsync",
            Long::class.javaPrimitiveType!!,
        ).apply { isAccessible = true }
        check(getVsyncId.returnType == Long::class.javaPrimitiveType)
        check(setVsync.returnType == transactionType)

        // Without a receiver there are no captured fields to read, so the stock update runs
        // unchanged.
        ModernHook.aroundMethod(update) { chain ->
            val owner = chain.thisObject ?: return@aroundMethod chain.proceed()
            val captured = callbackList.get(owner) as List<*>
            val currentAnimator = animator.get(owner) as ValueAnimator
            val vsyncId = getVsyncId.invoke(Choreographer.getInstance()) as Long
            // Reuse the spare transaction when one is available
            val transaction = frames.spare.getAndSet(null) ?: SurfaceControl.Transaction()
            try {
                setVsync.invoke(transaction, vsyncId)
                captured.forEach { animationCallback ->
                    val time = currentAnimator.currentPlayTime
                    val currentTransformation = transformation.get(animationCallback) as Transformation
                    // Cleared so getTransformation starts from identity rather than the previous
                    // frame's values.
                    currentTransformation.clear()
                    val currentAnimation = animation.get(animationCallback) as Animation
                    // Clamps to the animation length: at 350 ms play time with a 300 ms duration
                    // the transformation is computed at 300, holding the final frame.
                    currentAnimation.getTransformation(minOf(time, currentAnimation.duration), currentTransformation)
                    draw.invoke(animationCallback, transaction)
                }
                // A single apply commits every adapter's changes for this frame together.
                transaction.apply()
            } catch (error: Throwable) {
                transaction.close()
                throw error
            }
            // Hand the transaction back as the spare, or release it if one is already stored
            if (!frames.spare.compareAndSet(null, transaction)) {
                transaction.close()
            }
            // Returning null without proceed means the stock update body never runs for a non-null
            // receiver.
            null
        }
    }

    @Throws(ClassNotFoundException::class, NoSuchFieldException::class)
    fun installOneHanded(loader: ClassLoader, frames: StockFrameTransactions) {
        val driver = ModernHook.findClass(
            "com.android.wm.shell.onehanded.OneHandedAnimationController\$OneHandedTransitionAnimator",
            loader,
        )
        val anonymous = ModernHook.findClass(
            "com.android.wm.shell.onehanded.OneHandedAnimationController\$OneHandedTransitionAnimator\$1",
            loader,
        )
        // Confirms the anonymous class extends the animator, so the exact-class test in the hook
        // matches only that subclass.
        check(anonymous.superclass == driver)
        val callbacks = ModernHook.findClass("com.android.wm.shell.onehanded.OneHandedAnimationCallback", loader)
        val leash = driver.animationField("mLeash", SurfaceControl::class.java)
        val callbackList = driver.animationField("mOneHandedAnimationCallbacks", List::class.java)
        val currentValue = driver.animationField("mCurrentValue", floatType)
        val callback = callbacks.compatibleDeclaredMethod("onAnimationUpdate", floatType)
        val applyTransaction = anonymous.compatibleDeclaredMethod(
            "applySurfaceControlTransaction",
            SurfaceControl::class.java,
            transactionType,
            floatType,
        ).apply { isAccessible = true }
        check(applyTransaction.returnType == Void.TYPE)
        check(callback.returnType == Void.TYPE)

        ModernHook.aroundMethod(driver.valueAnimatorUpdate()) { chain ->
            val owner = chain.thisObject
            // Any other receiver, including other subclasses of the animator, falls through to the
            // stock update.
            if (owner == null || owner.javaClass != anonymous) return@aroundMethod chain.proceed()
            val captured = callbackList.get(owner) as ArrayList<*>
            val current = chain.args[0] as ValueAnimator
            val transaction = frames.spare.getAndSet(null) ?: SurfaceControl.Transaction()
            try {
                // The current value is re-read for each callback rather than cached before the
                // loop.
                captured.forEach { callback.invoke(it, currentValue.getFloat(owner)) }
                // The stock surface method gets the leash, the reused transaction and the
                // animator's fraction, a value in 0 to 1.
                applyTransaction.invoke(owner, leash.get(owner), transaction, current.animatedFraction)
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

    @Throws(ClassNotFoundException::class, NoSuchFieldException::class)
    fun installFreeformIme(loader: ClassLoader, frames: StockFrameTransactions, cleanup: Boolean) {
        val controller = ModernHook.findClass("com.android.wm.shell.freeform.ime.FreeformImeController", loader)
        val target = ModernHook.findClass("com.android.wm.shell.freeform.ime.FreeformImeTargetImpl", loader)
        val callback = ModernHook.findClass(
            "com.android.wm.shell.freeform.ime.FreeformImeController" +
                if (cleanup) "\$cleanUpShowingImeTargets\$3\$1" else "\$adjustFreeformPosition\$2\$1",
            loader,
        )
        // this$0 is the enclosing controller captured by the lambda; the target map is read from
        // it on every frame.
        val callbackController = callback.animationField("this\$0", controller)
        val targets = controller.animationField("taskIdToImeTarget", Map::class.java)
        val draw = target.compatibleDeclaredMethod(
            "updateCurrentPosition",
            floatType,
            transactionType,
        )
        check(draw.returnType == Void.TYPE)
        val update = callback.valueAnimatorUpdate()

        if (cleanup) {
            // Only the cleanup lambda captures the list of task ids being removed.
            val removalIds = callback.animationField("\$taskIdsToRemove", List::class.java)
            ModernHook.aroundMethod(update) { chain ->
                val owner = chain.thisObject ?: return@aroundMethod chain.proceed()
                val current = chain.args[0] as ValueAnimator
                val ids = removalIds.get(owner) as List<*>
                val currentController = callbackController.get(owner)
                // Each task id gets its own transaction, applied and returned to the spare slot
                // before the next id.
                ids.forEach { rawTaskId ->
                    val transaction = frames.spare.getAndSet(null) ?: SurfaceControl.Transaction()
                    try {
                        // Ids are narrowed through Number to Int to match the map's keys; an id
                        // with no target draws nothing but still applies the empty transaction.
                        val openTarget = (targets.get(currentController) as Map<Any?, Any?>)[(rawTaskId as Number).toInt()]
                        if (openTarget != null) {
                            // animatedValue is cast to Float, so the hooked animator must be a
                            // float animator.
                            draw.invoke(openTarget, current.animatedValue as Float, transaction)
                        }
                        transaction.apply()
                    } catch (error: Throwable) {
                        transaction.close()
                        throw error
                    }
                    if (!frames.spare.compareAndSet(null, transaction)) {
                        transaction.close()
                    }
                }
                null
            }
            // Returning here keeps the adjust-position hook below from being installed for the
            // cleanup lambda.
            return
        }

        ModernHook.aroundMethod(update) { chain ->
            val owner = chain.thisObject ?: return@aroundMethod chain.proceed()
            val current = chain.args[0] as ValueAnimator
            // The map is cast to LinkedHashMap, so targets are drawn in insertion order, one
            // transaction each.
            val currentTargets = targets.get(callbackController.get(owner)) as LinkedHashMap<*, *>
            currentTargets.forEach { (_, value) ->
                val transaction = frames.spare.getAndSet(null) ?: SurfaceControl.Transaction()
                try {
                    draw.invoke(value, current.animatedValue as Float, transaction)
                    transaction.apply()
                } catch (error: Throwable) {
                    transaction.close()
                    throw error
                }
                if (!frames.spare.compareAndSet(null, transaction)) {
                    transaction.close()
                }
            }
            null
        }
    }

    /**
     * Looks up onAnimationUpdate(ValueAnimator) on the receiver class and checks that the class
     * implements AnimatorUpdateListener and that the method returns void, throwing
     * IllegalStateException otherwise.
     */
    private fun Class<*>.valueAnimatorUpdate(): Method {
        val update = compatibleDeclaredMethod("onAnimationUpdate", ValueAnimator::class.java)
        check(ValueAnimator.AnimatorUpdateListener::class.java.isAssignableFrom(this))
        check(update.returnType == Void.TYPE)
        return update
    }
}
