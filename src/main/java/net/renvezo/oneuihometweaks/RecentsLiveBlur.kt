package net.renvezo.oneuihometweaks

import android.view.SurfaceControl
import android.view.View
import java.util.WeakHashMap
import net.renvezo.oneuihometweaks.compat.compatibleMethod

/**
 * Keeps the Recents window's background blur off the live app. The app leash sits just below the
 * Recents leash, inside what the window blurs behind itself, so while held the radius written on
 * the window's surface is 0. Every radius the launcher writes on a surface is remembered, so
 * restore and clear put back the launcher's latest value; while held, the launcher's own writes
 * on the window surface are recorded and turned into 0. Bound state is main-thread only.
 */
@Suppress("UNUSED_PARAMETER") // The blur lives on platform surfaces, found from the view.
internal class RecentsLiveBlur(loader: ClassLoader?) {
    private val radius = SurfaceControl.Transaction::class.java.compatibleMethod(
        "setBackgroundBlurRadius",
        SurfaceControl::class.java,
        Int::class.javaPrimitiveType,
    )
    private val viewRoot = View::class.java.compatibleMethod("getViewRootImpl")
    private val rootSurface = viewRoot.returnType.compatibleMethod("getSurfaceControl")
    private val written = WeakHashMap<SurfaceControl, Int>()
    private val own = ThreadLocal.withInitial { false }
    private var target: View? = null
    private var window: SurfaceControl? = null
    @Volatile private var held: SurfaceControl? = null

    private val hook = ModernHook.hookMethod(radius, object : ModernHook.Callback() {
        override fun beforeHookedMethod(param: ModernHook.Param) {
            if (own.get()) return
            val surface = param.args[0] as? SurfaceControl ?: return
            synchronized(written) { written[surface] = param.args[1] as Int }
            if (surface === held) param.args[1] = 0
        }
    })

    fun bind(target: View, appLeash: SurfaceControl?): Boolean {
        clear()
        val surface = surfaceOf(target)
        if (surface == null || !surface.isValid || appLeash == null || !appLeash.isValid) return false
        this.target = target
        window = surface
        return true
    }

    /** False once the window's surface was replaced or released. */
    fun valid(): Boolean {
        val surface = window ?: return false
        return surface.isValid && target?.let(::surfaceOf) === surface
    }

    fun apply(transaction: SurfaceControl.Transaction) {
        val surface = checkNotNull(window)
        held = surface
        write(transaction, surface, 0)
    }

    fun restore(transaction: SurfaceControl.Transaction) {
        val surface = window ?: return
        held = null
        write(transaction, surface, launcherRadius(surface))
    }

    fun clear() {
        val surface = window
        if (surface != null && held === surface && surface.isValid) {
            runCatching {
                SurfaceControl.Transaction().use { write(it, surface, launcherRadius(surface)).apply() }
            }.onFailure { HookEntry.log("RECENTS_LIVE_BLUR_RESTORE_ERROR $it") }
        }
        held = null
        window = null
        target = null
    }

    private fun surfaceOf(view: View): SurfaceControl? =
        viewRoot.invoke(view)?.let { rootSurface.invoke(it) as SurfaceControl? }

    private fun launcherRadius(surface: SurfaceControl): Int = synchronized(written) { written[surface] ?: 0 }

    private fun write(
        transaction: SurfaceControl.Transaction,
        surface: SurfaceControl,
        value: Int,
    ): SurfaceControl.Transaction {
        own.set(true)
        try {
            radius.invoke(transaction, surface, value)
        } finally {
            own.set(false)
        }
        return transaction
    }
}
