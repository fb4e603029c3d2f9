/*
 * Replaces RoundedCornerEnforcement's getRoundedCorner result with a dimension read from Home's
 * own resources for three corner types. Dimension IDs are resolved by name once per AssetManager
 * and cached weakly. A missing ID or a failed read falls back to the original method. Setup checks
 * that the lookup and both getEnforcedCornerRadius holders return float, and deoptimizes the
 * holders before hooking.
 */
package net.renvezo.oneuihometweaks

import android.app.Application
import android.content.Context
import android.content.res.AssetManager
import android.content.res.Resources
import android.os.Build
import android.os.Looper
import android.os.Trace
import java.util.WeakHashMap
import net.renvezo.oneuihometweaks.compat.DexSymbols
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredMethod

/**
 * On the main thread, answers RoundedCornerEnforcement's corner lookups for Home's own context
 * from dimension IDs cached per AssetManager; every other call keeps its normal behavior.
 */
object LauncherWidgetCornerResources {
    private const val CORNER =
        "com.honeyspace.ui.common.util.RoundedCornerEnforcement"

    fun install(app: Application, loader: ClassLoader?) {
        val sdk = Build.VERSION.SDK_INT
        if (sdk != 37 || !HookCompatibility.matchesClockBuild(sdk, Build.DISPLAY)) return
        try {
            val version =
                app.packageManager.getPackageInfo(app.packageName, 0).longVersionCode
            if (!HookCompatibility.matchesLauncherVersion(sdk, version)) return
            // Type is the nested enum passed as the second argument; the third argument, an int,
            // is never read by the hook.
            val typeClass = DexSymbols.findClass("$CORNER\$Type", loader)
            val getRoundedCorner = DexSymbols.findClass("$CORNER\$Companion", loader)
                .compatibleDeclaredMethod(
                    "getRoundedCorner",
                    Context::class.java,
                    typeClass,
                    Int::class.javaPrimitiveType,
                )
            val holders = listOf(
                "com.honeyspace.ui.common.widget.HoneyAppWidgetHostView",
                "com.honeyspace.ui.common.blurbackground.BackgroundView",
            ).map { name ->
                DexSymbols.findClass(name, loader)
                    .compatibleDeclaredMethod("getEnforcedCornerRadius")
            }
            // A mismatch throws IllegalStateException, which is caught below and logged as
            // unavailable, so no hook is installed.
            check(getRoundedCorner.returnType == Float::class.javaPrimitiveType)
            holders.forEach { check(it.returnType == getRoundedCorner.returnType) }

            val homePackage = app.packageName
            val mainThread = Looper.getMainLooper()
            // Weak keys let an entry go once its AssetManager is unreachable; the app's own assets
            // are resolved eagerly here.
            val cache = WeakHashMap<AssetManager, Map<String, Int>>()
            cache[app.resources.assets] = lookupCornerIds(homePackage, app.resources)
            holders.forEach { ModernHook.deoptimize(it) }
            ModernHook.aroundMethod(getRoundedCorner) { chain ->
                if (Looper.myLooper() !== mainThread) return@aroundMethod chain.proceed()
                val type = chain.args[1] as? Enum<*> ?: return@aroundMethod chain.proceed()
                val name = type.name
                // Only types whose enum name is a key of entries are intercepted; all others run
                // the original lookup.
                if (!entries.containsKey(name)) return@aroundMethod chain.proceed()
                val context = chain.args[0] as? Context ?: return@aroundMethod chain.proceed()
                if (context.packageName != homePackage) return@aroundMethod chain.proceed()
                val resources = context.resources
                // Any other AssetManager behind a home-package context resolves its IDs on its
                // first lookup and reuses them afterwards.
                val ids = cache.getOrPut(resources.assets) {
                    lookupCornerIds(homePackage, resources)
                }
                val id = ids[name] ?: return@aroundMethod chain.proceed()
                // getIdentifier returns 0 for an unknown name, so a dimen absent from these
                // resources keeps the original result for that type.
                if (id == 0) return@aroundMethod chain.proceed()
                try {
                    // getDimension converts the dimen using the resources' display metrics; this
                    // float becomes the hooked method's return value.
                    resources.getDimension(id)
                } catch (_: Resources.NotFoundException) {
                    // Drop the cached IDs for these assets and fall back to the original lookup.
                    cache.remove(resources.assets)
                    chain.proceed()
                }
            }
            HookEntry.log("LAUNCHER_WIDGET_CORNER_RESOURCES_READY")
        } catch (t: Exception) {
            HookEntry.log("LAUNCHER_WIDGET_CORNER_RESOURCES_UNAVAILABLE ${t.javaClass.simpleName}")
        }
    }

    /**
     * Maps the Type constant names the hook handles to dimen resource names in the home package.
     */
    private val entries = mapOf(
        "SMALL_RECTANGLE" to "enforced_rounded_corner_max_radius_in_minimum_height",
        "LARGE_RECTANGLE" to "enforced_rounded_corner_max_radius",
        "SQUIRCLE" to "enforced_rounded_corner_max_squircle_radius",
    )

    /**
     * Resolves every entry by name inside a trace section. The returned map has the same three
     * keys, with 0 for each name not found.
     */
    private fun lookupCornerIds(homePackage: String, resources: Resources): Map<String, Int> {
        Trace.beginSection("OneUI home resolve widget corner IDs")
        return try {
            entries.mapValues { (_, name) ->
                resources.getIdentifier(name, "dimen", homePackage)
            }
        } finally {
            Trace.endSection()
        }
    }
}
