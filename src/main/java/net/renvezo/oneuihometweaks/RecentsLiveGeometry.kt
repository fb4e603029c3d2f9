/*
 * Turns a live app snapshot's placement into one affine transform. The two public compose
 * overloads check that the bitmap is the app's size times scale and build a rotation-and-scale
 * transform. They pass it to composeMeasured, which multiplies it by the shader matrix and then
 * the global 3x3 matrix. A product with no perspective row is returned as it is. A mild
 * perspective row is dropped when its estimated effect on the card's corners stays within 0.5, and
 * anything stronger throws PerspectiveCard.
 */
package net.renvezo.oneuihometweaks

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

internal object RecentsLiveGeometry {
    @JvmStatic
    fun compose(
        width: Int,
        height: Int,
        snapshotWidth: Int,
        snapshotHeight: Int,
        scale: Double,
        shader: FloatArray,
        global: FloatArray,
    ): RecentsAffine.Transform {
        fun invalidSnapshot(): Nothing =
            throw IllegalArgumentException("Snapshot does not cover the remote app")
        // The snapshot must be the whole app scaled uniformly, within one pixel per axis: width
        // 1080, height 2400 and scale 0.5 accept snapshots from 539x1199 to 541x1201.
        if (
            width <= 0 || height <= 0 ||
            snapshotWidth <= 0 || snapshotHeight <= 0 ||
            !scale.isFinite() || scale <= 0.0 ||
            abs(snapshotWidth - width * scale) > 1.0 ||
            abs(snapshotHeight - height * scale) > 1.0
        ) invalidSnapshot()
        val monotonic = RecentsAffine.Transform(scale, 0.0, 0.0, scale, 0.0, 0.0)
        return composeMeasured(
            monotonic,
            width,
            height,
            shader,
            global,
            Workspace(),
        )
    }

    @JvmStatic
    fun compose(
        source: RecentsCardSpace.Space,
        bitmapWidth: Int,
        bitmapHeight: Int,
        snapshotRotation: Int,
        scale: Double,
        shader: FloatArray,
        global: FloatArray,
    ): RecentsAffine.Transform = compose(
        source,
        bitmapWidth,
        bitmapHeight,
        snapshotRotation,
        scale,
        shader,
        global,
        Workspace(),
    )

    /**
     * Callers can pass their own Workspace here to reuse its arrays across calls.
     */
    internal fun compose(
        source: RecentsCardSpace.Space,
        bitmapWidth: Int,
        bitmapHeight: Int,
        snapshotRotation: Int,
        scale: Double,
        shader: FloatArray,
        global: FloatArray,
        workspace: Workspace,
    ): RecentsAffine.Transform {
        fun invalidSnapshot(): Nothing =
            throw IllegalArgumentException("Snapshot does not match source display geometry")
        if (
            !scale.isFinite() || scale <= 0.0 ||
            snapshotRotation !in 0..3
        ) throw IllegalArgumentException("Invalid snapshot metadata")
        // An odd source rotation swaps the axes back to display order, and an odd snapshot
        // rotation swaps them again. For example, a 2400x1080 source at rotation 1 gives a
        // 1080x2400 display, and a rotation-0 snapshot at scale 0.5 must then be 540x1200 within
        // one pixel.
        val displayWidth = if (source.rotation % 2 == 0) source.width else source.height
        val displayHeight = if (source.rotation % 2 == 0) source.height else source.width
        val snapshotWidthUnits = if (snapshotRotation % 2 == 0) displayWidth else displayHeight
        val snapshotHeightUnits = if (snapshotRotation % 2 == 0) displayHeight else displayWidth
        fun matches(width: Int, height: Int) =
            abs(width - snapshotWidthUnits * scale) <= 1.0 && abs(height - snapshotHeightUnits * scale) <= 1.0
        if (
            bitmapWidth <= 0 || bitmapHeight <= 0 ||
            !matches(bitmapWidth, bitmapHeight)
        ) invalidSnapshot()
        val snapshotSpace = RecentsCardSpace.Space(
            snapshotWidthUnits,
            snapshotHeightUnits,
            snapshotRotation,
        )
        // The source-to-snapshot rotation comes first, and the uniform scale is chained onto it
        // through then.
        val rotation = RecentsCardSpace.between(source, snapshotSpace)!!
        val monotonic = rotation.then(
            RecentsAffine.Transform(scale, 0.0, 0.0, scale, 0.0, 0.0),
        )!!
        return composeMeasured(
            monotonic,
            source.width,
            source.height,
            shader,
            global,
            workspace,
        )
    }

    @JvmStatic
    private fun composeMeasured(
        monotonic: RecentsAffine.Transform,
        width: Int,
        height: Int,
        shader: FloatArray,
        global: FloatArray,
        workspace: Workspace,
    ): RecentsAffine.Transform {
        validateMatrix(global)
        validateMatrix(shader)
        // The affine goes in as a row-major 3x3 with rows (a, c, tx), (b, d, ty), (0, 0, 1). Cells
        // 6 and 7 are never written, so they keep their zero from allocation even when a Workspace
        // is reused.
        workspace.source[0] = monotonic.a; workspace.source[1] = monotonic.c; workspace.source[2] = monotonic.tx
        workspace.source[3] = monotonic.b; workspace.source[4] = monotonic.d; workspace.source[5] = monotonic.ty
        workspace.source[8] = 1.0
        multiply(shader, workspace.source, workspace.local)
        val projected = workspace.composed
        // Row-major 3x3 product: global * (shader * source).
        multiply(global, workspace.local, projected)
        // A zero or nonfinite homogeneous term cannot be normalised, so it counts as a perspective
        // card; after the division, cell 8 is exactly 1.
        if (!projected[8].isFinite() || abs(projected[8]) < 1e-12) throw PerspectiveCard()
        val w = projected[8]
        for (i in 0..8) {
            projected[i] /= w
            require(projected[i].isFinite()) { "Nonfinite composed matrix" }
        }
        // A zero bottom row means the product is already affine, and it is read back in the same
        // layout the source was written in.
        if (projected[6] == 0.0 && projected[7] == 0.0) {
            return RecentsAffine.Transform(
                projected[0], projected[3], projected[1], projected[4],
                projected[2], projected[5],
            )
        }
        var minW = Double.POSITIVE_INFINITY
        var maxW = Double.NEGATIVE_INFINITY
        var maxLength = 0.0
        // Bit 2 of corner selects x and bit 1 selects y, giving (0,0), (0,height), (width,0) and
        // (width,height).
        for (corner in 0..3) {
            val x = if (corner and 2 == 0) 0 else width
            val y = if (corner and 1 == 0) 0 else height
            val cornerW = projected[6] * x + projected[7] * y + 1.0; minW = min(minW, cornerW); maxW = max(maxW, cornerW)
            maxLength = max(maxLength, hypot(projected[0] * x + projected[1] * y + projected[2], projected[3] * x + projected[4] * y + projected[5]))
        }
        // This estimates how far dropping the perspective row could move a corner. Corners 1000
        // units from the origin with w between 0.9998 and 1.0002 give about 0.2 and pass; w
        // reaching 1.001 gives 1.0 and is rejected.
        val slope = maxLength * max(abs(minW - 1.0), abs(maxW - 1.0)) / minW
        // A corner with w at or below zero lies behind the projection, so the card cannot be
        // flattened either.
        if (minW <= 0.0 || !slope.isFinite() || slope > 0.5) throw PerspectiveCard()
        // The accepted result keeps only the affine rows and discards the small perspective terms.
        return RecentsAffine.Transform(projected[0], projected[3], projected[1], projected[4], projected[2], projected[5])
    }

    /**
     * Because this subclasses IllegalArgumentException, handlers for that type also catch
     * perspective cards.
     */
    class PerspectiveCard : IllegalArgumentException("Perspective card")

    private fun validateMatrix(matrix: FloatArray) {
        require(matrix.size == 9) { "Unknown matrix" }
        matrix.forEach { require(it.isFinite()) { "Nonfinite matrix" } }
    }

    /**
     * The product is written into output cell by cell, so output must be a different array from
     * right; float entries widen to double in each product.
     */
    private fun multiply(left: FloatArray, right: DoubleArray, output: DoubleArray) {
        for (row in 0..2) for (column in 0..2) {
            var value = 0.0
            for (index in 0..2) value += left[row * 3 + index] * right[index * 3 + column]
            output[row * 3 + column] = value
        }
    }

    /** Scratch 3x3 matrices used while composing one transform. */
    internal class Workspace {
        /**
         * Every composition overwrites all three arrays, so one Workspace serves one composition
         * at a time.
         */
        val source = DoubleArray(9)
        val local = DoubleArray(9)
        val composed = DoubleArray(9)
    }
}
