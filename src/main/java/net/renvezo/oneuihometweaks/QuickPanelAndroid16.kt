package net.renvezo.oneuihometweaks

import android.view.View
import java.lang.ref.WeakReference
import net.renvezo.oneuihometweaks.compat.DexSymbols
import net.renvezo.oneuihometweaks.compat.compatibleName

/**
 * Android 16 Quick Panel: the brightness and volume bars are Views laid out by updateLayout. Their
 * tracks take the brightness and volume sizes, the buttons beside them the dark and sound sizes,
 * applied as view scale so the native layout is untouched.
 */
internal class QuickPanelAndroid16(private val owner: QuickPanelHooks, loader: ClassLoader) : QuickPanelHooks.Adapter {
    // Indexed like QuickPanelPolicy.KEYS: brightness track, volume track, dark button, sound button.
    private val views = arrayOfNulls<WeakReference<View>>(4)

    init {
        val names = arrayOf("BrightnessBar", "VolumeBar")
        for (index in names.indices) {
            val bar = DexSymbols.findClass("com.android.systemui.qs.bar.${names[index]}", false, loader)
            val update = bar.declaredMethods.lastOrNull {
                it.compatibleName() == "updateLayout" && it.parameterCount == 4
            } ?: throw NoSuchMethodException("Native View layout")
            owner.add(ModernHook.hookMethod(update, object : ModernHook.Callback() {
                override fun afterHookedMethod(param: ModernHook.Param) {
                    if (param.hasThrowable()) return
                    // Brightness passes its track at 3 and button at 2, volume at 2 and 1.
                    views[index] = (param.args[if (index == 0) 3 else 2] as? View)?.let(::WeakReference)
                    views[index + 2] = (param.args[if (index == 0) 2 else 1] as? View)?.let(::WeakReference)
                    apply()
                }
            }))
        }
    }

    private fun apply() {
        for (index in views.indices) {
            val view = views[index]?.get() ?: continue
            val scale = owner.size(index) / 100f
            // Tracks keep their length and change thickness; buttons scale as a whole.
            if (index >= 2) view.scaleX = scale
            view.scaleY = scale
        }
    }

    override fun refresh() = apply()

    override fun close() {
        views.forEach { reference ->
            reference?.get()?.let {
                it.scaleX = 1f
                it.scaleY = 1f
            }
        }
    }
}
