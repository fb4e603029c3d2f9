/*
 * Installs two linked hooks so that one applyBlur pass with three or more visible child views
 * builds the native blur effect once and reuses it. The applyBlur hook opens a
 * LauncherBlurBuildBatch and sets inApply. While inApply is set, the filter build hook routes
 * main-thread calls through that batch. Both hooks share the batch and two mutable flags, and once
 * schemaChanged is set, every later applyBlur runs unbatched.
 */
package net.renvezo.oneuihometweaks

import android.app.Application
import android.graphics.RenderEffect
import android.os.Build
import android.os.Looper
import android.os.Trace
import net.renvezo.oneuihometweaks.compat.DexSymbols
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredField
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredMethod

internal object LauncherBlurCacheHooks {
    fun install(app: Application, loader: ClassLoader) {
        val sdk = Build.VERSION.SDK_INT
        // Returns without hooking unless the SDK equals the single level tested here and
        // HookCompatibility accepts Build.DISPLAY; lookup or hook failures below are logged rather
        // than thrown.
        if (sdk != 37 || !HookCompatibility.matchesClockBuild(sdk, Build.DISPLAY)) return
        try {
            val launcherVersion = app.packageManager.getPackageInfo(app.packageName, 0).longVersionCode
            if (HookCompatibility.matchesLauncherVersion(sdk, launcherVersion)) install(loader)
        } catch (error: Exception) {
            HookEntry.log("LAUNCHER_BLUR_CACHE_UNAVAILABLE ${error.javaClass.simpleName}")
        }
    }

    private fun install(loader: ClassLoader) {
        val blurAnimatorClass = DexSymbols.findClass("com.honeyspace.transition.anim.BlurAnimator", loader)
        val progressStateClass =
            DexSymbols.findClass("com.honeyspace.sdk.transition.entity.ProgressState\$Type", loader)
        val applyBlur = blurAnimatorClass.compatibleDeclaredMethod(
            "applyBlur",
            Float::class.java,
            progressStateClass,
            Boolean::class.java
        )
        val visibleChildViews = blurAnimatorClass.compatibleDeclaredField("visibleChildViews")
            .apply { isAccessible = true }

        val filterClass = DexSymbols.findClass("com.samsung.android.graphics.RenderEffectImageFilter", loader)
        val build = filterClass.compatibleDeclaredMethod(
            "build",
            Int::class.java,
            Int::class.java
        )
        val assembler = filterClass.compatibleDeclaredField("assembler")
            .apply { isAccessible = true }
        val assemblerClass = assembler.type
        val filterEffects = assemblerClass.compatibleDeclaredField("filterEffects")
            .apply { isAccessible = true }

        val blurFilterClass =
            DexSymbols.findClass("com.samsung.android.graphics.imagefilter.filters.BlurFilter", loader)

        // Aborts install if the reflected shapes differ: build must return RenderEffect, and
        // visibleChildViews must hold a List, whose size is read later.
        check(build.returnType == RenderEffect::class.java)
        check(List::class.java.isAssignableFrom(visibleChildViews.type))

        val mainLooper = Looper.getMainLooper()
        val batch = LauncherBlurBuildBatch()
        // These holders are captured by both hook lambdas and are only read or written on the main
        // looper, since both hooks pass through on other threads first.
        val schemaChanged = BooleanRef()
        val inApply = BooleanRef()

        // Only builds issued from inside a batched applyBlur call go through the cache.
        val buildHook = ModernHook.aroundMethod(build) { chain ->
            val instance = chain.thisObject
            if (Looper.myLooper() != mainLooper || !inApply.element || instance == null) {
                chain.proceed()
            } else {
                val width = chain.args[0] as Int
                val height = chain.args[1] as Int
                batch.build(
                    filter = instance,
                    validSize = width > 0 && height > 0,
                    buildNative = { chain.proceed() as RenderEffect? },
                    isSizeIndependent = {
                        try {
                            // Caching is allowed only when the assembler's filterEffects map has
                            // exactly one entry, stored under key 1, and that entry is a
                            // BlurFilter; any reflection failure counts as not size independent.
                            val filters = filterEffects.get(assembler.get(instance)) as? Map<*, *>
                            filters?.size == 1 && filters[1]?.javaClass == blurFilterClass
                        } catch (_: ReflectiveOperationException) {
                            false
                        }
                    }
                )
            }
        }
        try {
            ModernHook.aroundMethod(applyBlur) { chain ->
                val batchEligible = Looper.myLooper() == mainLooper && !schemaChanged.element
                when {
                    !batchEligible -> chain.proceed()
                    // A nested applyBlur means the launcher no longer matches the expected call shape.
                    inApply.element -> {
                        // Clearing inApply makes the nested call's builds, and the rest of the
                        // outer call, skip the batch, while schemaChanged stops batching for good.
                        inApply.element = false
                        schemaChanged.element = true
                        chain.proceed()
                    }
                    else -> {
                        val visible = (visibleChildViews.get(chain.thisObject) as? List<*>)?.size ?: 0
                        // With fewer than three views there is nothing to reuse, because the batch
                        // reuses only requests 2 through expected minus 1.
                        if (visible < 3) {
                            chain.proceed()
                        } else {
                            batch.begin(visible)
                            inApply.element = true
                            try {
                                chain.proceed()
                            } finally {
                                inApply.element = false
                                // Here reuse happened but the request count differs from the
                                // visible count; for example, 5 visible views giving 4 requests
                                // with 1 build disables batching.
                                if (batch.nativeBuilds < batch.requests && batch.requests != visible) {
                                    schemaChanged.element = true
                                    HookEntry.log("LAUNCHER_BLUR_CACHE_LOOP_CHANGED expected=$visible calls=${batch.requests}")
                                }
                                // Counters are written only while a trace is being recorded and at
                                // least one build was requested.
                                if (batch.requests > 0 && Trace.isEnabled()) {
                                    Trace.setCounter("OneUI home radius-only blur requests", batch.requests.toLong())
                                    Trace.setCounter("OneUI home radius-only blur builds", batch.nativeBuilds.toLong())
                                }
                                batch.finish()
                            }
                        }
                    }
                }
            }
        } catch (error: Exception) {
            // Removes the already installed build hook so it never stays active alone, then
            // rethrows so the outer install logs the failure.
            buildHook.unhook()
            throw error
        }
        HookEntry.log("LAUNCHER_BLUR_CACHE_READY")
    }
}

private class BooleanRef {
    var element = false
}
