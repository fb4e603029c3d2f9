package net.renvezo.oneuihometweaks

import java.lang.reflect.Field

/**
 * The pre-17 panel layout: each native layout key maps to the legacy item that stands in for it,
 * whose size is read from width and height and whose position from offset.
 */
class QuickPanelLegacyLayout(
    val aliases: Map<Any?, Any>,
    val width: Field,
    val height: Field,
    val offset: Field,
) {
    companion object {
        /** Packs a size the way Compose's IntSize does: width in the high 32 bits, height in the low. */
        @JvmStatic
        fun pack(width: Int, height: Int): Long = (width.toLong() shl 32) or (height.toLong() and 0xFFFFFFFFL)
    }
}
