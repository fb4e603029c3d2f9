/*
 * Captures the internal state of a host object's rect and progress spring animations through
 * reflection and replays it on freshly built copies. snapshot reads each SpringAnimation's value,
 * velocity, bounds and force fields plus its place in the animation handler's callback list.
 * prepare builds new rect and progress animation objects, hooks one proxy update listener to both
 * and returns a Playback over their springs. Playback.start or rebase writes recorded state back
 * in start order, offer retargets the rect edges, and updates mark the playback dirty so flush
 * emits a frame only after an update since the previous flush.
 */
package net.renvezo.oneuihometweaks

import android.animation.ValueAnimator
import android.graphics.RectF
import java.lang.reflect.Field
import java.lang.reflect.Proxy
import net.renvezo.oneuihometweaks.compat.DexSymbols
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredField
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredMethod

/**
 * Every handle below is resolved once at construction, against type and the SpringAnimation class
 * found through loader.
 */
internal class LauncherSpringRelayerReplay(
  val type: Class<*>,
  loader: ClassLoader,
) {
  internal class Snapshot(
    val rect: RectF,
    val progress: Float,
    val axes: List<Axis>,
  )

  /**
   * order is the spring's index in the handler's callback list, or -1 when it was not running;
   * dynamic, spring and force hold values in the same order as dynamicFields, springFields and
   * forceFields.
   */
  internal class Axis(
    val order: Int,
    val dynamic: List<Any>,
    val spring: List<Any>,
    val force: List<Any>,
  )

  /**
   * dirty and offered together decide whether flush reports a frame; position is the RectF given
   * to the copied rect animation.
   */
  internal inner class Playback(
    private val position: RectF,
    private val springs: List<Any>,
    val snapshot: Snapshot,
  ) {
    private var dirty = false
    /**
     * Stays false until offer or rebase, so updates caused by start alone never reach onFrame.
     */
    private var offered = false
    /**
     * Reused on every flush, so onFrame must copy it to keep the value past the call.
     */
    private val safe = RectF()
    private var lastProgress = snapshot.progress

    fun start() {
      // Sorting by order replays idle springs first and then running ones in their original start
      // order; orders [2, -1, 0, 1, -1] give indices 1, 4, 2, 3, 0.
      snapshot.axes.indices.sortedBy { snapshot.axes[it].order }.forEach { axis ->
        val spring = springs[axis]
        val record = snapshot.axes[axis]
        val force = checkNotNull(forceField[spring])
        write(forceFields, force, record.force)
        write(dynamicFields, spring, record.dynamic)
        write(springFields, spring, record.spring)
        if (record.order >= 0) {
          // Starting resets part of the spring state, so the captured values are restored afterwards.
          startMethod(spring)
          write(dynamicFields, spring, record.dynamic)
          write(forceFields, force, record.force)
        }
      }
    }

    /**
     * Aligns the copied springs with a newer host snapshot, cancelling springs idle in stock and
     * starting those running in stock, then forces one frame at stock's rect.
     */
    fun rebase(stock: Snapshot, progress: Float, onFrame: (RectF, Float) -> Unit) {
      // Each stock axis is applied to the spring at the same index, so the counts must match.
      check(stock.axes.size == springs.size)
      stock.axes.indices.sortedBy { stock.axes[it].order }.forEach { axis ->
        val spring = springs[axis]
        val record = stock.axes[axis]
        val wasRunning = isRunningMethod(spring) == true
        val started = record.order >= 0
        // Cancelling comes before the field writes, so the written values are the last ones set.
        if (!started && wasRunning) {
          cancelMethod(spring)
        }
        val force = checkNotNull(forceField[spring])
        write(forceFields, force, record.force)
        write(dynamicFields, spring, record.dynamic)
        write(springFields, spring, record.spring)
        // Springs already running continue without a restart; only newly started ones need the
        // second pass, which here rewrites the spring fields too.
        if (started && !wasRunning) {
          startMethod(spring)
          write(dynamicFields, spring, record.dynamic)
          write(springFields, spring, record.spring)
          write(forceFields, force, record.force)
        }
      }
      position.set(stock.rect)
      lastProgress = progress
      offered = true
      dirty = true
      flush(onFrame)
    }

    /**
     * Only the four rect edges are retargeted; progress is stored for the next flush, not
     * animated.
     */
    fun offer(rect: RectF, progress: Float) {
      offered = true
      lastProgress = progress
      animateAxesMethod(springs[0], rect.left)
      animateAxesMethod(springs[1], rect.top)
      animateAxesMethod(springs[2], rect.right)
      animateAxesMethod(springs[3], rect.bottom)
    }

    fun markUpdated() {
      dirty = true
    }

    fun flush(onFrame: (RectF, Float) -> Unit) {
      if (!dirty) return
      dirty = false
      // A dirty mark that arrives before any offer or rebase is consumed without a frame.
      if (!offered) return
      val centerX = position.centerX()
      val centerY = position.centerY()
      // Negative sizes clamp to zero around the center: left 10 and right 4 give center 7 and
      // width 0, so safe spans 7 to 7.
      val halfWidth = position.width().coerceAtLeast(0f) / 2f
      val halfHeight = position.height().coerceAtLeast(0f) / 2f
      safe.set(centerX - halfWidth, centerY - halfHeight, centerX + halfWidth, centerY + halfHeight)
      onFrame(safe, lastProgress)
    }

    fun isRunning(): Boolean = springs.any { isRunningMethod(it) == true }

    /**
     * Drops any pending frame but leaves offered set.
     */
    fun close() {
      springs.forEach { cancelMethod(it) }
      dirty = false
    }
  }

  private val currentRect: Field = declaredField(type, "rectf")
  private val rectAnimation: Field = declaredField(type, "rectAnim")
  private val progressAnimation: Field = declaredField(type, "progressAnim")
  private val rectType: Class<*> = rectAnimation.type
  private val progressType: Class<*> = progressAnimation.type
  private val rectConstructor = rectType.getDeclaredConstructor(RectF::class.java)
  private val progressConstructor = progressType.getDeclaredConstructor(Float::class.javaPrimitiveType)
  private val stiffnessAnimator = declaredField(rectType, "stiffnessAnimator")
  private val getProgress = compatibleDeclaredMethod(type, "getProgress").apply { isAccessible = true }
  private val rectSprings = compatibleDeclaredMethod(rectType, "getSpringAnimations")
  private val progressSprings = compatibleDeclaredMethod(progressType, "getSpringAnimations")
  /**
   * Function1 and Unit come from the host's class loader so the proxy implements the interface the
   * addUpdateListener methods accept.
   */
  private val function = Class.forName("kotlin.jvm.functions.Function1", false, type.classLoader)
  private val unit: Any =
    Class.forName("kotlin.Unit", true, type.classLoader).getField("INSTANCE").get(null)
  private val rectListener = compatibleDeclaredMethod(rectType, "addUpdateListener", function)
  private val progressListener = compatibleDeclaredMethod(progressType, "addUpdateListener", function)
  private val spring = DexSymbols.findClass("androidx.dynamicanimation.animation.SpringAnimation", loader)
  private val dynamic = checkNotNull(spring.superclass)
  /**
   * Checked in snapshot to reject springs that carry their own animation handler.
   */
  private val hostHandler = declaredField(dynamic, "mAnimationHandler")
  private val dynamicFields = listOf("mValue", "mVelocity", "mStartValueIsSet", "mLastFrameTime", "mMinValue", "mMaxValue", "mMinVisibleChange")
    .map { declaredField(dynamic, it) }
  private val springFields = listOf("mPendingPosition", "mEndRequested")
    .map { declaredField(spring, it) }
  private val forceField = declaredField(spring, "mSpring")
  private val forceFields =
    listOf("mFinalPosition", "mDampingRatio", "mNaturalFreq", "mInitialized", "mGammaPlus", "mGammaMinus", "mDampedFreq", "mValueThreshold", "mVelocityThreshold")
      .map { declaredField(forceField.type, it) }
  private val getHandler = compatibleDeclaredMethod(dynamic, "getAnimationHandler")
  private val callbacks = declaredField(getHandler.returnType, "mAnimationCallbacks")
  private val isRunningMethod = compatibleDeclaredMethod(dynamic, "isRunning")
  private val startMethod = compatibleDeclaredMethod(spring, "start")
  private val cancelMethod = compatibleDeclaredMethod(spring, "cancel")
  private val animateAxesMethod = compatibleDeclaredMethod(spring, "animateToFinalPosition", Float::class.javaPrimitiveType)
  val deliver = compatibleDeclaredMethod(type, "postUpdate${'$'}lambda${'$'}0", type).apply { isAccessible = true }

  /**
   * Returns null when either animation is missing, the stiffness animator has started, the spring
   * count is not 5, a spring has its own handler, a running spring is absent from the callback
   * list, or a force is null.
   */
  fun snapshot(stock: Any): Snapshot? {
    val rectAnimation = rectAnimation.get(stock) ?: return null
    val progressAnimation = progressAnimation.get(stock) ?: return null
    val position = currentRect[stock] as RectF
    val progressValue = getProgress(stock) as Float
    if ((this.stiffnessAnimator[rectAnimation] as? ValueAnimator)?.isStarted == true) return null
    val springs = children(rectAnimation, progressAnimation)
    if (springs.size != 5 || springs.any { hostHandler[it] != null }) return null
    // The handler's callback list gives the order in which the running springs were started.
    val running = callbacks[getHandler(springs.first())] as List<*>
    val axes =
      springs.map { spring ->
        val active = isRunningMethod(spring) == true
        val order = if (active) running.indexOfFirst { it === spring } else -1
        if (active && order < 0) return null
        val force = forceField[spring] ?: return null
        Axis(
          order = order,
          dynamic = read(dynamicFields, spring),
          spring = read(springFields, spring),
          force = read(forceFields, force),
        )
      }
    // The rect is copied so later changes to the host's RectF leave the snapshot unchanged.
    return Snapshot(RectF(position), progressValue, axes)
  }

  fun prepare(snapshot: Snapshot): Playback {
    val position = RectF(snapshot.rect)
    val nativeRect = rectConstructor.newInstance(position)
    val nativeProgress = progressConstructor.newInstance(snapshot.progress)
    val springs = children(nativeRect, nativeProgress)
    val playback = Playback(position, springs, snapshot)
    // The proxy stands in for a Kotlin Function1: invoke only marks the playback dirty and returns
    // Unit, and equals and hashCode use identity.
    val listener = Proxy.newProxyInstance(function.classLoader, arrayOf(function)) { proxy, method, arguments ->
      when (method.name) {
        "invoke" -> playback.also { it.markUpdated() }.let { unit }
        "equals" -> proxy === arguments?.firstOrNull()
        "hashCode" -> System.identityHashCode(proxy)
        "toString" -> "One UI relayer update listener"
        else -> error("Unexpected relayer listener method ${method.name}")
      }
    }
    rectListener(nativeRect, listener)
    progressListener(nativeProgress, listener)
    return playback
  }

  /**
   * Rect springs come first and progress springs after, the index order that Axis lists and offer
   * rely on.
   */
  private fun children(rectAnimation: Any, progressAnimation: Any): List<Any> =
    rectSprings(rectAnimation) as List<Any> + (progressSprings(progressAnimation) as List<Any>)

  private fun declaredField(owner: Class<*>, name: String): Field = compatibleDeclaredField(owner, name).apply { isAccessible = true }

  /**
   * A null field value throws IllegalStateException, which snapshot does not catch.
   */
  private fun read(names: List<Field>, target: Any): List<Any> = names.map { checkNotNull(it[target]) }

  /**
   * values is matched to names by index, so it must be at least as long as names.
   */
  private fun write(names: List<Field>, target: Any, values: List<Any>) {
    names.forEachIndexed { index, field -> field[target] = values[index] }
  }
}
