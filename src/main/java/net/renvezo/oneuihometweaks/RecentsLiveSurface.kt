/*
 * Makes a recents card show the live app surface in place of the task snapshot the launcher would
 * draw there. bind uses reflection to collect the closing app's leash, the recents leash, the
 * card's scene view and the player's viewport-to-leash matrix. It then registers a pre-draw
 * listener and binds the blur. For the bound scene only, the draw hook runs render on each frame.
 * render builds the card geometry, schedules a surface transaction that sets matrix, crop, radius,
 * alpha and layer, and erases the snapshot paint. When state stops matching, the listener and
 * render either call the unsupported callback or hide the app surface. clear resets all shared
 * state, and uninstall also removes the hook.
 */
package net.renvezo.oneuihometweaks

import android.graphics.Bitmap
import android.graphics.BlendMode
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.os.Build
import android.view.Display
import android.view.SurfaceControl
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt
import net.renvezo.oneuihometweaks.compat.DexSymbols
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredField
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredMethod
import net.renvezo.oneuihometweaks.compat.compatibleField
import net.renvezo.oneuihometweaks.compat.compatibleMethod

/**
 * The draw hook and the pre-draw listener invoke unsupported, but bind never does; bind reports
 * failure by returning false.
 */
internal class RecentsLiveSurface(
    loader: ClassLoader?,
    private val unsupported: Runnable
) {
    private val blur = RecentsLiveBlur(loader)
    private val taskType = DexSymbols.findClass(
        "com.honeyspace.ui.honeypots.tasklist.presentation.TaskView", false, loader,
    )
    private val taskId = taskType.compatibleMethod("getFirstTaskId")
    private val taskScene = taskType.compatibleMethod("getTaskSceneView")
    private val sceneClass = DexSymbols.findClass(
        HookCompatibility.taskSceneView(Build.VERSION.SDK_INT),
        false,
        loader,
    )
    private val paints = sceneClass.compatibleMethod("getForegroundPaints")
    private val hasTaskId = sceneClass.compatibleMethod("hasTaskId", Int::class.javaPrimitiveType!!)
    private val tiltPath = sceneClass.compatibleDeclaredMethod(
        "createTiltPath",
        RectF::class.java,
        FloatArray::class.java,
        PointF::class.java,
        Double::class.javaPrimitiveType!!,
    ).apply { isAccessible = true }
    private val tilt = sceneClass.compatibleMethod("getTiltRadian")
    private val sceneData = sceneClass.compatibleMethod("getTaskSceneData")
    private val snapshotClass = DexSymbols.findClass(
        HookCompatibility.taskSceneData(Build.VERSION.SDK_INT),
        false,
        loader,
    )
    private val bitmap = snapshotClass.compatibleMethod("getThumbnail")
    private val snapshotScale = snapshotClass.compatibleMethod("getScale")
    private val snapshotRotation = snapshotClass.compatibleMethod("getRotation")
    private val realSnapshot = snapshotClass.compatibleMethod("isRealSnapshot")
    private val locked = snapshotClass.compatibleMethod("getAppLocked")
    /**
     * render resets and refills these matrices and arrays on every frame, so they hold only the
     * latest frame's values.
     */
    private val shaderMatrix = Matrix()
    private val sceneMatrix = Matrix()
    private val outputMatrix = Matrix()
    private val shaderValues = FloatArray(9)
    private val sceneValues = FloatArray(9)
    private val outputValues = FloatArray(9)
    private val geometryWorkspace = RecentsLiveGeometry.Workspace()
    private val managerType = DexSymbols.findClass(
        "com.honeyspace.gesture.recentsanimation.RecentsAnimationManager", false, loader,
    )
    private val updater = managerType.compatibleDeclaredField("leashUpdater").apply { isAccessible = true }
    private val player = managerType.compatibleDeclaredField("appPlayer").apply { isAccessible = true }
    private val updaterTargets = DexSymbols.findClass(
        "com.honeyspace.gesture.recentsanimation.LeashUpdater", false, loader,
    ).compatibleMethod("getTargets")
    private val targetsClass = DexSymbols.findClass(
        "com.honeyspace.sdk.transition.TransitionTargets", false, loader,
    )
    private val recent = targetsClass.compatibleMethod("getRecentTarget")
    private val apps = targetsClass.compatibleMethod("getApps")
    private val mode = targetsClass.compatibleMethod("getTargetMode")
    private val releaseCheck = targetsClass.compatibleMethod(
        "addReleaseCheck",
        DexSymbols.findClass("com.honeyspace.sdk.transition.TransitionTargets\$ReleaseCheck", false, loader),
    )
    private val playerBasis = DexSymbols.findClass(
        "com.honeyspace.transition.anim.floating.Player", false, loader,
    ).compatibleMethod("getHomeToWindowMatrix")
    private val transactionClass = DexSymbols.findClass(
        "com.honeyspace.transition.utils.SurfaceTransaction", false, loader,
    )
    private val propertiesClass = DexSymbols.findClass(
        "com.honeyspace.transition.utils.SurfaceTransaction\$SurfaceProperties", false, loader,
    )
    private val transaction = transactionClass.getConstructor()
    private val forSurface = transactionClass.compatibleMethod("forSurface", SurfaceControl::class.java)
    private val setMatrix = propertiesClass.compatibleMethod("setMatrix", Matrix::class.java)
    private val setCrop = propertiesClass.compatibleMethod("setWindowCrop", android.graphics.Rect::class.java)
    private val setRadius = propertiesClass.compatibleMethod("setCornerRadius", Float::class.javaPrimitiveType!!)
    private val setAlpha = propertiesClass.compatibleMethod("setAlpha", Float::class.javaPrimitiveType!!)
    private val show = propertiesClass.compatibleMethod("setShow")
    private val getTransaction = transactionClass.compatibleMethod("getTransaction")
    private val rawTransaction = DexSymbols.findClass(
        "com.android.systemui.shared.launcher.ScTransactionCompat", false, loader,
    ).compatibleField("mTransaction")
    private val relativeLayer = SurfaceControl.Transaction::class.java.compatibleMethod(
        "setRelativeLayer",
        SurfaceControl::class.java,
        SurfaceControl::class.java,
        Int::class.javaPrimitiveType!!,
    )
    private val applierClass = DexSymbols.findClass(
        "com.honeyspace.transition.utils.SurfaceTransactionApplier", false, loader,
    )
    private val applier = applierClass.getConstructor(View::class.java)
    private val schedule = applierClass.compatibleMethod("scheduleApply", transactionClass)
    /**
     * Replaces the snapshot paint on live frames; the CLEAR blend mode erases the card's pixels,
     * so the app leash layered beneath the recents leash shows through.
     */
    private val clear = Paint(Paint.ANTI_ALIAS_FLAG).apply { blendMode = BlendMode.CLEAR }

    private var scene: View? = null
    private var root: View? = null
    private var source: Rect? = null
    private var sourceSpace: RecentsCardSpace.Space? = null
    /**
     * A copy of the player's home-to-window matrix. It is applied after the output matrix when the
     * leash matrix is set.
     */
    private var viewportToLeash: Matrix? = null
    private var viewportWidth = 0
    private var viewportHeight = 0
    private var viewportRotation = 0
    private var expectedTaskId = 0
    /**
     * Set by suspendVisual after the leash alpha drops to 0. render clears it on the next
     * scheduled frame, and clear restores alpha 1 directly.
     */
    private var visualSuspended = false
    private var appLeash: SurfaceControl? = null
    private var recentsLeash: SurfaceControl? = null
    private var syncApplier: Any? = null
    private var logged = false
    /**
     * Set while render runs, so that a nested draw on the same scene passes through unchanged.
     */
    private var updating = false
    private var perspectiveSamples = 0
    /**
     * Key of the last scheduled frame. A null value forces the next frame to send a full
     * transaction.
     */
    private var lastGeometry: String? = null

    /**
     * Hooks the scene's draw(Canvas, List, List, List, PointF) and acts before it runs, only for
     * the currently bound scene.
     */
    private val drawHook = ModernHook.hookMethod(
        sceneClass.compatibleMethod(
            "draw",
            Canvas::class.java,
            List::class.java,
            List::class.java,
            List::class.java,
            PointF::class.java,
        ),
        object : ModernHook.Callback() {
            override fun beforeHookedMethod(param: ModernHook.Param) {
                val current = scene
                if (current == null || param.thisObject !== current || updating) return
                runCatching {
                    // Only the draw pass that uses the scene's own foreground paint list is
                    // handled; other passes draw untouched.
                    if (param.args[1] !== paints.invoke(current)) return
                    updating = true
                    try {
                        when (render(param.args)) {
                            Draw.INVALID -> unsupported.run()
                            // The paint list stays as it is, so the launcher draws the snapshot
                            // while suspendVisual keeps the app leash hidden.
                            Draw.SNAPSHOT -> Unit
                            // The app surface shows the content, so the snapshot paint draws nothing.
                            Draw.LIVE -> param.args[1] = java.util.List.of(clear)
                        }
                    } finally {
                        updating = false
                    }
                }.onFailure {
                    // Any exception from reflection or render lands here, so the flag is reset and
                    // the binding is reported unsupported.
                    updating = false
                    HookEntry.log("RECENTS_LIVE_SURFACE_ERROR $it")
                    unsupported.run()
                }
            }
        }
    )

    /**
     * Returns true only when every check passes. clear runs first, so a previous binding is
     * dropped even when this one fails.
     */
    fun bind(manager: Any?, target: View?, closingId: Int): Boolean {
        clear()
        target ?: return false
        // Only a laid-out view on the default display is accepted.
        if (target.display?.displayId != Display.DEFAULT_DISPLAY || target.width <= 0 || target.height <= 0) {
            return false
        }
        val updaterValue = player.get(manager) ?: return false
        val holder = updater.get(manager) ?: return false
        val targets = updaterTargets.invoke(holder)
        val recentValue = recent.invoke(targets) ?: return false
        val mode = mode.invoke(targets) as Int
        // Exactly one app target in the current mode, and it must be the closing task.
        var app: Any? = null
        // Targets in other modes are skipped. A second target in the current mode, or one whose
        // taskId is not closingId, fails the bind. For example, two matching app targets return
        // false even when the first one was the closing task.
        for (value in apps.invoke(targets) as Array<*>) {
            value!!
            val fields = value.javaClass
            if (fields.compatibleField("mode").getInt(value) != mode) continue
            if (app != null || fields.compatibleField("taskId").getInt(value) != closingId) return false
            app = value
        }
        val selected = app ?: return false
        source = android.graphics.Rect(selected.javaClass.compatibleField("sourceContainerBounds")
            .get(selected) as android.graphics.Rect?)
        viewportToLeash = Matrix(playerBasis.invoke(updaterValue) as Matrix?)
        val matrixValues = FloatArray(9)
        viewportToLeash!!.getValues(matrixValues)
        // The card space is resolved from the viewport size and rotation, the source size and the
        // player matrix values.
        sourceSpace = RecentsLeashSpace.resolve(
            RecentsCardSpace.Space(target.width, target.height, target.display.rotation),
            source!!.width(),
            source!!.height(),
            matrixValues,
        )
        // The source must start at the origin, because the crop built in render is clamped against
        // these edges.
        if (source!!.left != 0 || source!!.top != 0) return false
        appLeash = selected.javaClass.compatibleField("leash").get(selected) as SurfaceControl?
        recentsLeash = recentValue.javaClass.compatibleField("leash").get(recentValue) as SurfaceControl?
        scene = find(target, closingId)
        if (scene == null || !appLeash!!.isValid || !recentsLeash!!.isValid) {
            clear()
            return false
        }
        // The same snapshot checks run again on every frame in render: exactly one real, unlocked
        // snapshot that has a bitmap.
        val data = sceneData.invoke(scene) as MutableList<*>
        if (data.size != 1 || realSnapshot.invoke(data[0]) != true ||
            locked.invoke(data[0]) == true || bitmap.invoke(data[0]) !is Bitmap
        ) {
            clear()
            return false
        }
        // These viewport values are what the pre-draw listener compares against to detect a
        // rotation or resize.
        expectedTaskId = closingId
        root = target
        viewportWidth = target.width
        viewportHeight = target.height
        viewportRotation = target.display.rotation
        // root is already set at this point, so a blur failure followed by clear also removes this
        // listener.
        target.viewTreeObserver.addOnPreDrawListener(preDraw)
        if (!blur.bind(target, appLeash)) {
            clear()
            return false
        }
        // The applier is built on the launcher view and registered with the targets. All later
        // transactions are scheduled through it.
        syncApplier = applier.newInstance(target)
        releaseCheck.invoke(targets, syncApplier)
        // Invalidating both views makes the draw hook run render without waiting for other
        // changes.
        target.invalidate()
        scene?.invalidate()
        HookEntry.log(
            "RECENTS_LIVE_SURFACE_BOUND viewport=${viewportWidth}x$viewportHeight " +
                "rotation=$viewportRotation source=${source!!.width()}x${source!!.height()} basis=$viewportToLeash"
        )
        return true
    }

    /**
     * Depth-first search that skips views which are not visible and stops beyond depth 32. It
     * returns the scene of the first task view whose first task id equals id.
     */
    private fun find(view: View, id: Int, depth: Int = 0): View? {
        if (depth > 32 || view.visibility != View.VISIBLE) return null
        if (taskType.isInstance(view) && taskId.invoke(view) as Int? == id) {
            return taskScene.invoke(view) as View?
        }
        if (view !is ViewGroup) return null
        for (index in 0 until view.childCount) {
            find(view.getChildAt(index), id, depth + 1)?.let { return it }
        }
        return null
    }

    /**
     * args[1] is the paint list, args[2] and args[3] the per-card lists whose single entries feed
     * the tilt path, and args[4] the point passed with them.
     */
    private fun render(args: Array<Any?>): Draw {
        val current = scene!!
        val currentPaints = args[1] as MutableList<*>?
        val fill = if (
            !root!!.isAttachedToWindow || !current.isShown || current.rootView !== root ||
            !appLeash!!.isValid || !recentsLeash!!.isValid || currentPaints!!.size != 1
        ) null else currentPaints[0] as? Paint
        if (fill?.shader == null) return Draw.INVALID
        val data = sceneData.invoke(current) as MutableList<*>?
        if (!(hasTaskId.invoke(current, expectedTaskId) as Boolean)) return Draw.INVALID
        if (data!!.size != 1 || realSnapshot.invoke(data[0]) != true || locked.invoke(data[0]) == true) {
            return Draw.INVALID
        }
        val bitmap = bitmap.invoke(data[0]) as? Bitmap ?: return Draw.INVALID
        val scale = (snapshotScale.invoke(data[0]) as Number).toFloat()

        // The shader's local matrix and the scene's global transform are the inputs from which
        // compose builds the card's output geometry.
        shaderMatrix.reset()
        fill.shader.getLocalMatrix(shaderMatrix)
        sceneMatrix.reset()
        current.transformMatrixToGlobal(sceneMatrix)
        shaderMatrix.getValues(shaderValues)
        sceneMatrix.getValues(sceneValues)
        val geometry = try {
            RecentsLiveGeometry.compose(
                sourceSpace!!,
                bitmap.width,
                bitmap.height,
                snapshotRotation.invoke(data[0]) as Int,
                scale.toDouble(),
                shaderValues,
                sceneValues,
                geometryWorkspace,
            )
        } catch (card: RecentsLiveGeometry.PerspectiveCard) {
            // The card cannot be shown as a flat surface here, so the app leash is hidden and the
            // launcher's snapshot is drawn instead.
            suspendVisual("RECENTS_LIVE_NATIVE_PERSPECTIVE app continues drawing")
            return Draw.SNAPSHOT
        }
        requireNotNull(geometry)
        // An affine 3x3 in row-major order. Entries 6 and 7 keep their zero initial value, and
        // entry 8 is 1.
        outputMatrix.setValues(outputValues.apply {
            this[0] = geometry.a.toFloat(); this[1] = geometry.c.toFloat(); this[2] = geometry.tx.toFloat()
            this[3] = geometry.b.toFloat(); this[4] = geometry.d.toFloat(); this[5] = geometry.ty.toFloat()
            this[8] = 1f
        })

        val localX = args[2] as MutableList<*>
        @Suppress("UNCHECKED_CAST")
        val localY = args[3] as MutableList<FloatArray>
        if (localX.size != 1 || localY.size != 1) return Draw.INVALID
        // The outline is rebuilt through the scene's own tilt-path function and copied, so
        // transforming it leaves the scene's path unchanged.
        val localPath = Path(tiltPath.invoke(current, localX[0], localY[0], args[4], tilt.invoke(current)) as Path?)

        // Crop in source space: the card's outline mapped back through the output transform.
        fun Path.inSource(): Rect? {
            val inverse = Matrix()
            if (!outputMatrix.invert(inverse)) return null
            val content = Matrix()
            content.setConcat(inverse, sceneMatrix)
            val bounds = Path(this).apply { transform(content) }
            val area = RectF()
            bounds.computeBounds(area, true)
            if (!area.intersect(RectF(source))) return null
            return Rect(
                max(source!!.left, floor(area.left).toInt()),
                max(source!!.top, floor(area.top).toInt()),
                min(source!!.right, ceil(area.right).toInt()),
                min(source!!.bottom, ceil(area.bottom).toInt()),
            )
        }

        // Skip the transaction when nothing changed since the last applied frame.
        val guard = outputMatrix.toString() + localX[0] + localY[0].contentToString()
        // Blur validity is checked before the unchanged-frame shortcut, so a frame that repeats
        // its geometry can still fail.
        if (!blur.valid()) return Draw.INVALID
        if (guard == lastGeometry) return Draw.LIVE
        val bounds = localPath.inSource() ?: return Draw.INVALID
        // Only values[0] is sent, as a single corner radius, so all eight entries must be finite
        // and within 0.1 of it. For example, 24 and 24.05 pass, while one entry of 30 gives
        // INVALID.
        val values = localY[0] as? FloatArray
        if (values == null || values.size != 8 ||
            values.any { !it.isFinite() || abs(it - values[0]) > 0.1 }
        ) return Draw.INVALID
        // counterScale is the square root of the area factor of the output transform relative to
        // the scene. If the output halves both axes, the determinant is 0.25 and counterScale is
        // 0.5, so a radius of 24 becomes 48 in source units.
        val radiusTransform = Matrix()
        if (!sceneMatrix.invert(radiusTransform)) return Draw.INVALID
        val scaleX = Matrix().apply { setConcat(radiusTransform, outputMatrix) }
        val descriptor = FloatArray(9).also(scaleX::getValues)
        val counterScale =
            sqrt(abs(descriptor[0] * descriptor[4] - descriptor[1] * descriptor[3]).toDouble()).toFloat()
        if (!counterScale.isFinite() || counterScale <= 0f) return Draw.INVALID
        // One transaction sets the leash matrix, crop, radius, full alpha and show. It puts the
        // app leash one layer below the recents leash, adds the blur and is then scheduled on the
        // view's applier.
        transaction.newInstance().let {
            forSurface.invoke(it, appLeash).run {
                setMatrix.invoke(this, Matrix().apply { setConcat(viewportToLeash, outputMatrix) })
                setCrop.invoke(this, bounds)
                setRadius.invoke(this, values[0] / counterScale)
                setAlpha.invoke(this, 1f)
                show.invoke(this)
            }
            (rawTransaction.get(getTransaction.invoke(it)) as SurfaceControl.Transaction?).also { transactionValue ->
                relativeLayer.invoke(transactionValue, appLeash, recentsLeash, -1)
                blur.apply(transactionValue!!)
            }
            schedule.invoke(syncApplier, it)
        }
        // The key is stored only after scheduling, so a frame that throws is sent again on the
        // next draw.
        lastGeometry = guard
        if (visualSuspended) {
            visualSuspended = false
            HookEntry.log("RECENTS_LIVE_RESUMED native geometry available")
        }
        if (!logged) {
            logged = true
            HookEntry.log("RECENTS_LIVE_SURFACE_DRAW matrix=$outputMatrix")
        }
        return Draw.LIVE
    }

    /**
     * LIVE means the app leash is shown and the snapshot erased, SNAPSHOT means the launcher draws
     * normally, and INVALID triggers the unsupported callback.
     */
    private enum class Draw { LIVE, SNAPSHOT, INVALID }

    // Hides the app surface while the launcher falls back to drawing the snapshot.
    private fun suspendVisual(reason: String) {
        // Repeated calls do nothing until render or clear resets the flag. Because lastGeometry is
        // cleared, the next live frame resends alpha 1 even when its geometry is unchanged.
        if (visualSuspended) return
        val value = transaction.newInstance()
        val properties = forSurface.invoke(value, appLeash)
        blur.restore(rawTransaction.get(getTransaction.invoke(value)) as SurfaceControl.Transaction)
        setAlpha.invoke(properties, 0f)
        schedule.invoke(syncApplier, value)
        visualSuspended = true
        lastGeometry = null
        HookEntry.log(reason)
    }

    /**
     * Works when nothing is bound, since every field is nullable. A hidden leash gets alpha 1
     * applied immediately through its own transaction, because the applier is dropped below.
     */
    fun clear() {
        val leash = appLeash
        if (visualSuspended && leash?.isValid == true) {
            runCatching {
                SurfaceControl.Transaction().use {
                    it.setAlpha(leash, 1f).apply()
                }
            }.onFailure { HookEntry.log("RECENTS_LIVE_ALPHA_RESTORE_ERROR $it") }
        }
        visualSuspended = false
        root?.let { if (it.viewTreeObserver.isAlive) it.viewTreeObserver.removeOnPreDrawListener(preDraw) }
        blur.clear()
        root?.invalidate()
        scene = null
        root = null
        recentsLeash = null
        appLeash = null
        source = null
        viewportToLeash = null
        sourceSpace = null
        syncApplier = null
        logged = false
        lastGeometry = null
    }

    /**
     * The listener always returns true, so drawing proceeds. A viewport or leash change ends the
     * binding, while a hidden or moved scene only suspends the visual.
     */
    private val preDraw = ViewTreeObserver.OnPreDrawListener {
        val current = root ?: return@OnPreDrawListener true
        runCatching {
            val geometryChanged = !current.isAttachedToWindow || current.width != viewportWidth ||
                current.height != viewportHeight || current.display == null ||
                current.display.rotation != viewportRotation
            val owningChanged = appLeash?.isValid != true || recentsLeash?.isValid != true
            // A null scene counts as hidden, so every pre-draw retries the search until the card
            // is found again.
            val surfaceHidden = !geometryChanged && !owningChanged && (
                scene?.let { !it.isAttachedToWindow || !it.isShown || it.rootView !== current } != false ||
                    hasTaskId.invoke(scene, expectedTaskId) != true
                )
            if (!geometryChanged && !owningChanged && !surfaceHidden) return@OnPreDrawListener true
            if (geometryChanged || owningChanged) {
                unsupported.run()
            } else {
                suspendVisual("RECENTS_LIVE_OFFSCREEN app continues drawing")
                val remapped = find(current, expectedTaskId)
                scene = remapped
                remapped?.invalidate()
            }
        }.onFailure {
            HookEntry.log("RECENTS_LIVE_VALIDATION_ERROR $it")
            unsupported.run()
        }
        true
    }

    /**
     * clear runs before the hook is removed, so a hidden app leash gets its alpha back.
     */
    fun uninstall() {
        clear()
        drawHook.unhook()
    }
}
