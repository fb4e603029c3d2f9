/*
 * Rebuilds the launcher's opening value animation on a private AnimatorSet and lets the caller
 * pulse it frame by frame. prepare builds the loaded ValueAnimPlayer by reflection and plays it
 * into a fresh set through a proxy Function1 listener that reads each frame's geometry, then
 * applies the reference timing and returns a Playback. A Playback is bound to the looper that
 * built it: advance pulses the set with increasing ticks, and continueOnDisplay keeps pulsing from
 * Choreographer vsyncs once at least one advance has landed. StockCallback, stockTick and
 * stockOrigin wrap the stock frame callback and read the stock set's private frame times, so
 * replay time can be lined up with it.
 */
package net.renvezo.oneuihometweaks

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.TimeInterpolator
import android.content.Context
import android.os.Looper
import android.view.Choreographer
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import net.renvezo.oneuihometweaks.compat.DexSymbols
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredField
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredMethod

internal class LauncherOpenValueReplay(
    loader: ClassLoader,
    private val geometry: LauncherWindowGeometry,
    input: Class<*>,
    output: Class<*>,
    params: Class<*>
) {
    /**
     * Pairs a display frame time in nanoseconds with the millisecond animation time that frame was
     * pulsed with.
     */
    data class Tick(
        val nanos: Long,
        val platformMillis: Long
    ) {
        /**
         * Each term is truncated to whole milliseconds on its own: with nanos 2_000_000_000,
         * platformMillis 5000 and frameNanos 2_016_400_000, the result is 5000 + 2016 - 2000 =
         * 5016.
         */
        fun platformTimeAt(frameNanos: Long): Long =
            platformMillis + frameNanos / 1_000_000 - nanos / 1_000_000
    }

    /**
     * Start delay, duration and interpolator copied from a reference set and applied in prepare
     * after play has filled the new set.
     */
    class Timing(
        val startDelay: Long,
        val duration: Long,
        val interpolator: TimeInterpolator?
    ) {
        constructor(reference: AnimatorSet) : this(
            startDelay = reference.startDelay,
            duration = reference.duration,
            interpolator = reference.interpolator
        )
    }

    class Playback(
        private val animator: AnimatorSet,
        val openingIcon: () -> LauncherOpeningIconProjection.State
    ) {
        companion object {
            /**
             * Both hidden AnimatorSet methods are looked up once, when Playback is first used, and
             * a lookup failure surfaces there.
             */
            val pulse = AnimatorSet::class.java.compatibleDeclaredMethod(
                "doAnimationFrame", Long::class.javaPrimitiveType!!
            ).apply { isAccessible = true }
            private val startWithoutPulsing = AnimatorSet::class.java.compatibleDeclaredMethod(
                "startWithoutPulsing", Boolean::class.javaPrimitiveType!!
            ).apply { isAccessible = true }
        }

        /**
         * Construction must happen on a looper thread, and every driving method checks it is still
         * on that looper.
         */
        private val owner = Looper.myLooper()
            ?: error("Required value was null.")
        private var lastTick: Tick? = null
        private var stopVsync: (() -> Unit)? = null

        val frameTick: Tick?
            get() = lastTick

        fun startFrameDriven() {
            // The hidden non-pulsing start is used so that frames come from advance and
            // continueOnDisplay.
            startWithoutPulsing.invoke(animator, false)
        }

        fun advance(tick: Tick): Boolean {
            check(Looper.myLooper() == owner)
            val previous = lastTick
            // A tick is refused when the set is not running, when its nanos do not strictly
            // increase, or when its millis go backwards; equal millis with later nanos are still
            // pulsed.
            if (!animator.isStarted ||
                previous != null && (tick.nanos <= previous.nanos ||
                    tick.platformMillis < previous.platformMillis)
            ) return false
            lastTick = tick
            pulse.invoke(animator, tick.platformMillis)
            return true
        }

        /** Pulses the animator on each vsync until it ends, onFrame returns false, or the drive is stopped. */
        fun continueOnDisplay(
            onFrame: (vsyncId: Long) -> Boolean,
            onFailure: (Exception) -> Unit,
            onStopped: () -> Unit = {}
        ): Boolean {
            check(Looper.myLooper() == owner)
            // The drive needs a prior advance, and later vsync times are mapped onto platform time
            // from that tick.
            val start = lastTick ?: return false
            if (!animator.isStarted || stopVsync != null) return false
            val choreographer = Choreographer.getInstance()
            lateinit var stop: () -> Unit
            val callback = object : Choreographer.VsyncCallback {
                override fun onVsync(data: Choreographer.FrameData) {
                    // The stop lambda's identity marks this drive, so a callback left over from a
                    // stopped or replaced drive does nothing; it is checked again after each
                    // outside call because those calls may stop the drive.
                    if (stopVsync != stop) return
                    try {
                        val frameNanos = data.frameTimeNanos
                        val rendered = advance(Tick(frameNanos, start.platformTimeAt(frameNanos)))
                        if (stopVsync != stop) return
                        // A refused tick skips onFrame but keeps waiting for the next vsync.
                        val keepGoing = !rendered || onFrame(data.preferredFrameTimeline.vsyncId)
                        if (stopVsync != stop) return
                        if (keepGoing && animator.isStarted) choreographer.postVsyncCallback(this)
                        else stopDisplayDrive()
                    } catch (e: Exception) {
                        try {
                            // On any failure the drive and the set are cancelled before onFailure
                            // runs, and onFailure runs even if cancel throws.
                            cancel()
                        } finally {
                            onFailure(e)
                        }
                    }
                }
            }
            stop = {
                try {
                    // onStopped runs even if removing the callback throws.
                    choreographer.removeVsyncCallback(callback)
                } finally {
                    onStopped()
                }
            }
            stopVsync = stop
            try {
                choreographer.postVsyncCallback(callback)
                return true
            } catch (e: Exception) {
                // When posting fails the drive is cleared, so a later continueOnDisplay can try
                // again.
                stopVsync = null
                throw e
            }
        }

        fun cancel() {
            stopDisplayDrive()
            // Android's cancel also ends the set, so the end listener added in prepare, and with
            // it onEnd, runs.
            animator.cancel()
        }

        fun stopDisplayDrive() {
            check(Looper.myLooper() == owner)
            val stop = stopVsync
            // The field is cleared before stop runs, so a vsync callback fired during or after the
            // stop sees its drive as gone.
            stopVsync = null
            stop?.invoke()
        }
    }

    private val valuePlayer = DexSymbols.findClass(
        "com.honeyspace.transition.anim.floating.animator.ValueAnimPlayer", loader
    )
    private val tracking = DexSymbols.findClass(
        "com.honeyspace.transition.anim.floating.entity.TargetTrackingData", loader
    )
    /**
     * Each prepared player gets a fresh tracking object from this no-argument constructor.
     */
    private val newTracking = tracking.getDeclaredConstructor()
    private val callback = DexSymbols.findClass("kotlin.jvm.functions.Function1", loader)
    private val resultUnit = DexSymbols.findClass("kotlin.Unit", loader)
        .getField("INSTANCE").get(null)
    private val newPlayer = valuePlayer.getDeclaredConstructor(
        Context::class.java,
        input,
        output,
        params,
        IntArray::class.java,
        tracking,
        Boolean::class.javaPrimitiveType,
        Boolean::class.javaPrimitiveType
    )
    val play = valuePlayer.compatibleDeclaredMethod("play", callback)
    /**
     * Either private frame-time field may be missing; wrapStockCallback then declines to wrap, and
     * the stock readers return null.
     */
    private val firstPlatformFrame = runCatching {
        AnimatorSet::class.java.compatibleDeclaredField("mFirstFrame").apply { isAccessible = true }
    }.getOrNull()
    private val lastPlatformFrame = runCatching {
        AnimatorSet::class.java.compatibleDeclaredField("mLastFrameTime").apply { isAccessible = true }
    }.getOrNull()

    /**
     * Stands in for the stock Function1 so each invoke can be routed through runFrame, which gets
     * a proceed function that calls the stock callback.
     */
    class StockCallback(
        type: Class<*>,
        stock: Any,
        runFrame: (() -> Any?) -> Any?
    ) : AutoCloseable {
        @Volatile
        private var interception: ((() -> Any?) -> Any?)? = runFrame

        val replacement: Any = Proxy.newProxyInstance(
            type.classLoader,
            arrayOf(type)
        ) { proxy, method, args ->
            when (method.name) {
                "invoke" -> {
                    fun proceed(): Any? = try {
                        method.invoke(stock, *(args ?: error("Required value was null.")))
                    } catch (e: InvocationTargetException) {
                        // The stock callback's own exception is rethrown instead of the reflection
                        // wrapper.
                        throw e.targetException
                    }
                    val interception = this.interception
                    if (interception == null) proceed() else interception(::proceed)
                }
                "equals" -> proxy === args?.firstOrNull()
                "hashCode" -> System.identityHashCode(proxy)
                "toString" -> stock.toString()
                else -> error("Unexpected stock opening callback ${method.name}")
            }
        }

        override fun close() {
            // After close, invokes go straight to the stock callback.
            interception = null
        }
    }

    /**
     * Returns null when the stock object is not a Function1 or either frame-time field could not
     * be opened.
     */
    fun wrapStockCallback(
        stock: Any,
        runFrame: (() -> Any?) -> Any?
    ): StockCallback? =
        if (callback.isInstance(stock) &&
            firstPlatformFrame != null && lastPlatformFrame != null
        ) StockCallback(callback, stock, runFrame) else null

    /**
     * A tick is returned only if the set's last frame time is positive and equals this frame in
     * whole milliseconds: frameNanos 16_700_400_000 needs a stored 16700.
     */
    fun stockTick(animator: AnimatorSet, frameNanos: Long): Tick? {
        val frame = lastPlatformFrame?.getLong(animator) ?: return null
        val tick = Tick(frameNanos, frame)
        return tick.takeIf { frame > 0L && frame == frameNanos / 1_000_000 }
    }

    /**
     * Returns the set's first frame as a tick: null if it is not in 1..tick.platformMillis, the
     * given tick itself when they match, or else a tick whose nanos are the first frame's millis
     * scaled up, e.g. 16650 gives Tick(16_650_000_000, 16650).
     */
    fun stockOrigin(animator: AnimatorSet, tick: Tick): Tick? {
        val frame = firstPlatformFrame?.getLong(animator) ?: return null
        return when {
            frame !in 1..tick.platformMillis -> null
            frame == tick.platformMillis -> tick
            else -> Tick(frame * 1_000_000, frame)
        }
    }

    fun timing(reference: AnimatorSet): Timing = Timing(reference)

    fun prepare(
        context: Context,
        snapshot: LauncherWindowGeometry.Snapshot,
        timing: Timing,
        expectedChildren: Int,
        onFrame: (LauncherWindowGeometry.Frame) -> Unit,
        onEnd: () -> Unit
    ): Playback? {
        val animator = AnimatorSet()
        // The geometry copy is tied to this animator, and the listener and readOpeningIcon read
        // its output.
        val data = geometry.copyForAnimation(snapshot, animator)
        val player = newPlayer.newInstance(
            context,
            data.input,
            data.output,
            data.params,
            data.screen,
            newTracking.newInstance(),
            false,
            false
        )
        // Each invoke reads the current output geometry and returns the loaded Unit instance as
        // the Function1 result.
        val listener = Proxy.newProxyInstance(callback.classLoader, arrayOf(callback)) { proxy, method, args ->
            when (method.name) {
                "invoke" -> {
                    onFrame(geometry.readOutput(data.output))
                    resultUnit
                }
                "equals" -> proxy === args?.firstOrNull()
                "hashCode" -> System.identityHashCode(proxy)
                "toString" -> "One UI opening frame listener"
                else -> null
            }
        }
        play.invoke(player, listener)
        // play must have added exactly the expected number of children; a zero expectation is
        // always refused.
        if (animator.childAnimations.size != expectedChildren || expectedChildren == 0) return null
        animator.startDelay = timing.startDelay
        // A negative reference duration leaves the duration the set got from play.
        if (timing.duration >= 0) animator.duration = timing.duration
        timing.interpolator?.let { animator.interpolator = it }
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) = onEnd()
        })
        return Playback(animator) { geometry.readOpeningIcon(data.output) }
    }

    private companion object {
        const val NANOS_PER_MILLI = 1_000_000L
    }
}
