package net.renvezo.oneuihometweaks

import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import android.view.SurfaceControlViewHost
import android.widget.FrameLayout
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

/**
 * The SystemUI side of the module app's live Quick Panel preview. Its binder is registered with
 * ConfigProvider; the app transacts CREATE with its SurfaceView's host token, display and size and
 * gets back a SurfacePackage whose root the renderer fills with the native bars, or the "no
 * preview" reply where this SystemUI has no renderer, and RELEASE when its preview stops.
 */
internal class QuickPanelNativePreview(
    private val context: Context,
    loader: ClassLoader,
) {
    interface Renderer {
        fun ready(): Boolean
        fun populate(root: FrameLayout?)
        fun clear(root: FrameLayout?)
    }

    private class Host(val view: SurfaceControlViewHost, val root: FrameLayout)

    private val main = Handler(Looper.getMainLooper())

    // Keyed by the app's host token; only touched on the main looper.
    private val hosts = HashMap<IBinder?, Host>()

    @Volatile
    private var disposed = false

    private val renderer: Renderer? =
        if (Build.VERSION.SDK_INT == 36) QuickPanelPreviewAndroid16(loader) { main.post(::refresh) } else null

    private val backend = object : Binder(QuickPanelPreviewIpc.DESCRIPTOR) {
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            if (code != QuickPanelPreviewIpc.CREATE && code != QuickPanelPreviewIpc.RELEASE) {
                return super.onTransact(code, data, reply, flags)
            }
            data.enforceInterface(QuickPanelPreviewIpc.DESCRIPTOR)
            if (code == QuickPanelPreviewIpc.RELEASE) {
                // The app shows one preview at a time; RELEASE drops whatever it was given.
                main.post(::releaseAll)
                reply?.writeNoException()
                return true
            }
            check(!disposed) { "Quick Panel preview disposed" }
            val token = data.readStrongBinder()
            val displayId = data.readInt()
            val width = data.readInt().coerceIn(1, QuickPanelPreviewIpc.MAX_PIXELS)
            val height = data.readInt().coerceIn(1, QuickPanelPreviewIpc.MAX_PIXELS)
            // The view host is built on the main looper, where the renderer's views live; a call
            // that already runs there (from this process) builds it at once.
            val created = FutureTask { create(token, displayId, width, height) }
            if (Looper.myLooper() == main.looper) created.run() else main.post(created)
            val surface = created.get(5, TimeUnit.SECONDS)
            requireNotNull(reply).writeNoException()
            // As a return value the surface is released here once written into the reply.
            reply.writeTypedObject(surface, Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
            return true
        }
    }

    private fun create(token: IBinder?, displayId: Int, width: Int, height: Int): SurfaceControlViewHost.SurfacePackage? {
        check(!disposed) { "Quick Panel preview disposed" }
        if (renderer == null) return null
        // A second CREATE for the same token replaces its earlier preview.
        release(token)
        val display = requireNotNull(context.getSystemService(DisplayManager::class.java).getDisplay(displayId)) {
            "No display $displayId"
        }
        val root = FrameLayout(context)
        val view = SurfaceControlViewHost(context, display, token)
        hosts[token] = Host(view, root)
        show(root)
        view.setView(root, width, height)
        return view.surfacePackage
    }

    private fun release(token: IBinder?) {
        hosts.remove(token)?.let {
            renderer?.clear(it.root)
            it.view.release()
        }
    }

    private fun show(root: FrameLayout) {
        val renderer = renderer ?: return
        renderer.clear(root)
        if (renderer.ready()) renderer.populate(root)
    }

    /** Runs on the main looper after every configuration read and whenever the bars are captured. */
    fun refresh() {
        if (disposed) return
        hosts.values.forEach { show(it.root) }
    }

    /**
     * Runs on the Quick Panel's config thread after every configuration read. The provider holds
     * the newest backend only in its process's memory, so it is registered again each time: the
     * module app's process may have been restarted since.
     */
    fun register() {
        if (disposed) return
        runCatching {
            context.contentResolver.call(
                ConfigProvider.URI,
                QuickPanelPreviewIpc.REGISTER,
                null,
                Bundle().apply { putBinder("backend", backend) },
            )
        }.onFailure { HookEntry.log("QUICK_PANEL_PREVIEW_REGISTER_FAILED ${it.javaClass.simpleName}") }
    }

    private fun releaseAll() = hosts.keys.toList().forEach(::release)

    fun dispose() {
        disposed = true
        main.post(::releaseAll)
    }
}
