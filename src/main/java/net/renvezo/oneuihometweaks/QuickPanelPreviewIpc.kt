package net.renvezo.oneuihometweaks

import android.os.IBinder

/**
 * The wire between SystemUI's preview backend and QuickPanelPreview. CREATE: interface token,
 * the app's host token (strong binder), display id, width, height (each at most MAX_PIXELS);
 * reply: no exception, then 1 and a SurfaceControlViewHost.SurfacePackage, or 0 when there is no
 * preview. RELEASE (one-way): interface token; drops the preview the last CREATE made.
 */
internal object QuickPanelPreviewIpc {
    const val DESCRIPTOR =
        "net.renvezo.oneuihometweaks.quickpanel.preview"
    const val BACKEND =
        "qs_preview_backend"
    const val REGISTER =
        "qs_preview_register"
    /**
     * Transaction codes start at the first user code, and RELEASE directly follows CREATE.
     */
    @JvmField
    val CREATE = IBinder.FIRST_CALL_TRANSACTION
    @JvmField
    val RELEASE = CREATE + 1
    const val MAX_PIXELS = 4096
}
