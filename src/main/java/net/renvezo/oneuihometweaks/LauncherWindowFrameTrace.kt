package net.renvezo.oneuihometweaks

import android.os.Trace

/**
 * Trace counters for one stream of window frames, named after label. Counters are integers, so
 * positions and radius keep two decimals (x100) and scale, alpha and progress six (x1e6). The
 * names are fixed at construction, so one instance serves the main thread and workers alike.
 */
internal class LauncherWindowFrameTrace(label: String) {
    private val sample = "$label sample"
    private val token = "$label token"
    private val time = "$label frame time"
    private val x = "$label x x100"
    private val y = "$label y x100"
    private val left = "$label crop left"
    private val top = "$label crop top"
    private val right = "$label crop right"
    private val bottom = "$label crop bottom"
    private val scale = "$label scale x1e6"
    private val alpha = "$label alpha x1e6"
    private val radius = "$label radius x100"
    private val progress = "$label progress x1e6"

    /** Does nothing while tracing is off or before a frame exists (a frame time of 0). */
    fun record(frameTimeNanos: Long, token: Long, frame: LauncherWindowGeometry.Frame) {
        if (!Trace.isEnabled() || frameTimeNanos <= 0) return
        Trace.beginSection(sample)
        Trace.setCounter(this.token, token)
        Trace.setCounter(time, frameTimeNanos)
        Trace.setCounter(x, (frame.x * 100f).toLong())
        Trace.setCounter(y, (frame.y * 100f).toLong())
        Trace.setCounter(left, frame.crop.left.toLong())
        Trace.setCounter(top, frame.crop.top.toLong())
        Trace.setCounter(right, frame.crop.right.toLong())
        Trace.setCounter(bottom, frame.crop.bottom.toLong())
        Trace.setCounter(scale, (frame.scale * 1_000_000f).toLong())
        Trace.setCounter(alpha, (frame.alpha * 1_000_000f).toLong())
        Trace.setCounter(radius, (frame.radius * 100f).toLong())
        Trace.setCounter(progress, (frame.progress * 1_000_000f).toLong())
        Trace.endSection()
    }
}
