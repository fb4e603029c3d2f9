/*
 * Drives an androidx dynamic-animation AnimationHandler by hand through reflection, so its frames
 * come from the caller rather than from its own scheduling. start builds a handler around a
 * scheduler proxy that drops frame posts, wraps it in a Playback, and runs startMotion with that
 * handler installed in the class's static thread-local. Ticks then arrive either from outside
 * through mirror or from Choreographer vsyncs after continueOnDisplay, and both paths go through
 * advance, which filters stale ticks, calls doAnimationFrame and then afterFrame. Every Playback
 * method except rebase checks that it runs on the looper thread that created it. close removes the
 * vsync callback, cancels the motion, dispatches one settling frame and then calls onStopped.
 */
package net.renvezo.oneuihometweaks

import android.graphics.RectF
import android.os.Looper
import android.os.SystemClock
import android.view.Choreographer
import java.lang.reflect.Proxy
import net.renvezo.oneuihometweaks.compat.DexSymbols
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredField
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredMethod

internal class LauncherSpringFrameClock(cl: ClassLoader) {

  /**
   * Frame time in nanoseconds paired with the uptime in milliseconds that doAnimationFrame
   * receives; vsyncId defaults to 0 and is not read here.
   */
  data class StockTick(
      val frameNanos: Long,
      val uptimeMillis: Long,
      val vsyncId: Long = 0L,
  )

  private val handlerType = DexSymbols.findClass(
      "androidx.dynamicanimation.animation.AnimationHandler",
      cl,
  )
  private val schedulerType = DexSymbols.findClass(
      "androidx.dynamicanimation.animation.FrameCallbackScheduler",
      cl,
  )
  private val constructor = handlerType.getDeclaredConstructor(schedulerType)
  /**
   * The field is static, so it is read with a null receiver and holds a ThreadLocal.
   */
  private val localField = handlerType.compatibleDeclaredField("sAnimatorHandler").apply {
    isAccessible = true
  }
  val dispatch = handlerType.compatibleDeclaredMethod(
      "doAnimationFrame",
      Long::class.javaPrimitiveType,
  ).apply {
    isAccessible = true
  }

  @Suppress("UNCHECKED_CAST")
  private val animatorLocal: ThreadLocal<Any?>
    get() = localField.get(null) as ThreadLocal<Any?>

  /**
   * True only while this exact handler is installed on the current thread, as inside inHandler or
   * Playback.start.
   */
  fun isThreadHandler(handler: Any?): Boolean =
      handler != null && animatorLocal.get() === handler

  inner class Playback internal constructor(
      private val owner: Looper,
      private val handler: Any,
      private val stopMotion: () -> Unit,
      private val afterFrame: () -> Unit,
  ) {

    /**
     * Last tick that was dispatched; it anchors rebase, display continuation and the final stop
     * frame.
     */
    private var previous: StockTick? = null
    private var closed = false
    private var pulse: Choreographer.VsyncCallback? = null
    private var choreographer: Choreographer? = null
    private var stopDisplay: (() -> Unit)? = null

    /**
     * Throws IllegalStateException once vsync delivery has taken over.
     */
    fun mirror(tick: StockTick): Boolean {
      check(pulse == null)
      return advance(tick)
    }

    /**
     * Runs action under the handler only when the last dispatched frame has exactly this
     * frameNanos; returns false if closed, on display, or no frame has been dispatched yet.
     */
    fun rebase(frameNanos: Long, action: () -> Unit): Boolean {
      if (closed || pulse != null) return false
      val anchor = previous ?: return false
      if (anchor.frameNanos != frameNanos) return false
      inHandler(action)
      return true
    }

    fun continueOnDisplay(
        onFrame: (Long) -> Boolean,
        onFailure: (Exception) -> Unit,
        onStopped: () -> Unit = {},
        alignToFirstDisplayTick: Boolean = false,
        startAt: StockTick? = null,
    ): Boolean {
      check(Looper.myLooper() === owner)
      // The last dispatched tick wins over startAt, which only seeds a playback that has never
      // advanced.
      val anchor = previous ?: startAt ?: return false
      if (closed || pulse != null) return false
      val choreographer = Choreographer.getInstance()
      val callback = object : Choreographer.VsyncCallback {
        // When aligning, the first display vsync only records the anchor time.
        private var displayAnchorNanos = if (alignToFirstDisplayTick) null else anchor.frameNanos

        override fun onVsync(data: Choreographer.FrameData) {
          if (pulse !== this) return
          try {
            val anchorNanos = displayAnchorNanos
            if (anchorNanos == null) {
              displayAnchorNanos = data.frameTimeNanos
              choreographer.postVsyncCallback(this)
              return
            }
            // Example: anchor tick 1_000_000_000 ns and 1000 ms, display anchor 5_000_000_000; a
            // vsync at 5_016_000_000 gives elapsed 16_000_000, so the tick is 1_016_000_000 ns and
            // 1016 ms.
            val elapsedNanos = data.frameTimeNanos - anchorNanos
            val continued = advance(
                tick = StockTick(
                    frameNanos = anchor.frameNanos + elapsedNanos,
                    uptimeMillis = anchor.uptimeMillis + elapsedNanos / NANOS_PER_MILLI,
                ),
            )
            // Callbacks in advance may close the playback, so identity is rechecked before
            // touching pulse again.
            if (pulse !== this) return
            // A rejected tick keeps the loop alive without consulting onFrame; onFrame returning
            // false ends playback.
            val keepRunning = !continued || onFrame(data.preferredFrameTimeline.vsyncId)
            if (pulse !== this) return
            if (keepRunning) {
              choreographer.postVsyncCallback(this)
            } else {
              close()
            }
          } catch (exception: Exception) {
            // finally guarantees onFailure is reported even if close itself throws.
            try {
              close()
            } finally {
              onFailure(exception)
            }
          }
        }
      }
      // State is set before posting and rolled back if posting fails, leaving the playback able to
      // retry or close.
      pulse = callback
      this.choreographer = choreographer
      stopDisplay = onStopped
      try {
        choreographer.postVsyncCallback(callback)
      } catch (failure: Exception) {
        pulse = null
        this.choreographer = null
        stopDisplay = null
        throw failure
      }
      return true
    }

    private fun advance(tick: StockTick): Boolean {
      check(Looper.myLooper() === owner)
      val previous = previous
      // Only strictly newer frames with non-decreasing uptime are dispatched.
      if (closed ||
          tick.uptimeMillis <= 0L ||
          tick.frameNanos <= 0L ||
          previous != null &&
          (
              tick.frameNanos <= previous.frameNanos ||
                  tick.uptimeMillis < previous.uptimeMillis
              )
      ) {
        return false
      }
      // Recorded before dispatch, so a tick that throws still counts as consumed.
      this.previous = tick
      inHandler {
        dispatch.invoke(handler, tick.uptimeMillis)
        afterFrame()
      }
      return true
    }

    fun close() {
      check(Looper.myLooper() === owner)
      // Repeat calls do nothing; state is cleared before any callback so re-entrant calls see a
      // closed playback.
      if (closed) return
      closed = true
      val activePulse = pulse
      val activeDisplay = choreographer
      val stopDisplay = stopDisplay
      pulse = null
      choreographer = null
      this.stopDisplay = null
      try {
        if (activePulse != null && activeDisplay != null) {
          activeDisplay.removeVsyncCallback(activePulse)
        }
        inHandler {
          stopMotion()
          // One extra frame lets the handler settle the cancelled animations.
          val stopUptime = previous?.uptimeMillis ?: SystemClock.uptimeMillis()
          dispatch.invoke(handler, stopUptime + 1L)
        }
      } finally {
        // onStopped still runs when removal, stopMotion or the stop frame throws.
        stopDisplay?.invoke()
      }
    }

    // Runs the block with this playback's handler installed as the thread's animation handler.
    private fun <T> inHandler(block: () -> T): T {
      check(Looper.myLooper() === owner)
      val local = animatorLocal
      val previousHandler = local.get()
      local.set(handler)
      return try {
        block()
      } finally {
        // Restores the thread's earlier handler, or removes the entry so none is left behind.
        if (previousHandler == null) local.remove() else local.set(previousHandler)
      }
    }

    /**
     * Same install-and-restore as inHandler, used only to run startMotion.
     */
    internal fun start(startMotion: () -> Unit) {
      check(Looper.myLooper() === owner)
      val local = animatorLocal
      val previousHandler = local.get()
      local.set(handler)
      try {
        startMotion()
      } finally {
        if (previousHandler == null) local.remove() else local.set(previousHandler)
      }
    }
  }

  /**
   * The relayer starts before the motion, is closed even if cancel throws, and is flushed to
   * onRelayedFrame after each frame.
   */
  fun start(
      motion: LauncherSpringReplay.Motion,
      relayer: LauncherSpringRelayerReplay.Playback? = null,
      onRelayedFrame: (RectF, Float) -> Unit = { _, _ -> },
  ): Playback = start(
      startMotion = {
        relayer?.start()
        motion.start()
      },
      stopMotion = {
        try {
          motion.cancel()
        } finally {
          relayer?.close()
        }
      },
      afterFrame = {
        relayer?.flush(onRelayedFrame)
      },
  )

  fun start(
      startMotion: () -> Unit,
      stopMotion: () -> Unit,
      afterFrame: () -> Unit,
  ): Playback {
    // Throws when called off a looper thread; that looper becomes the playback's owner.
    val owner = checkNotNull(Looper.myLooper())
    // Frames are driven manually, so the scheduler never posts callbacks itself.
    val scheduler = Proxy.newProxyInstance(
        schedulerType.classLoader,
        arrayOf(schedulerType),
    ) { proxy, method, args ->
      when (method.name) {
        "postFrameCallback" -> null
        "isCurrentThread" -> Looper.myLooper() === owner
        "equals" -> proxy === args?.firstOrNull()
        "hashCode" -> System.identityHashCode(proxy)
        "toString" -> "One UI transition frame scheduler"
        else -> error("Unexpected frame scheduler method ${method.name}")
      }
    }
    // The handler gets the proxy; any scheduler method not handled by the proxy throws.
    val handler = constructor.newInstance(scheduler)
    val playback = Playback(owner, handler, stopMotion, afterFrame)
    try {
      playback.start(startMotion)
      return playback
    } catch (exception: Exception) {
      try {
        playback.close()
      } catch (closeFailure: Exception) {
        exception.addSuppressed(closeFailure)
      }
      throw exception
    }
  }

  private companion object {
    const val NANOS_PER_MILLI = 1_000_000L
  }
}
