/*
 * Counts blur-filter build requests within one batch of a known expected size and caches the first
 * native RenderEffect so later requests for the same filter can reuse it. Callers must call begin
 * before build and finish afterward, and a request for a different filter object clears the cache.
 */
package net.renvezo.oneuihometweaks

import android.graphics.RenderEffect

internal class LauncherBlurBuildBatch {
    private var owner: Any? = null
    private var effect: RenderEffect? = null
    private var expected = 0
    var requests = 0
        private set
    var nativeBuilds = 0
        private set

    fun begin(visibleViews: Int) {
        clearEffect()
        expected = visibleViews
        requests = 0
        nativeBuilds = 0
    }

    fun build(
        filter: Any,
        validSize: Boolean,
        buildNative: () -> RenderEffect?,
        isSizeIndependent: () -> Boolean
    ): RenderEffect? {
        requests += 1
        if (owner != null && owner !== filter) clearEffect()
        // Later requests of the same batch reuse the effect cached by the first request.
        if (validSize && requests in 2 until expected && owner === filter) {
            effect?.let { return it }
        }
        nativeBuilds += 1
        return buildNative().also { built ->
            if (requests == 1 && expected > 2 && validSize && built != null && isSizeIndependent()) {
                owner = filter
                effect = built
            }
        }
    }

    fun finish() {
        clearEffect()
        expected = 0
    }

    private fun clearEffect() {
        owner = null
        effect = null
    }
}
