package net.renvezo.oneuihometweaks

import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.util.WeakHashMap
import net.renvezo.oneuihometweaks.compat.DexSymbols
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredMethod
import net.renvezo.oneuihometweaks.compat.compatibleName

/**
 * Android 17 Quick Panel: the bars and buttons are composables. Each is found by its kind's name
 * among the panel's composables, gets its Modifier scaled by the kind's size, and is forced to
 * recompose (BarHookCallback) when that size changed.
 */
class QuickPanelAndroid17 internal constructor(
    internal val owner: QuickPanelHooks,
    loader: ClassLoader,
) : QuickPanelHooks.Adapter {
    /** Layout scopes whose bars were composed while the legacy design was on. */
    val groupedScopes: MutableMap<Any?, Boolean> = WeakHashMap()

    init {
        val composer = DexSymbols.findClass("androidx.compose.runtime.Composer", false, loader)
        val modifier = DexSymbols.findClass("androidx.compose.ui.Modifier", false, loader)
        val scale = DexSymbols.findClass("androidx.compose.ui.draw.ScaleKt", false, loader)
            .compatibleDeclaredMethod("scale", modifier, Float::class.javaPrimitiveType)
        val composables = PANELS.flatMap { DexSymbols.findClass(it, false, loader).declaredMethods.asList() }
            .filter {
                // BarHookCallback reads the scope at 0 and the $changed flags at 4.
                Modifier.isStatic(it.modifiers) && it.returnType == Void.TYPE && it.parameterCount > 4 &&
                    it.parameterTypes[3] == composer && it.parameterTypes[4] == Int::class.javaPrimitiveType
            }
        QuickPanelPolicy.KEYS.forEachIndexed { kind, key ->
            val name = key.removePrefix("qs_")
            val bar: Method = composables.singleOrNull { it.compatibleName().contains(name, ignoreCase = true) }
                ?: throw NoSuchMethodException("Quick Panel $name composable")
            val modifierAt = bar.parameterTypes.indexOf(modifier)
            if (modifierAt < 0) throw NoSuchMethodException("Quick Panel $name modifier")
            owner.add(ModernHook.hookMethod(bar, BarHookCallback(bar.parameterTypes[0] != modifier, this, kind)))
            owner.add(ModernHook.hookMethod(bar, object : ModernHook.Callback() {
                override fun beforeHookedMethod(param: ModernHook.Param) {
                    val size = owner.size(kind)
                    if (size != 100) param.args[modifierAt] = scale.invoke(null, param.args[modifierAt], size / 100f)
                }
            }))
        }
    }

    override fun refresh() {
        // The legacy panel layout is not among this host's composables: asking for it ends the
        // legacy design while the sizes keep working.
        if (owner.legacy()) owner.stopLegacy(UnsupportedOperationException("No legacy panel layout"))
        if (owner.needsLegacyRefresh()) groupedScopes.clear()
    }

    override fun close() {
        groupedScopes.clear()
    }

    private companion object {
        val PANELS = listOf(
            "com.android.systemui.samsung.quicksetting.ui.panel.SecQuickPanelSceneKt",
            "com.android.systemui.samsung.quicksetting.ui.SecQuickSettingSceneKt",
            "com.android.systemui.samsung.quicksetting.ui.panel.QuickSettingTilePanelKt",
        )
    }
}
