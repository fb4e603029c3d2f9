/*
 * Mirrors a launcher icon view group into hidden SurfaceControl layers so an app-opening animation
 * can draw the icon on surfaces rather than through the view. The group must have two children:
 * child 0 supplies the background and child 1 the foreground. refresh checks both drawables and
 * captures them as sources. It then reserves layers through prepareOnWorker, which reports back by
 * posting acceptLayers to main, and uploads each bitmap into a buffer. Once every needed buffer is
 * ready, bindOnStockFrame merges a transaction into the stock frame and hides the view. close
 * hides the layers on a later draw and frees them after that commit or after a timeout.
 */
package net.renvezo.oneuihometweaks

import android.graphics.Bitmap
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.hardware.DataSpace
import android.hardware.HardwareBuffer
import android.os.Handler
import android.os.Trace
import android.view.AttachedSurfaceControl
import android.view.Display
import android.view.Gravity
import android.view.SurfaceControl
import android.view.ViewGroup
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredMethod

/**
 * prepareOnWorker schedules a block and returns whether it was accepted. upload receives a bitmap
 * and an optional filter, calls back with a buffer or null, and returns whether the request was
 * issued.
 */
internal class LauncherOpeningIconSurface(
    val owner: Any,
    val group: ViewGroup,
    private val main: Handler,
    private val prepareOnWorker: (() -> Unit) -> Boolean,
    prewarmedLayers: LayerReservation? = null,
    private val upload: (Bitmap, ColorFilter?, (LauncherIconBuffer?) -> Unit) -> Boolean,
) {
    /**
     * The front slot holds the foreground from child 1, and the back slot holds the background
     * from child 0.
     */
    private val front = Slot()
    private val back = Slot()
    private val writer = LauncherOpeningSurfaceWriter()
    /**
     * A reservation passed in is used instead of scheduling a new allocation. This field is
     * cleared once its layers are taken or the reservation is closed.
     */
    private var layerReservation = prewarmedLayers
    /**
     * Holds layers taken from the reservation that are not yet bound. After a successful bind,
     * layers points to this same object.
     */
    private var allocated: LauncherOpeningSurfaceWriter.Layers? = null
    private val hiddenLayers = LauncherOpeningIconCommit(
        "OneUI open hidden layers committed",
    )
    /**
     * The root surface the layers were reparented under. isAttached compares against it, so moving
     * the view to another window counts as detached.
     */
    private var root: AttachedSurfaceControl? = null
    private var closed = false
    /**
     * Remembers the previous reason so the trace mark fires only when the reason changes. It is
     * reset after a successful refresh.
     */
    private var lastRejection: String? = null
    val bindCommit = LauncherOpeningIconCommit("OneUI open icon handoff draw committed")
    /**
     * A non-null value means the icon is live on surfaces and the view is hidden. From then on,
     * refresh only verifies that nothing changed.
     */
    var layers: LauncherOpeningSurfaceWriter.Layers? = null
        private set
    val hiddenLayersReady: Boolean get() = hiddenLayers.committed
    val onDrawCommitted: Boolean get() = layers != null && bindCommit.committed
    var restoreStockGeometry: (() -> Unit)? = null
    val foregroundSize: LauncherOpeningIconProjection.BitmapSize?
        get() = front.source?.size
    val backgroundSize: LauncherOpeningIconProjection.BitmapSize?
        get() = back.source?.size

    fun refresh(): Boolean {
        // Rejects any layout other than exactly two children, and also rejects once closed.
        if (closed || group.childCount != 2) return reject("child hierarchy")
        val foreground = group.getChildAt(1)?.background as? BitmapDrawable
            ?: return reject("foreground drawable")
        val nextFront = bitmapSource(foreground, front.source, null)
            ?: return reject("foreground bitmap")
        val backgroundDrawable = group.getChildAt(0)?.background
        val nextBack = when (backgroundDrawable) {
            null -> null
            is ColorDrawable -> {
                // Subclasses of ColorDrawable are rejected, reusing the same reason string as a
                // set transfer mode.
                if (backgroundDrawable.javaClass != ColorDrawable::class.java) {
                    return reject("solid background transfer mode")
                }
                // transferMode is the reflected getXfermode. If that method is unavailable, the
                // safe call yields null and the check passes, so the opaque branch below rejects
                // explicitly.
                if (transferMode?.invoke(backgroundDrawable) != null) {
                    return reject("solid background transfer mode")
                }
                // A transparent color needs no background layer. An opaque color becomes a
                // one-pixel bitmap source. Any other opacity is rejected.
                when (backgroundDrawable.opacity) {
                    PixelFormat.TRANSPARENT -> null
                    PixelFormat.OPAQUE -> {
                        if (transferMode == null) {
                            return reject("solid background transfer mode unavailable")
                        }
                        solidSource(backgroundDrawable)
                    }
                    else -> return reject("filtered or translucent background")
                }
            }

            is BitmapDrawable -> {
                val filter = backgroundDrawable.colorFilter
                // Only the stock night background filter is allowed. It is stored in the Source so
                // the upload applies it.
                if (
                    filter != null &&
                    filter != LauncherIconCpuUpload.stockNightBackgroundFilter
                ) {
                    return reject("background color filter")
                }
                bitmapSource(backgroundDrawable, back.source, filter)
                    ?: return reject(bitmapRejection(backgroundDrawable))
            }

            else -> return reject("background drawable")
        }
        // bitmapSource and solidSource return the existing Source when nothing changed. So after
        // binding, any inequality here means a new drawable, bitmap, generation, color or filter,
        // and it is rejected just like detachment.
        if (
            layers != null &&
            (nextFront != front.source || nextBack != back.source || !isAttached())
        ) {
            return reject("asset changed")
        }
        lastRejection = null
        // Already bound, so there is nothing to reserve or upload.
        if (layers != null) return true
        // Layer reservation is started before the uploads. The two proceed independently, and
        // canBindOnStockFrame waits for both.
        prepareHiddenLayers()
        request(front, nextFront)
        request(back, nextBack)
        return true
    }

    private fun reject(reason: String): Boolean {
        // Only emits a trace mark when the reason differs from the previous rejection.
        if (lastRejection != reason && Trace.isEnabled()) mark("OneUI open asset rejected $reason")
        lastRejection = reason
        return false
    }

    /**
     * Reuses the current back source when the same drawable still has the same color. Otherwise it
     * captures a 1x1 ARGB_8888 bitmap of that color.
     */
    private fun solidSource(drawable: ColorDrawable): Source {
        val color = drawable.color
        back.source?.takeIf {
            it.drawable === drawable && it.solidColor == color
        }?.let { return it }
        val bitmap = Bitmap.createBitmap(intArrayOf(color), 1, 1, Bitmap.Config.ARGB_8888)
        mark("OneUI open solid background captured")
        return Source(drawable, bitmap, bitmap.generationId, color)
    }

    /**
     * Only counts as attached on the default display. Once a root is recorded, the view must still
     * be under that same root surface.
     */
    fun isAttached(): Boolean =
        group.isAttachedToWindow &&
            group.display?.displayId == Display.DEFAULT_DISPLAY &&
            (root == null || group.rootView.rootSurfaceControl === root)

    /**
     * Requires a bound surface and builds a fresh one for the same group without prewarmed layers.
     * If the foreground drawable still yields the same source, its buffer moves to the replacement
     * with requested set, so the replacement's refresh skips re-uploading it. Nulling front.buffer
     * keeps this surface's close from closing a buffer it no longer owns.
     */
    fun prepareReplacement(): LauncherOpeningIconSurface {
        check(!closed && layers != null)
        val replacement = LauncherOpeningIconSurface(
            owner,
            group,
            main,
            prepareOnWorker,
            null,
            upload,
        )
        val drawable = group.getChildAt(1)?.background as? BitmapDrawable
        if (
            front.buffer != null &&
            drawable?.let { bitmapSource(it, front.source, null) } == front.source
        ) {
            replacement.front.source = front.source
            replacement.front.buffer = front.buffer
            replacement.front.requested = true
            front.buffer = null
        }
        replacement.refresh()
        return replacement
    }

    /**
     * Binding needs unbound but allocated layers, a fully visible view, attachment, a ready
     * foreground buffer, and a ready background buffer unless there is no background.
     */
    fun canBindOnStockFrame(): Boolean =
        !closed &&
            layers == null &&
            allocated != null &&
            group.transitionAlpha == 1f &&
            isAttached() &&
            front.buffer?.ready == true &&
            (back.source == null || back.buffer?.ready == true)

    /**
     * Builds a separate transaction and merges it into the stock one, so the layers appear in the
     * same frame the stock code draws. If the hidden link has not committed yet, the layers are
     * relinked in this transaction. If linking fails, nothing is merged and false is returned.
     */
    fun bindOnStockFrame(
        stock: SurfaceControl.Transaction,
        pose: LauncherOpeningIconProjection.Pose,
    ): Boolean {
        if (!canBindOnStockFrame()) return false
        val rootSurface = group.rootView.rootSurfaceControl ?: return false
        val renderLayers = checkNotNull(allocated)
        val primary = checkNotNull(front.buffer)
        // The local transaction is closed by use after its contents have been merged into stock.
        val cleared = SurfaceControl.Transaction().use { transaction ->
            if (
                !hiddenLayersReady &&
                !link(transaction, rootSurface, renderLayers)
            ) {
                return@use false
            }
            bind(transaction, renderLayers.foreground, primary)
            back.buffer?.let { secondary ->
                bind(transaction, renderLayers.background, secondary)
            }
            writer.writeIcon(transaction, renderLayers, pose)
            // bindCommit watches this transaction, and its committed flag feeds onDrawCommitted.
            bindCommit.watch(transaction)
            stock.merge(transaction)
            true
        }
        if (!cleared) return false
        // State changes only after a successful merge. transitionAlpha 0 hides the view so that
        // only the surface copy shows.
        layers = renderLayers
        root = rootSurface
        group.transitionAlpha = 0f
        group.invalidate()
        return true
    }

    /**
     * One-shot: the callback is cleared before the checks, so it never runs twice. It runs only
     * while this class still hides the view and the view is attached, and any exception is logged.
     */
    fun restoreSuspendedGeometry() {
        val restore = restoreStockGeometry ?: return
        restoreStockGeometry = null
        if (group.transitionAlpha != 0f) return
        if (!isAttached()) return
        try {
            restore()
        } catch (error: Exception) {
            HookEntry.log("LAUNCHER_OPEN_VIEW_RESTORE_FAILED ${error.javaClass.simpleName}")
        }
    }

    /**
     * Repeated calls do nothing. If the icon was never bound, unbound layers and buffers are freed
     * at once and onRestored runs synchronously. Otherwise the view is restored first, so it
     * reappears on the same draw that hides the layers.
     */
    fun close(onRestored: () -> Unit = {}) {
        if (closed) return
        closed = true
        layerReservation?.close()
        layerReservation = null
        hiddenLayers.retire()
        bindCommit.retire()
        val renderLayers = layers ?: run {
            try {
                allocated?.let(::releaseLayers)
            } finally {
                front.buffer?.close()
                back.buffer?.close()
                onRestored()
            }
            return
        }
        val rootSurface = root
        val attached = isAttached()
        restoreSuspendedGeometry()
        if (group.transitionAlpha == 0f) group.transitionAlpha = 1f
        val release = Runnable {
            try {
                releaseLayers(renderLayers)
            } finally {
                front.buffer?.close()
                back.buffer?.close()
                onRestored()
            }
            mark("OneUI open icon released")
        }
        // Without a root or an attachment, no draw will apply the transaction, so release happens
        // immediately.
        if (rootSurface == null || !attached) {
            release.run()
            return
        }
        var queued = false
        try {
            SurfaceControl.Transaction().use { transaction ->
                transaction.setVisibility(renderLayers.group, false)
                transaction.addTransactionCommittedListener(
                    { main.post(it) },
                    {
                        // The commit listener runs release only while the delayed post is still
                        // pending. This way release runs once, whichever of the commit or the
                        // timeout comes first.
                        if (main.hasCallbacks(release)) {
                            main.removeCallbacks(release)
                            release.run()
                        }
                    },
                )
                // applyTransactionOnDraw returning false, or any exception, leaves queued false,
                // and the finally block then releases immediately.
                queued = rootSurface.applyTransactionOnDraw(transaction)
            }
        } finally {
            if (!queued) release.run()
        }
        if (!queued) return
        // Invalidating forces the draw that carries the hide transaction.
        group.invalidate()
        // Release anyway if the commit callback does not arrive in time.
        main.postDelayed(release, 160L)
    }

    /**
     * With layers already allocated, this only retries the link, for example after the view
     * attaches. If scheduling a new reservation is refused, it returns and layers stay unprepared
     * until the next refresh.
     */
    private fun prepareHiddenLayers() {
        allocated?.let {
            linkHiddenIfAttached(it)
            return
        }
        val reservation = layerReservation ?: reserveLayers(
            prepareOnWorker,
            main,
        ) { acceptLayers(it) }?.also { layerReservation = it } ?: return
        // Tries to take the layers at once, in case a prewarmed reservation already published
        // them.
        acceptLayers(reservation)
    }

    /**
     * Stale or replaced reservations are ignored. take returns null until the worker publishes,
     * and the onReady post then calls this again.
     */
    fun acceptLayers(reservation: LayerReservation) {
        if (closed || layerReservation !== reservation) return
        val renderLayers = reservation.take() ?: return
        layerReservation = null
        allocated = renderLayers
        linkHiddenIfAttached(renderLayers)
    }

    /**
     * Links at most once per root and applies immediately, so the layers already sit hidden under
     * the root before binding. root is set only after a successful apply; the early return inside
     * use skips it.
     */
    private fun linkHiddenIfAttached(renderLayers: LauncherOpeningSurfaceWriter.Layers) {
        if (closed || root != null || !isAttached()) return
        val rootSurface = group.rootView.rootSurfaceControl ?: return
        try {
            SurfaceControl.Transaction().use { transaction ->
                if (!link(transaction, rootSurface, renderLayers)) return
                hiddenLayers.watch(transaction)
                transaction.apply()
            }
            root = rootSurface
        } catch (error: Exception) {
            HookEntry.log("LAUNCHER_OPEN_HIDDEN_LINK_FAILED ${error.javaClass.simpleName}")
        }
    }

    /**
     * Returns false when the root cannot build a reparent transaction. Within the group, the
     * foreground mask is at z 1 and the background mask at z 0, so the foreground draws over the
     * background.
     */
    private fun link(
        transaction: SurfaceControl.Transaction,
        rootSurface: AttachedSurfaceControl,
        renderLayers: LauncherOpeningSurfaceWriter.Layers,
    ): Boolean {
        val relink = rootSurface.buildReparentTransaction(renderLayers.group)
            ?: return false
        relink.use { transaction.merge(it) }
        transaction.setLayer(renderLayers.group, 1)
            .reparent(renderLayers.foregroundMask, renderLayers.group)
            .setLayer(renderLayers.foregroundMask, 1)
            .reparent(renderLayers.backgroundMask, renderLayers.group)
            .setLayer(renderLayers.backgroundMask, 0)
            .reparent(renderLayers.foreground, renderLayers.foregroundMask)
            .reparent(renderLayers.background, renderLayers.backgroundMask)
        return true
    }

    /**
     * A different source closes the old buffer and clears requested. requested stores upload's
     * return value, so a refused upload is retried on the next refresh.
     */
    private fun request(slot: Slot, source: Source?) {
        if (slot.source != source) {
            slot.buffer?.close()
            slot.buffer = null
            slot.source = source
            slot.requested = false
        }
        if (source == null || slot.requested) return
        val capture = checkNotNull(slot.source)
        // The returned buffer is kept only if this capture is still current and the bitmap's
        // generationId has not changed since capture. Otherwise the buffer is closed.
        slot.requested = upload(capture.bitmap, capture.filter) { buffer ->
            if (
                !closed &&
                slot.source === capture &&
                capture.generation == capture.bitmap.generationId
            ) {
                slot.buffer = buffer
                if (buffer != null && capture.filter != null) {
                    mark("OneUI open night background uploaded")
                }
            } else {
                buffer?.close()
            }
        }
    }

    /**
     * Attaches the buffer with its acquire fence, tags it sRGB to match the accepted bitmaps, and
     * makes the layer visible.
     */
    private fun bind(
        transaction: SurfaceControl.Transaction,
        surface: SurfaceControl,
        asset: LauncherIconBuffer,
    ) {
        transaction.setBuffer(surface, asset.buffer, asset.fence)
            .setDataSpace(surface, DataSpace.DATASPACE_SRGB)
            .setVisibility(surface, true)
    }

    /**
     * Hands layers from the worker to main under a lock. publish after close releases the handles
     * on the calling thread. take also marks the reservation closed. close frees layers that were
     * published but never taken.
     */
    internal class LayerReservation : AutoCloseable {
        private var ready: LauncherOpeningSurfaceWriter.Layers? = null
        private var closed = false

        internal fun publish(renderLayers: LauncherOpeningSurfaceWriter.Layers): Boolean {
            synchronized(this) {
                if (!closed) {
                    ready = renderLayers
                    return true
                }
            }
            closeLayerHandles(renderLayers)
            return false
        }

        internal fun take(): LauncherOpeningSurfaceWriter.Layers? = synchronized(this) {
            ready?.also {
                ready = null
                closed = true
            }
        }

        override fun close() {
            val layers = synchronized(this) {
                closed = true
                ready.also { ready = null }
            }
            if (layers != null) closeLayerHandles(layers)
        }
    }

    /**
     * generation is the bitmap's generationId at capture time. solidColor is set only for color
     * backgrounds, and filter only for the night background.
     */
    private data class Source(
        val drawable: Drawable,
        val bitmap: Bitmap,
        val generation: Int,
        val solidColor: Int? = null,
        val filter: ColorFilter? = null,
    ) {
        val size = LauncherOpeningIconProjection.BitmapSize(
            bitmap.width,
            bitmap.height,
        )
    }

    /**
     * requested stays true while an upload is pending or done, which prevents duplicate uploads.
     */
    private class Slot {
        var source: Source? = null
        var buffer: LauncherIconBuffer? = null
        var requested = false
    }

    companion object {
        /**
         * setContainerLayer is reached by reflection and applied to the group and the mask layers.
         */
        private val containerLayer by lazy {
            SurfaceControl.Builder::class.java.compatibleDeclaredMethod("setContainerLayer")
                .apply { isAccessible = true }
        }
        /**
         * Null when the method cannot be found, which makes opaque color backgrounds unsupported.
         */
        private val transferMode by lazy {
            runCatching {
                ColorDrawable::class.java.compatibleDeclaredMethod("getXfermode")
                    .apply { isAccessible = true }
            }.getOrNull()
        }

        /**
         * Returns null when schedule refuses the block. A creation failure is logged and leaves
         * the reservation empty. If main.post fails after publishing, the reservation is closed so
         * the layers are freed.
         */
        fun reserveLayers(
            schedule: (() -> Unit) -> Boolean,
            main: Handler,
            onReady: (LayerReservation) -> Unit,
        ): LayerReservation? {
            val reservation = LayerReservation()
            val scheduled = schedule {
                Trace.beginSection("OneUI open hidden layers allocate")
                val renderLayers = try {
                    createLayers()
                } catch (error: Exception) {
                    HookEntry.log(
                        "LAUNCHER_OPEN_HIDDEN_LAYERS_FAILED ${error.javaClass.simpleName}",
                    )
                    null
                } finally {
                    Trace.endSection()
                }
                if (
                    renderLayers != null &&
                    reservation.publish(renderLayers) &&
                    !main.post { onReady(reservation) }
                ) {
                    reservation.close()
                }
            }
            return if (scheduled) reservation else null
        }

        /**
         * owned tracks every layer created so far, so a failure partway releases them in reverse
         * order before rethrowing.
         */
        private fun createLayers(): LauncherOpeningSurfaceWriter.Layers {
            val owned = ArrayList<SurfaceControl>(5)
            return try {
                LauncherOpeningSurfaceWriter.Layers(
                    group = create(owned, "One UI opening icon", true),
                    foregroundMask = create(
                        owned,
                        "One UI opening foreground mask",
                        true,
                    ),
                    foreground = create(owned, "One UI opening foreground", false),
                    backgroundMask = create(
                        owned,
                        "One UI opening background mask",
                        true,
                    ),
                    background = create(owned, "One UI opening background", false),
                )
            } catch (error: Exception) {
                for (index in owned.indices.reversed()) {
                    owned[index].release()
                }
                throw error
            }
        }

        /**
         * Every layer starts hidden. Container layers get setContainerLayer before build.
         */
        private fun create(
            owned: ArrayList<SurfaceControl>,
            name: String,
            container: Boolean,
        ): SurfaceControl {
            val builder = SurfaceControl.Builder()
                .setName(name)
                .setHidden(true)
            if (container) containerLayer.invoke(builder)
            return builder.build().also(owned::add)
        }

        /**
         * Hides, detaches and clears both buffers in one apply. The handles are then released even
         * if that transaction throws.
         */
        private fun releaseLayers(renderLayers: LauncherOpeningSurfaceWriter.Layers) {
            try {
                SurfaceControl.Transaction().use { transaction ->
                    transaction.setVisibility(renderLayers.group, false)
                        .reparent(renderLayers.group, null)
                        .setBuffer(renderLayers.foreground, null as HardwareBuffer?)
                        .setBuffer(renderLayers.background, null as HardwareBuffer?)
                        .apply()
                }
            } finally {
                closeLayerHandles(renderLayers)
            }
        }

        private fun closeLayerHandles(renderLayers: LauncherOpeningSurfaceWriter.Layers) {
            renderLayers.foreground.release()
            renderLayers.background.release()
            renderLayers.foregroundMask.release()
            renderLayers.backgroundMask.release()
            renderLayers.group.release()
        }

        /**
         * Accepts bitmaps with each side in 1..512, fill gravity, alpha 255, exactly the expected
         * filter, no mirroring or tiling, and a null or sRGB color space. For example, a 513x100
         * bitmap returns null. An unchanged drawable, bitmap, generation and filter returns the
         * existing Source so comparisons in refresh stay equal.
         */
        private fun bitmapSource(
            drawable: BitmapDrawable,
            existing: Source?,
            filter: ColorFilter?,
        ): Source? {
            val bitmap = drawable.bitmap?.takeIf { !it.isRecycled } ?: return null
            if (bitmap.width !in 1..512 || bitmap.height !in 1..512) return null
            if (
                drawable.gravity != Gravity.FILL ||
                drawable.alpha != 255 ||
                drawable.colorFilter != filter ||
                drawable.isAutoMirrored ||
                drawable.tileModeX != null ||
                drawable.tileModeY != null
            ) {
                return null
            }
            // Only bitmaps without a color space or in sRGB are accepted.
            if (bitmap.colorSpace?.isSrgb == false) return null
            val generation = bitmap.generationId
            if (
                existing?.drawable === drawable &&
                existing.bitmap === bitmap &&
                existing.generation == generation &&
                existing.filter == filter
            ) {
                return existing
            }
            return Source(drawable, bitmap, generation, filter = filter)
        }

        /**
         * Repeats bitmapSource's checks in the same order to name the one that failed. The filter
         * check is absent because refresh screens filters before calling bitmapSource, so color
         * space is the remaining case.
         */
        private fun bitmapRejection(drawable: BitmapDrawable): String {
            val bitmap = drawable.bitmap
            return when {
                bitmap == null || bitmap.isRecycled ->
                    "background bitmap unavailable"

                bitmap.width !in 1..512 || bitmap.height !in 1..512 ->
                    "background bitmap dimensions"

                drawable.gravity != Gravity.FILL || drawable.isAutoMirrored ||
                    drawable.tileModeX != null || drawable.tileModeY != null ->
                    "background bitmap placement"

                drawable.alpha != 255 -> "background bitmap alpha"
                else -> "background bitmap color space"
            }
        }

        /**
         * An empty begin/end pair leaves a zero-length named marker in the trace.
         */
        private fun mark(label: String) {
            if (!Trace.isEnabled()) return
            Trace.beginSection(label)
            Trace.endSection()
        }
    }
}
