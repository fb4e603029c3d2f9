/*
 * Hooks ImageView.setImageDrawable so that, after the original setter runs, prepareToDraw() is
 * called on a large software bitmap held by a BitmapDrawable, on the calling thread. The bitmap
 * and icon setters are deoptimized first. Setup failures are logged rather than thrown.
 */
package net.renvezo.oneuihometweaks

import android.app.Application
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.Icon
import android.os.Build
import android.os.Trace
import android.widget.ImageView

object LauncherWidgetBitmapPreupload {
    /**
     * Threshold in bytes of allocationByteCount. 1 shl 20 is 1,048,576, so a 512x512 ARGB_8888
     * bitmap (512*512*4 bytes) just qualifies and a 511x512 one does not.
     */
    private const val MIN_BYTES = 1 shl 20

    fun install(app: Application) {
        val sdk = Build.VERSION.SDK_INT
        if (sdk != 37 || !HookCompatibility.matchesClockBuild(sdk, Build.DISPLAY)) return
        try {
            val version =
                app.packageManager.getPackageInfo(app.packageName, 0).longVersionCode
            if (!HookCompatibility.matchesLauncherVersion(sdk, version)) return
            val setDrawable =
                ImageView::class.java.getDeclaredMethod("setImageDrawable", Drawable::class.java)
            val setBitmap =
                ImageView::class.java.getDeclaredMethod("setImageBitmap", Bitmap::class.java)
            // Deoptimize the setters that delegate to setImageDrawable so their calls reach the hook.
            ModernHook.deoptimize(setBitmap)
            val setIcon = ImageView::class.java.getDeclaredMethod("setImageIcon", Icon::class.java)
            ModernHook.deoptimize(setIcon)
            ModernHook.aroundMethod(setDrawable) { chain ->
                val result = chain.proceed()
                // Only BitmapDrawable arguments count; null or any other drawable leaves bitmap
                // null and skips the upload.
                val bitmap = (chain.args[0] as? BitmapDrawable)?.bitmap
                if (bitmap != null && bitmap.allocationByteCount >= MIN_BYTES && !bitmap.isRecycled &&
                    bitmap.config != Bitmap.Config.HARDWARE
                ) {
                    val traced = Trace.isEnabled()
                    if (traced) {
                        Trace.beginSection(
                            "OneUI home widget bitmap preupload ${bitmap.width}x${bitmap.height}",
                        )
                    }
                    try {
                        // Start uploading large non-hardware bitmaps ahead of their first draw.
                        bitmap.prepareToDraw()
                    } finally {
                        if (traced) Trace.endSection()
                    }
                }
                // The original setter's result is returned as-is.
                result
            }
            HookEntry.log("LAUNCHER_WIDGET_BITMAP_PREUPLOAD_READY")
        } catch (t: Exception) {
            HookEntry.log("LAUNCHER_WIDGET_BITMAP_PREUPLOAD_UNAVAILABLE ${t.javaClass.simpleName}: ${t.message}")
        }
    }
}
