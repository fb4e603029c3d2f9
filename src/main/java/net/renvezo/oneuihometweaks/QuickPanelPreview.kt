package net.renvezo.oneuihometweaks

import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Parcel
import android.util.AttributeSet
import android.view.Gravity
import android.view.SurfaceControlViewHost
import android.view.SurfaceView
import android.widget.FrameLayout
import android.widget.TextView

/**
 * The app side of the live quick panel preview: shows the surface that SystemUI's preview backend
 * hosts (wire in QuickPanelPreviewIpc). Runs only between start and stop; a new backend
 * registration, announced on ConfigProvider.STATUS_URI, binds again.
 */
class QuickPanelPreview(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private val surface = SurfaceView(context)
    private val message = TextView(context).apply { gravity = Gravity.CENTER }
    private var started = false
    private var backend: IBinder? = null
    private var shown: SurfaceControlViewHost.SurfacePackage? = null
    private val status = object : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(self: Boolean, uri: Uri?) = bind()
    }

    init {
        addView(surface, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(message, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        message.setText(R.string.qs_preview_loading)
        // The size is known only after layout; a bind that waited for it runs then.
        addOnLayoutChangeListener { _, l, t, r, b, ol, ot, or, ob ->
            if (r - l != or - ol || b - t != ob - ot) { release(); bind() }
        }
    }

    fun start() {
        if (started) return
        started = true
        context.contentResolver.registerContentObserver(ConfigProvider.STATUS_URI, false, status)
        bind()
    }

    fun stop() {
        if (!started) return
        started = false
        context.contentResolver.unregisterContentObserver(status)
        release()
    }

    /** Releases the preview even when the owner was never stopped. */
    fun destroy() = stop()

    private fun bind() {
        if (!started || width == 0 || height == 0) return
        val current = runCatching {
            context.contentResolver.call(ConfigProvider.URI, QuickPanelPreviewIpc.BACKEND, null, null)
                ?.getBinder("backend")
        }.getOrNull()?.takeIf { it.isBinderAlive }
        if (current == null) {
            release()
            show(R.string.qs_preview_loading)
            return
        }
        if (current === backend && shown != null) return
        release()
        backend = current
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        try {
            data.writeInterfaceToken(QuickPanelPreviewIpc.DESCRIPTOR)
            data.writeStrongBinder(surface.hostToken)
            data.writeInt(display?.displayId ?: 0)
            data.writeInt(width.coerceAtMost(QuickPanelPreviewIpc.MAX_PIXELS))
            data.writeInt(height.coerceAtMost(QuickPanelPreviewIpc.MAX_PIXELS))
            current.transact(QuickPanelPreviewIpc.CREATE, data, reply, 0)
            reply.readException()
            shown = if (reply.readInt() != 0) SurfaceControlViewHost.SurfacePackage.CREATOR.createFromParcel(reply) else null
        } catch (e: Exception) {
            shown = null
        } finally {
            data.recycle()
            reply.recycle()
        }
        val pkg = shown ?: return show(R.string.qs_preview_unavailable)
        surface.setChildSurfacePackage(pkg)
        message.visibility = GONE
    }

    private fun show(text: Int) {
        message.setText(text)
        message.visibility = VISIBLE
    }

    /** Tells the backend that its hosted preview is no longer shown, then drops it here. */
    private fun release() {
        val current = backend ?: return
        backend = null
        val data = Parcel.obtain()
        try {
            data.writeInterfaceToken(QuickPanelPreviewIpc.DESCRIPTOR)
            current.transact(QuickPanelPreviewIpc.RELEASE, data, null, IBinder.FLAG_ONEWAY)
        } catch (e: Exception) {
            // A dead backend has nothing left to release.
        } finally {
            data.recycle()
        }
        shown?.release()
        shown = null
    }
}
