package net.renvezo.oneuihometweaks

import android.animation.PropertyValuesHolder
import android.app.Application
import android.graphics.Bitmap
import android.graphics.drawable.AdaptiveIconDrawable
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.os.Trace
import android.util.Property
import java.util.Collections
import java.util.WeakHashMap
import net.renvezo.oneuihometweaks.compat.DexSymbols

/**
 * Live icons change their drawable through IconView's DrawableProperty, usually from an animator.
 * The hook asks each software bitmap in the new drawable to prepareToDraw(), so its upload starts
 * before the icon's first draw; the animator's property setter is deoptimized so its calls reach
 * the hook. HomeUp loads its own icon classes, so each loader's property class is hooked once.
 */
object LauncherLiveIconHooks {
    private const val PROPERTY = "com.honeyspace.common.iconview.IconView\$DrawableProperty"
    private val hooked = Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap<Class<*>, Boolean>()))

    fun install(app: Application, loader: ClassLoader) {
        hook(app, loader, "LAUNCHER_LIVE_ICON")
    }

    fun installHomeUp(app: Application, workspace: Class<*>) {
        hook(app, workspace.classLoader ?: return, "LAUNCHER_HOMEUP_LIVE_ICON")
    }

    private fun hook(app: Application, loader: ClassLoader, label: String) {
        val sdk = Build.VERSION.SDK_INT
        if (sdk != 37 || !HookCompatibility.matchesClockBuild(sdk, Build.DISPLAY)) return
        try {
            val version = app.packageManager.getPackageInfo(app.packageName, 0).longVersionCode
            if (!HookCompatibility.matchesLauncherVersion(sdk, version)) return
            val property = DexSymbols.findClass(PROPERTY, false, loader)
            check(Property::class.java.isAssignableFrom(property)) { "DrawableProperty is not a Property" }
            // A loader that delegates to one already seen resolves the same class: nothing to do.
            if (property in hooked) return
            val set = property.getDeclaredMethod("set", Any::class.java, Any::class.java)
            ModernHook.deoptimize(PropertyValuesHolder::class.java.getDeclaredMethod("setAnimatedValue", Any::class.java))
            ModernHook.aroundMethod(set) { chain ->
                val result = chain.proceed()
                (chain.args[1] as? Drawable)?.let { prepare(it) }
                result
            }
            hooked += property
            HookEntry.log("${label}_READY")
        } catch (t: Exception) {
            HookEntry.log("${label}_UNAVAILABLE ${t.javaClass.simpleName}: ${t.message}")
        }
    }

    private fun prepare(drawable: Drawable) {
        when (drawable) {
            is BitmapDrawable -> drawable.bitmap?.let { prepare(it) }
            is AdaptiveIconDrawable -> listOfNotNull(drawable.background, drawable.foreground).forEach { prepare(it) }
            is LayerDrawable -> for (index in 0 until drawable.numberOfLayers) drawable.getDrawable(index)?.let { prepare(it) }
        }
    }

    private fun prepare(bitmap: Bitmap) {
        // Recycled bitmaps are skipped, and so are HARDWARE ones, which already live in GPU memory.
        if (bitmap.isRecycled || bitmap.config == Bitmap.Config.HARDWARE) return
        val traced = Trace.isEnabled()
        if (traced) Trace.beginSection("OneUI live icon preupload ${bitmap.width}x${bitmap.height}")
        try {
            bitmap.prepareToDraw()
        } finally {
            if (traced) Trace.endSection()
        }
    }
}
