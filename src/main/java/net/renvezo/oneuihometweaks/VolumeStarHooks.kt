/*
 * Forces a light or dark look onto the volume panel plugin of PACKAGE by changing its colors, bar
 * model and blur presets through reflection and ModernHook. install hooks the host's plugin
 * context wrapper constructor, so plugin contexts created for PACKAGE reach bindPlugin. It also
 * rebinds from SystemUiLiveObjects when the plugin was loaded before install ran. attach finds the
 * palette, bar and blur classes by scanning the plugin's DEX through DexRuntimeCache, checks their
 * shape, then installs hooks that substitute values chosen by mode. setMode asks the live panel to
 * reconfigure. Any failure goes through fail, which unhooks everything and asks the panel once to
 * reconfigure natively.
 */
package net.renvezo.oneuihometweaks

import android.content.ComponentName
import android.content.Context
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.view.View
import java.lang.ref.WeakReference
import java.lang.reflect.Method
import kotlin.math.max
import net.renvezo.oneuihometweaks.ModernHook.Param
import net.renvezo.oneuihometweaks.compat.DexRuntimeCache

private const val PACKAGE = "com.samsung.android.soundassistant"

/**
 * Maps the palette enum names that get overridden to color resources in PACKAGE. ON_PRIMARY is
 * missing because it is picked per mode, and WARNING and any other key keep the plugin's own
 * value.
 */
private val COLORS = mapOf(
    "PRIMARY" to "volume_star_primary_color",
    "SECONDARY" to "volume_star_secondary_color",
    "BACKGROUND" to "volume_star_background_color",
    "ON_BACKGROUND" to "volume_star_on_background_color",
)

/**
 * onReady runs only after attach has installed every hook for a newly bound loader. It does not
 * run if attach throws.
 */
class VolumeStarHooks(private val onReady: () -> Unit) {
    // Per-thread nesting count of hooked blur helpers running for display 0. The preset override
    // applies only while this count is above zero, so setColorCurvePreset calls made elsewhere
    // keep their own preset.
    private val blurDepth = ThreadLocal.withInitial { 0 }
    // Holds the hooks for the current plugin loader. They are unhooked and cleared on rebind and
    // on fail, while the wrapper constructor hook is never added here and stays active.
    private val installed = mutableListOf<ModernHook.Handle>()
    private var hostContext: Context? = null
    @Volatile private var pluginLoader: ClassLoader? = null
    @Volatile private var plugin = WeakReference<Any?>(null)
    @Volatile private var reconfigure: Method? = null
    private var lightPreset = 0
    private var darkPreset = 0
    @Volatile private var failureDetail: String? = null
    // 0 leaves the plugin untouched, 1 forces light colors and lightPreset, and 2 forces dark
    // colors and darkPreset.
    @Volatile private var mode = 0
    // lastColor and lastBlur hold the last logged markers, so each mode change is logged once
    // rather than on every call.
    private var lastColor = ""
    private var lastBlur = ""

    fun install(host: Context, hostLoader: ClassLoader, light: Int, dark: Int) {
        hostContext = host
        lightPreset = light
        darkPreset = dark
        // The arguments of this constructor are a plugin's context and class loader, which is how
        // the plugin is recognised.
        val wrapper = Class.forName("com.samsung.systemui.splugins.SPluginInstanceManager\$PluginContextWrapper", false, hostLoader)
            .getDeclaredConstructor(Context::class.java, ClassLoader::class.java)
        val pluginHandler = Class.forName("com.samsung.systemui.splugins.SPluginInstanceManager\$PluginHandler", false, hostLoader)
            .getDeclaredMethod("handleLoadPlugin", ComponentName::class.java)
        // If this check fails, install throws before any hook is placed.
        check(ModernHook.deoptimize(pluginHandler)) { "Failed to deoptimize plugin loader" }
        ModernHook.hookMethod(wrapper, object : ModernHook.Callback() {
            override fun afterHookedMethod(p: Param) {
                if (p.hasThrowable()) return
                val ctx = p.args[0] as? Context ?: return
                if (ctx.packageName != PACKAGE) return
                val loader = p.args[1] as? ClassLoader ?: return
                // Only a loader that differs from the bound one is remembered, so
                // SystemUiLiveObjects keeps the most recent plugin load.
                if (loader !== this@VolumeStarHooks.pluginLoader) {
                    SystemUiLiveObjects.remember("volumestar-context", ctx)
                    SystemUiLiveObjects.remember("volumestar-loader", loader)
                }
                bindPlugin(ctx, loader)
            }
        })
        // A plugin loaded before install is invisible to the constructor hook, so the remembered
        // context and loader are bound here. The remembered panel is reused only if its class
        // comes from that loader.
        val existingContext = SystemUiLiveObjects.find("volumestar-context") as? Context
        val existingLoader = SystemUiLiveObjects.find("volumestar-loader") as? ClassLoader
        if (existingContext != null && existingLoader != null) {
            bindPlugin(existingContext, existingLoader)
            val live = SystemUiLiveObjects.find("volumestar-panel")
            if (live != null && live.javaClass.classLoader === pluginLoader) {
                plugin = WeakReference(live)
            }
        }
    }

    @Synchronized
    private fun bindPlugin(ctx: Context, loader: ClassLoader) {
        // Binding the same loader again does nothing, so a second wrapper for one plugin keeps the
        // existing hooks.
        if (loader === pluginLoader) return
        pluginLoader = loader
        // Hooks for the previous loader are removed before attaching, so old and new sets don't
        // run together.
        installed.forEach { it?.unhook() }
        installed.clear()
        plugin = WeakReference(null)
        reconfigure = null
        failureDetail = null
        try {
            attach(ctx, loader)
        } catch (t: Throwable) {
            // pluginLoader already equals loader at this point, so fail records an error thrown
            // during attach.
            fail(t, loader)
        }
    }

    private fun attach(ctx: Context, loader: ClassLoader) {
        val impl = Class.forName("com.samsung.systemui.volumestar.VolumeStarImpl", false, loader)
        val dependency = Class.forName("com.samsung.systemui.splugins.volume.VolumeStarDependency", false, loader)
        val init = impl.getDeclaredMethod("init", Context::class.java, Context::class.java, dependency)
        reconfigure = impl.getDeclaredMethod("onConfigurationChanged").also { it.isAccessible = true }

        val source = ctx.applicationInfo.sourceDir
        // The lambda scans the plugin APK's DEX and returns a string map of anchors, with lists
        // stored through putList.
        val anchors = DexRuntimeCache.query(source, "volumestar-v3") { dex ->
            fun classes(needle: String) = dex.findClass { matcher { usingStrings(needle) } }
                .filter { c -> c.methods.any { it.usingStrings.contains(needle) } }
            // A class counts only if one of its own methods uses the needle string.
            val palette = classes("ColorThemeWrapper")
            val bar = classes("BarColorModel(progressColor=")
            // Blur helpers are methods that call SemBlurInfo.Builder.setColorCurvePreset and take
            // a View or ImageView as their first parameter. Their declaring classes become
            // blurTypes.
            val blur = dex.findMethod {
                matcher {
                    invokeMethods {
                        add { declaredClass("android.view.SemBlurInfo\$Builder"); name("setColorCurvePreset") }
                    }
                }
            }.filter { method ->
                method.invokes.any { invoke ->
                    invoke.className == "android.view.SemBlurInfo\$Builder" &&
                        invoke.name == "setColorCurvePreset" &&
                        method.paramTypeNames.firstOrNull() in setOf("android.view.View", "android.widget.ImageView")
                }
            }
            val blurTypes = blur.map { it.className }.toSet()
            // Exactly one palette class and one to three blur classes are accepted. Anything else
            // stops attach.
            check(palette.size == 1 && blurTypes.isNotEmpty() && blurTypes.size <= 3) {
                "VolumeStar palette/blur DEX contract changed"
            }
            check(bar.size <= 1) { "Ambiguous VolumeStar bar model" }
            // Callers are all methods that invoke into a blur, palette or bar class, except those
            // in a .subscreen. package.
            val targets = (blurTypes + palette.map { it.name } + bar.map { it.name })
                .flatMap { target ->
                    dex.findMethod { matcher { invokeMethods { add { declaredClass(target) } } } }
                }
                .filterNot { it.className.contains(".subscreen.") }
            // palette must exist, while bar may be null, in which case no bar hook is installed.
            linkedMapOf(
                "palette" to palette.single().name,
                "bar" to bar.singleOrNull()?.name,
            ).also {
                DexRuntimeCache.putList(it, "blur", blurTypes.sorted())
                DexRuntimeCache.putList(it, "callers", targets.map { caller ->
                    "${caller.className}#${caller.name}"
                }.distinct().sorted())
            }
        }
        val paletteType = Class.forName(requireNotNull(anchors["palette"]), false, loader)
        // Blur classes are kept as type descriptors and resolved when their hooks are installed.
        val blurTypes = DexRuntimeCache.list(anchors, "blur").map { "L${it.replace('.', '/')};" }.toSet()
        // The implementation must hold a field of the palette type, and the palette must have
        // exactly one int getter that takes an enum. That getter is where colors are hooked.
        val planeField = impl.declaredFields.any { it.type === paletteType }
        val colorGetter = paletteType.declaredMethods.filter {
            it.returnType == Int::class.javaPrimitiveType && it.parameterCount == 1 && it.parameterTypes[0].isEnum
        }
        check(planeField && colorGetter.size == 1) { "VolumeStar color signature changed" }
        // The enum must still contain all six keys, though extra constants are allowed.
        val keys = colorGetter.single().parameterTypes[0].enumConstants
            .mapTo(mutableSetOf()) { (it as Enum<*>).name }
        check(keys.containsAll(
            listOf("PRIMARY", "SECONDARY", "BACKGROUND", "ON_PRIMARY", "ON_BACKGROUND", "WARNING"),
        )) { "VolumeStar color keys changed" }
        // getIdentifier returns 0 for a missing resource, so every overridden color and both
        // ON_PRIMARY variants are checked before any hook is installed.
        COLORS.values.forEach { name ->
            check(ctx.resources.getIdentifier(name, "color", PACKAGE) != 0) { "VolumeStar resource missing: $name" }
        }
        listOf("volume_star_on_primary_color_black", "volume_star_on_primary_color_white").forEach { name ->
            check(ctx.resources.getIdentifier(name, "color", PACKAGE) != 0) { "VolumeStar foreground missing" }
        }
        // The bar class must implement Parcelable and have an (int, boolean) constructor, or
        // attach fails.
        val barConstructor = anchors["bar"]?.let {
            Parcelable::class.java.takeIf { parcelable -> parcelable.isAssignableFrom(Class.forName(it, false, loader)) }
                ?.let { _ -> Class.forName(it, false, loader).getDeclaredConstructor(Int::class.javaPrimitiveType, Boolean::class.javaPrimitiveType) }
                ?: error("VolumeStar bar model signature changed")
        }
        val callers = DexEvidence.members(anchors, loader)
        // Between 1 and 192 caller members are accepted.
        check(callers.isNotEmpty() && callers.size <= 192) { "VolumeStar deoptimization budget" }
        // all stops at the first caller that fails to deoptimize.
        check(callers.all { ModernHook.deoptimize(it) }) { "Failed to deoptimize VolumeStar caller" }

        // The bar model's boolean argument follows the forced mode (true for mode 2).
        barConstructor?.let { constructor ->
            installed += ModernHook.hookMethod(constructor, object : ModernHook.Callback() {
                override fun beforeHookedMethod(p: Param) {
                    // For example, mode 2 rewrites the boolean to true and mode 1 to false, while
                    // mode 0 keeps the caller's value.
                    if (!failed && mode != 0) p.args[1] = mode == 2
                }
            })
        }
        installed += ModernHook.hookMethod(colorGetter.single(), object : ModernHook.Callback() {
            override fun afterHookedMethod(p: Param) {
                if (failed || mode == 0 || p.hasThrowable()) return
                runCatching {
                    val key = (p.args[0] as Enum<*>).name
                    // For ON_PRIMARY, mode 1 picks the black variant and mode 2 the white one.
                    // Keys missing from COLORS return early and keep the original result.
                    val resource = if (key == "ON_PRIMARY") {
                        if (mode == 1) "volume_star_on_primary_color_black" else "volume_star_on_primary_color_white"
                    } else COLORS[key] ?: return@runCatching
                    // The copied configuration has its night bits replaced. For example, mode 1
                    // clears UI_MODE_NIGHT_MASK and ORs in UI_MODE_NIGHT_NO, so the context
                    // resolves the light variant of the resource.
                    val modeContext = Configuration(ctx.resources.configuration).apply {
                        uiMode = uiMode and Configuration.UI_MODE_NIGHT_MASK.inv() or
                            if (mode == 1) Configuration.UI_MODE_NIGHT_NO else Configuration.UI_MODE_NIGHT_YES
                    }.let(ctx::createConfigurationContext)
                    p.setResult(modeContext.getColor(modeContext.resources.getIdentifier(resource, "color", PACKAGE)))
                    val marker = "VOLUMESTAR_COLOR mode=$mode"
                    if (marker != lastColor) {
                        lastColor = marker
                        HookEntry.log(marker)
                    }
                }.onFailure { fail(it, loader) }
            }
        })

        blurTypes.forEach { type ->
            val blurClass = actual(type, loader)
            // Every method of a blur class whose first parameter is a View, or a subclass of it,
            // is wrapped.
            blurClass.declaredMethods.filter { method -> method.parameterTypes.firstOrNull()?.let(View::class.java::isAssignableFrom) == true }.forEach { method ->
                installed += ModernHook.hookMethod(method, object : ModernHook.Callback() {
                    override fun beforeHookedMethod(p: Param) {
                        val view = p.args[0] as? View
                        // The extra marks this call, so afterHookedMethod decrements only what it
                        // incremented and nested helpers stay balanced.
                        if (!failed && mode != 0 && view?.display?.displayId == 0) {
                            blurDepth.set(blurDepth.get() + 1)
                            p.setObjectExtra("oneUiVolumeBlur", true)
                        }
                    }

                    override fun afterHookedMethod(p: Param) {
                        if (p.getObjectExtra("oneUiVolumeBlur") == true) {
                            // The count is clamped at zero in case a hook was installed while a
                            // helper was already running.
                            blurDepth.set(max(0, blurDepth.get() - 1))
                        }
                    }
                })
            }
        }
        val builder = Class.forName("android.view.SemBlurInfo\$Builder")
        installed += ModernHook.hookMethod(builder.getDeclaredMethod("setColorCurvePreset", Int::class.javaPrimitiveType), object : ModernHook.Callback() {
            override fun beforeHookedMethod(p: Param) {
                // For example, mode 1 inside a helper (depth 1) replaces the caller's preset with
                // the light value passed to install. With depth 0 the preset passes through
                // unchanged.
                if (!failed && mode != 0 && blurDepth.get() != 0) {
                    p.args[0] = if (mode == 1) lightPreset else darkPreset
                    val marker = "VOLUMESTAR_BLUR mode=$mode preset=${p.args[0]}"
                    if (marker != lastBlur) {
                        lastBlur = marker
                        HookEntry.log(marker)
                    }
                }
            }
        })
        // Captures the panel instance after init, so setMode and fail can call
        // onConfigurationChanged on it. init from a stale loader is ignored.
        installed += ModernHook.hookMethod(init, object : ModernHook.Callback() {
            override fun afterHookedMethod(p: Param) {
                if (!p.hasThrowable() && pluginLoader === loader) {
                    plugin = WeakReference(p.thisObject)
                    p.thisObject?.let { SystemUiLiveObjects.remember("volumestar-panel", it) }
                }
            }
        })
        HookEntry.log("VOLUMESTAR_HOOK_READY callers=${callers.size}")
        onReady()
    }

    fun failure(): String? = failureDetail
    private val failed get() = failureDetail != null

    // The new mode is stored even when no panel is bound yet. It is then read by the hooks on
    // their next calls.
    fun setMode(next: Int) {
        if (mode == next) return
        mode = next
        val loader = pluginLoader ?: return
        val instance = plugin.get() ?: return
        val method = reconfigure ?: return
        // The panel and the method must both come from the current loader, so a panel from a
        // replaced plugin is never reconfigured.
        if (failed || method.declaringClass.classLoader !== loader || instance.javaClass.classLoader !== loader) return
        runCatching { method.invoke(instance) }.onFailure { fail(it, loader) }
    }

    @Synchronized
    private fun fail(t: Throwable, loader: ClassLoader?) {
        // Only the first failure for the current loader counts. Failures raised by hooks of an
        // older loader are ignored.
        if (failed || loader !== pluginLoader) return
        // Unwraps wrapper exceptions, such as the InvocationTargetException from Method.invoke, to
        // report the real cause.
        val cause = t.cause ?: t
        val detail = "VolumeStar: ${cause.javaClass.simpleName}${cause.message?.let { ": $it" }.orEmpty()}"
        failureDetail = detail
        // The loader is captured so the posted restore is skipped if another plugin was bound in
        // the meantime.
        val restoreLoader = pluginLoader
        installed.forEach { it.unhook() }
        installed.clear()
        HookEntry.log("VOLUMESTAR_DISABLED $t")
        HostStatus.report(hostContext, "ERROR", detail)
        // With the hooks removed, onConfigurationChanged runs on the main looper so the panel
        // reloads its own colors.
        Handler(Looper.getMainLooper()).post {
            runCatching {
                val instance = plugin.get()
                if (pluginLoader === restoreLoader && instance != null) reconfigure?.invoke(instance)
            }.onFailure { HookEntry.log("VOLUMESTAR_NATIVE_RESTORE_ERROR ${it.javaClass.simpleName}") }
        }
    }

    companion object {
        /**
         * Converts a descriptor such as Lcom/x/Blur; into com.x.Blur and loads it from the plugin
         * loader without initialising it.
         */
        @JvmStatic
        private fun actual(descriptor: String, loader: ClassLoader): Class<*> =
            Class.forName(descriptor.substring(1, descriptor.length - 1).replace('/', '.'), false, loader)
    }
}
