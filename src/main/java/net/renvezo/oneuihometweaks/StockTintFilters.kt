/*
 * Caches one PorterDuffColorFilter per color for a fixed mode, holding at most 32 and evicting the
 * least recently used.
 */
package net.renvezo.oneuihometweaks

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.util.LruCache

class StockTintFilters(
    private val mode: PorterDuff.Mode,
) {
    private val cache = LruCache<Int, PorterDuffColorFilter>(32)

    fun get(color: Int): PorterDuffColorFilter =
        cache[color] ?: PorterDuffColorFilter(color, mode).also { cache.put(color, it) }
}
