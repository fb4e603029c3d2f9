/*
 * Recomputes a stock launcher window-opening animation through reflection, from data captured out
 * of the running stock player. snapshot copies the player's input and output data, tracking
 * offsets and screen size. copyForAnimation rebuilds fresh input and output instances from that
 * snapshot, and SpringCalculator.prepare passes them to a newly constructed stock spring
 * calculator, wrapped in Calculator. Each Calculator.update drives that calculator with adjusted
 * bounds and reads its output object back as a Frame, which can also be projected onto the icon
 * plane. Spring seeds can be read from the stock animation's calculator and installed into the new
 * one, so both start from the same insets and radius difference.
 */
package net.renvezo.oneuihometweaks

import android.animation.AnimatorSet
import android.content.Context
import android.graphics.Rect
import android.graphics.RectF
import java.lang.reflect.Field
import java.lang.reflect.Method
import kotlin.math.abs
import net.renvezo.oneuihometweaks.compat.DexSymbols
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredField
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredMethod

/**
 * player is the stock animation player class whose fields and methods are read. input is the input
 * data class that is rebuilt through its declared constructor. Every lookup runs once in the
 * initializers, so later calls only read, invoke or construct.
 */
internal class LauncherWindowGeometry(
    private val player: Class<*>,
    input: Class<*>,
) {
    /**
     * The output data class is taken from this field's declared type, not looked up by name.
     */
    private val outputField = player.field("outputData")
    private val output: Class<*> = outputField.type
    private val params = player.field("appTransitionParams")
    private val tracking = player.field("trackingData")
    private val isWidget = player.field("isWidget")
    private val getScreenSize = player.compatibleDeclaredMethod("getScreenSize")
    private val getRelayer = player.compatibleDeclaredMethod("getSpringRelayer")
    /**
     * These getters are resolved on the declared type of the trackingData field and invoked on its
     * current value in readTracking.
     */
    private val offsetX = tracking.type.compatibleDeclaredMethod("getOffsetX")
    private val offsetY = tracking.type.compatibleDeclaredMethod("getOffsetY")
    private val targetScale = tracking.type.compatibleDeclaredMethod("getTargetScale")

    // Field order matches the declared constructor parameter order of the input data class.
    private val inputFields = input.fieldsInOrder(
        "animatorSet",
        "startRect",
        "endRect",
        "cropRect",
        "startCornerRadius",
        "endCornerRadius",
        "isForward",
        "startWindowAlpha",
        "fgAlpha",
        "needTopWindowOnly",
        "isTranslucent",
        "isMultiTargets",
        "catchRunnable",
        "animSetEndRunnable",
        "startRotation",
        "endRotation",
        "progressCallback",
        "startFromLock",
        "startFromExtraDisplay",
    )
    /**
     * The constructor is matched by the listed field types in list order. Snapshot values are
     * later passed to it by position, and copyForAnimation overwrites slot 0, which must stay
     * animatorSet.
     */
    private val inputConstructor = input.getDeclaredConstructor(*inputFields.map { it.type }.toTypedArray())
    private val isMultiTarget = input.field("isMultiTargets")
    private val translucent = input.field("isTranslucent")

    // Field order matches the declared constructor parameter order of the output data class.
    private val outputFields = output.fieldsInOrder(
        "x",
        "width",
        "y",
        "height",
        "scale",
        "containerScale",
        "bgWidth",
        "bgHeight",
        "cropRect",
        "contentsInsets",
        "positionProgress",
        "containerAlpha",
        "fgAlpha",
        "fgScaleOffset",
        "bgAlpha",
        "radius",
        "outlineOffset",
        "radiusProgress",
        "currentRectF",
        "windowAlpha",
        "fvRealRect",
        "progress",
        "rotation",
        "shadowRadius",
        "headerDiff",
    )
    /**
     * Snapshot outputs are stored in this list's order and passed to this constructor by position.
     */
    private val outputConstructor = output.getDeclaredConstructor(*outputFields.map { it.type }.toTypedArray())

    /**
     * These single-field handles feed readOutput, readOpeningIcon and projectSurfaces; they are
     * separate from the ordered constructor list.
     */
    private val cx = output.field("x")
    private val cy = output.field("y")
    private val crop = output.field("cropRect")
    private val scale = output.field("scale")
    private val alpha = output.field("windowAlpha")
    private val radius = output.field("radius")
    private val shadow = output.field("shadowRadius")
    private val foregroundAlpha = output.field("fgAlpha")
    private val foregroundScale = output.field("fgScaleOffset")
    private val groupAlpha = output.field("containerAlpha")
    private val groupScale = output.field("containerScale")
    private val currentBounds = output.field("currentRectF")
    private val backgroundWidth = output.field("bgWidth")
    private val backgroundHeight = output.field("bgHeight")
    private val backgroundAlpha = output.field("bgAlpha")
    private val outlineOffset = output.field("outlineOffset")
    private val rotation = output.field("rotation")
    private val progress = output.field("progress")

    /**
     * Returns null for widget launches, multi-target or translucent inputs, a screen size that is
     * not exactly two positive values, unreadable tracking, or missing output data or params. Rect
     * and RectF values are copied, so later changes by the stock player do not reach the snapshot.
     * Other values are kept by reference.
     */
    fun snapshot(owner: Any, stockInput: Any): Snapshot? {
        if (isWidget.getBoolean(owner)) return null
        if (isMultiTarget.getBoolean(stockInput)) return null
        if (translucent.getBoolean(stockInput)) return null
        val screenSize = (getScreenSize.invoke(owner) as IntArray).copyOf()
        if (screenSize.size != 2 || screenSize.any { it <= 0 }) return null
        val live = readTracking(owner) ?: return null
        val outputData = outputField.get(owner) ?: return null
        val transitionParams = params.get(owner) ?: return null
        // Animator and callbacks belong to the stock animation and are not carried over.
        val inputValues = inputFields.map { field ->
            when (field.name) {
                "catchRunnable", "animSetEndRunnable", "progressCallback", "animatorSet" -> null
                else -> copyValue(field.get(stockInput))
            }
        }.toTypedArray()
        // Output values keep outputFields order so they can be passed straight to
        // outputConstructor.
        val outputValues = outputFields.map { copyValue(it.get(outputData)) }.toTypedArray()

        // hasRelayer only records whether getSpringRelayer returned an object at capture time.
        return Snapshot(
            transitionParams,
            screenSize,
            inputValues,
            outputValues,
            live,
            getRelayer.invoke(owner) != null,
        )
    }

    /**
     * When offsets and scale equal previous, returns that same instance, so callers can keep one
     * object across frames. Missing tracking data or a non-finite target scale yields null.
     */
    fun readTracking(owner: Any, previous: Tracking? = null): Tracking? {
        val data = tracking.get(owner) ?: return null
        val x = offsetX.invoke(data) as Int
        val y = offsetY.invoke(data) as Int
        val targetScale = targetScale.invoke(data) as Float
        if (!targetScale.isFinite()) return null
        if (previous != null && previous.x == x && previous.y == y && previous.scale == targetScale) {
            return previous
        }
        return Tracking(x, y, targetScale)
    }

    /**
     * Each call builds independent instances and copies the rects again, so repeated animations
     * from one snapshot share no mutable rects. The snapshot stores null for the animator, so slot
     * 0 is filled with the given set, while the callbacks stay null.
     */
    fun copyForAnimation(snapshot: Snapshot, animatorSet: AnimatorSet = AnimatorSet()): AnimationData {
        val inputValues = snapshot.inputs.map { copyValue(it) }.toTypedArray()
        inputValues[0] = animatorSet
        val input = inputConstructor.newInstance(*inputValues)
        val outputData = outputConstructor.newInstance(*snapshot.outputs.map { copyValue(it) }.toTypedArray())
        return AnimationData(input, outputData, snapshot.transitionParams, snapshot.screen.copyOf())
    }

    fun springCalculator(loader: ClassLoader): SpringCalculator = SpringCalculator(loader)

    /**
     * The replay receives this geometry together with the input, output and params classes
     * resolved here.
     */
    fun openingReplay(loader: ClassLoader): LauncherOpenValueReplay {
        return LauncherOpenValueReplay(
            loader,
            this,
            inputConstructor.declaringClass,
            output,
            params.type,
        )
    }

    /**
     * Null when the player has no output data.
     */
    fun readStock(owner: Any): Frame? {
        val outputData = outputField.get(owner)
            ?: return null
        return readOutput(outputData)
    }

    fun readStockOpeningIcon(owner: Any): LauncherOpeningIconProjection.State? {
        val outputData = outputField.get(owner)
            ?: return null
        return readOpeningIcon(outputData)
    }

    /**
     * The bounds RectF is copied; every other value is a primitive read.
     */
    fun readOpeningIcon(data: Any): LauncherOpeningIconProjection.State {
        val frame = LauncherIconPlaneProjection.Frame(
            RectF(currentBounds.get(data) as RectF),
            groupScale.getFloat(data),
            foregroundScale.getFloat(data),
            backgroundWidth.getInt(data),
            backgroundHeight.getInt(data),
            foregroundAlpha.getFloat(data),
        )
        return LauncherOpeningIconProjection.State(
            frame,
            groupAlpha.getFloat(data),
            backgroundAlpha.getFloat(data),
            outlineOffset.getInt(data),
            scale.getFloat(data),
            radius.getFloat(data),
            rotation.getFloat(data),
        )
    }

    /**
     * x and y are shifted back by the crop origin times the scale, giving the uncropped window
     * position. For example, x 100, crop.left 20 and scale 0.5 give 90. The crop rect is copied,
     * so the Frame stays unchanged when the output object is reused.
     */
    fun readOutput(data: Any): Frame {
        val cropRect = crop.get(data) as Rect
        val frameScale = scale.getFloat(data)
        return Frame(
            cx.getFloat(data) - cropRect.left * frameScale,
            cy.getFloat(data) - cropRect.top * frameScale,
            Rect(cropRect),
            frameScale,
            alpha.getFloat(data),
            radius.getFloat(data),
            shadow.getFloat(data),
            foregroundAlpha.getFloat(data),
            foregroundScale.getFloat(data),
            groupAlpha.getFloat(data),
            groupScale.getFloat(data),
            progress.getFloat(data),
        )
    }

    /**
     * Only Rect and RectF are deep-copied; every other value is passed through unchanged.
     */
    private fun copyValue(value: Any?): Any? = when (value) {
        is RectF -> RectF(value)
        is Rect -> Rect(value)
        else -> value
    }

    /**
     * Every field handle is made accessible, because private members are read and written.
     */
    private fun Class<*>.field(name: String): Field =
        compatibleDeclaredField(name).apply { isAccessible = true }

    private fun Class<*>.fieldsInOrder(vararg names: String): List<Field> =
        names.map { field(it) }

    class AnimationData(
        val input: Any,
        val output: Any,
        val params: Any,
        val screen: IntArray,
    )

    /**
     * Wraps one stock spring calculator and the output object that was passed to its constructor.
     * The stock calculator is only driven through calculate and read back through outputData.
     * Tracking starts from the snapshot and can be replaced between frames.
     */
    inner class Calculator(
        private val stock: Any,
        private val outputData: Any,
        private val snapshot: Snapshot,
        private val calculate: Method,
        private val installSeed: ((SpringSeed) -> Unit)?,
    ) {
        /**
         * Reused by every update; its contents are overwritten on each call.
         */
        private val rect = RectF()
        private var tracking = snapshot.tracking

        /**
         * Throws IllegalStateException when the seed fields could not be resolved, because
         * installSeed is then null.
         */
        fun useStockSeed(seed: SpringSeed) {
            checkNotNull(installSeed).invoke(seed)
        }

        /**
         * Compares by data-class value and returns true only when the tracking actually changed.
         */
        fun useTracking(live: Tracking): Boolean {
            if (tracking == live) return false
            tracking = live
            return true
        }

        /**
         * Tracking is blended in by progress. With tracking scale 0.8 and progress 0.5, factor = 1
         * - 0.2 * 0.5 = 0.9, and the offsets are halved. After the offset, width and height shrink
         * toward the top-left corner. The frame is then read from the output object given to the
         * stock calculator's constructor.
         */
        fun update(bounds: RectF, progress: Float): Frame {
            val factor = 1f - (1f - tracking.scale) * progress
            rect.set(bounds)
            rect.offset(tracking.x * progress, tracking.y * progress)
            rect.right = rect.left + rect.width() * factor
            rect.bottom = rect.top + rect.height() * factor
            calculate.invoke(stock, rect, progress, -1f, 1f)
            return readOutput(outputData)
        }

        /**
         * Null whenever the icon projection returns null.
         */
        fun updateSurfaces(bounds: RectF, progress: Float, icon: LauncherIconPlaneProjection): SurfaceFrame? =
            projectSurfaces(update(bounds, progress), icon)

        /**
         * Current bounds are passed to the projection without copying. The icon alpha is
         * foreground alpha times group alpha, so 0.5 and 0.8 give 0.4.
         */
        fun projectSurfaces(window: Frame, icon: LauncherIconPlaneProjection): SurfaceFrame? {
            val bounds = currentBounds.get(outputData) as RectF
            val position = icon.project(
                LauncherIconPlaneProjection.Frame(
                    bounds,
                    window.groupScale,
                    window.foregroundScale,
                    backgroundWidth.getInt(outputData),
                    backgroundHeight.getInt(outputData),
                    window.foregroundAlpha * window.groupAlpha,
                )
            ) ?: return null
            return SurfaceFrame(window, position)
        }
    }

    /**
     * matches ignores shadowRadius and the foreground and group values, so frames that differ only
     * in those count as equal.
     */
    data class Frame(
        val x: Float,
        val y: Float,
        val crop: Rect,
        val scale: Float,
        val alpha: Float,
        val radius: Float,
        val shadowRadius: Float,
        val foregroundAlpha: Float,
        val foregroundScale: Float,
        val groupAlpha: Float,
        val groupScale: Float,
        val progress: Float,
    ) {
        // Compares with small tolerances to ignore float noise between frames.
        fun matches(other: Frame): Boolean =
            crop == other.crop &&
                abs(x - other.x) <= 0.02f &&
                abs(y - other.y) <= 0.02f &&
                abs(scale - other.scale) <= 1e-5f &&
                abs(alpha - other.alpha) <= 1e-6f &&
                abs(radius - other.radius) <= 0.02f &&
                abs(progress - other.progress) <= 1e-6f
    }

    /**
     * inputs and outputs are positional arrays in the constructor orders above, with null in the
     * animator and callback slots.
     */
    class Snapshot(
        val transitionParams: Any,
        val screen: IntArray,
        val inputs: Array<Any?>,
        val outputs: Array<Any?>,
        val tracking: Tracking,
        val hasRelayer: Boolean,
    )

    inner class SpringCalculator(loader: ClassLoader) {
        private val type: Class<*> = DexSymbols.findClass(
            "com.honeyspace.transition.anim.floating.calculator.SpringCalculator",
            loader,
        )
        /**
         * Boolean::class.java is the primitive boolean; prepare always passes false for it.
         */
        private val constructor = type.getDeclaredConstructor(
            Context::class.java,
            params.type,
            inputConstructor.declaringClass,
            output,
            IntArray::class.java,
            Boolean::class.java,
        )
        /**
         * Float::class.java resolves to the primitive float type, so this matches a
         * calculate(RectF, float, float, float) signature.
         */
        private val calculate = type.compatibleDeclaredMethod(
            "calculate",
            RectF::class.java,
            Float::class.java,
            Float::class.java,
            Float::class.java,
        )
        /**
         * Null when the seed fields cannot be found; seed capture then throws, and prepare builds
         * calculators without installSeed.
         */
        private val seedFields: SpringSeedFields? = runCatching { SpringSeedFields(type) }.getOrNull()

        /**
         * All fields are resolved once up front. This throws if seed fields are missing or if the
         * runner's calculator field is not the resolved SpringCalculator type. The returned
         * function yields a seed only when the owner's spring animator is the exact instance
         * passed as expectedAnimation.
         */
        fun captureStockSeed(loader: ClassLoader): (Any, Any) -> SpringSeed? {
            checkNotNull(seedFields)
            val animPlayerField = player.field("springAnimPlayer")
            val animatorField = animPlayerField.type.field("springAnimator")
            val runnerField = animPlayerField.type.field("springRunner")
            val runnerType = DexSymbols.findClass(animPlayerField.type.name + "\$SpringAnimRunner", loader)
            val calculatorField = runnerType.field("springCalculator")
            check(calculatorField.type == type)
            return lambda@{ owner, expectedAnimation ->
                val animPlayer = animPlayerField.get(owner) ?: return@lambda null
                // The identity check ties the seed to the animation the caller expects rather than
                // any later one.
                if (animatorField.get(animPlayer) !== expectedAnimation) return@lambda null
                val runner = runnerField.get(animPlayer) ?: return@lambda null
                // Requires the exact runner class; subclasses are rejected.
                if (runner.javaClass != runnerType) return@lambda null
                val calculator = calculatorField.get(runner) ?: return@lambda null
                readSeed(calculator)
            }
        }

        /**
         * Null when seed fields are unavailable or the radius delegate is not yet initialized.
         */
        internal fun readSeed(calculator: Any): SpringSeed? = seedFields?.read(calculator)

        /**
         * Each call gets fresh copies and a new AnimatorSet from copyForAnimation, so several
         * calculators can be built from one snapshot.
         */
        fun prepare(context: Context, snapshot: Snapshot): Calculator {
            val data = copyForAnimation(snapshot)
            val stock = constructor.newInstance(
                context,
                data.params,
                data.input,
                data.output,
                data.screen,
                false,
            )
            val fields = seedFields
            val installSeed: ((SpringSeed) -> Unit)? =
                if (fields != null) { seed -> fields.install(stock, seed) } else null
            return Calculator(stock, data.output, snapshot, calculate, installSeed)
        }
    }

    class SpringSeed(
        val insets: RectF,
        val radiusDiff: Float,
    )

    /**
     * radiusDiff is read and written through its Kotlin lazy delegate backing field.
     */
    private inner class SpringSeedFields(type: Class<*>) {
        private val insets = type.field("startContentsInset")
        private val radius = type.field("radiusDiff\$delegate")
        /**
         * isInitialized and getValue are looked up on the delegate field's declared type and
         * invoked on its current value.
         */
        private val initialized = radius.type.getMethod("isInitialized")
        private val value = radius.type.getMethod("getValue")

        // The delegate is replaced with an already-initialized lazy holding the seeded value.
        private val initializedLazy = Class.forName("kotlin.InitializedLazyImpl", false, radius.type.classLoader)
            .getDeclaredConstructor(Any::class.java)
            .apply { isAccessible = true }

        /**
         * Returns null while the lazy is uninitialized, so reading never triggers its computation.
         * The insets are copied.
         */
        fun read(calculator: Any): SpringSeed? {
            val startInsets = insets.get(calculator) as? RectF ?: return null
            val lazy = radius.get(calculator)
            if (initialized.invoke(lazy) != true) return null
            val radiusDiff = value.invoke(lazy) as? Float ?: return null
            return SpringSeed(RectF(startInsets), radiusDiff)
        }

        /**
         * The insets are copied in. Swapping in an initialized lazy makes radiusDiff return the
         * seed value without running its own initializer.
         */
        fun install(calculator: Any, seed: SpringSeed) {
            insets.set(calculator, RectF(seed.insets))
            radius.set(calculator, initializedLazy.newInstance(seed.radiusDiff))
        }
    }

    data class SurfaceFrame(
        val window: Frame,
        val icon: LauncherIconPlaneProjection.Position,
    ) {
        /**
         * Requires the window frames to match and also compares the icon position, scales and
         * alpha, with the same tolerance for each kind of value as Frame.matches.
         */
        fun matches(other: SurfaceFrame): Boolean {
            val otherIcon = other.icon
            return window.matches(other.window) &&
                abs(icon.x - otherIcon.x) <= 0.02f &&
                abs(icon.y - otherIcon.y) <= 0.02f &&
                abs(icon.scaleX - otherIcon.scaleX) <= 1e-5f &&
                abs(icon.scaleY - otherIcon.scaleY) <= 1e-5f &&
                abs(icon.alpha - otherIcon.alpha) <= 1e-6f
        }
    }

    /**
     * Value equality here drives both readTracking's reuse of previous and
     * Calculator.useTracking's change check.
     */
    data class Tracking(
        val x: Int,
        val y: Int,
        val scale: Float,
    )
}
