/*
 * Replaces the result of the spring calculator's alphaTuning with a value from a locally held
 * SpringAlphaCurve. The curve is rebuilt from four window-alpha interpolator points only when the
 * identity of the gesture settings value object changes. Install first checks the SDK level, the
 * build and the version code. It then resolves a chain of getters from their declared return
 * types, deoptimizes calculate, and registers a single around-hook. The variables curve,
 * cachedValue and failed persist across calls, and the first exception makes every later call use
 * the original method.
 */
package net.renvezo.oneuihometweaks

import android.app.Application
import android.graphics.RectF
import android.os.Build
import android.os.Looper
import net.renvezo.oneuihometweaks.compat.DexSymbols
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredMethod
import net.renvezo.oneuihometweaks.compat.compatibleMethod

object LauncherSpringAlphaCache {

    /**
     * Returns silently unless every compatibility check passes; exceptions are logged by class
     * name only and are not rethrown.
     */
    fun install(app: Application, loader: ClassLoader) {
        val sdk = Build.VERSION.SDK_INT
        if (sdk != 37 || !HookCompatibility.matchesClockBuild(sdk, Build.DISPLAY)) return
        try {
            val openBuild = app.packageManager
                .getPackageInfo(app.packageName, 0)
                .longVersionCode
            if (!HookCompatibility.matchesLauncherVersion(sdk, openBuild)) return
            install(loader)
        } catch (e: Exception) {
            HookEntry.log("LAUNCHER_SPRING_ALPHA_CACHE_UNAVAILABLE " + e.javaClass.simpleName)
        }
    }

    /**
     * Apart from the calculator and GestureSettingsData classes, which are found by name, each
     * getter is looked up on the previous getter's return type.
     */
    private fun install(loader: ClassLoader) {
        val springCalculatorClass = DexSymbols.findClass(
            "com.honeyspace.transition.anim.floating.calculator.SpringCalculator",
            loader
        )
        val calculateMethod = springCalculatorClass.compatibleDeclaredMethod(
            "calculate",
            RectF::class.java,
            Float::class.javaPrimitiveType,
            Float::class.javaPrimitiveType,
            Float::class.javaPrimitiveType
        )
        val alphaTuningMethod = springCalculatorClass.compatibleDeclaredMethod(
            "alphaTuning",
            Float::class.javaPrimitiveType
        )
        val preferenceDataSourceMethod = springCalculatorClass
            .compatibleDeclaredMethod("getPreferenceDataSource")
            .apply { isAccessible = true }
        val homeUpMethod = preferenceDataSourceMethod.returnType.compatibleMethod("getHomeUp")
        val gestureSettingsMethod = homeUpMethod.returnType.compatibleMethod("getGestureSettings")
        val valueMethod = gestureSettingsMethod.returnType.compatibleMethod("getValue")
        val tuningDataMethod = DexSymbols.findClass(
            "com.honeyspace.sdk.source.HomeUpDataSource\$GestureSettingsData",
            loader
        ).compatibleMethod("getGestureTuningData")
        val animationDataMethod = tuningDataMethod.returnType
            .compatibleMethod("getGestureAnimationData")
        val animationDataType = animationDataMethod.returnType
        val x1Method = animationDataType.compatibleMethod("getWindowAlphaInterpolatorX1")
        val y1Method = animationDataType.compatibleMethod("getWindowAlphaInterpolatorY1")
        val x2Method = animationDataType.compatibleMethod("getWindowAlphaInterpolatorX2")
        val y2Method = animationDataType.compatibleMethod("getWindowAlphaInterpolatorY2")

        if (!ModernHook.deoptimize(calculateMethod)) {
            throw IllegalStateException("calculate may inline alphaTuning")
        }

        // These captured variables are touched only on the main looper, since the hook passes
        // through before using them anywhere else.
        val mainLooper = Looper.getMainLooper()
        val curve = SpringAlphaCurve()
        var cachedValue: Any? = null
        var failed = false

        // Rebuilds the curve only when the gesture settings object changes.
        ModernHook.aroundMethod(alphaTuningMethod) { chain ->
            val alpha = chain.args[0] as? Float
            val calculator = chain.thisObject
            // The hook passes through when it has no receiver or Float argument, when it is off
            // the main thread, or after any earlier failure.
            if (
                calculator == null ||
                alpha == null ||
                failed ||
                Looper.myLooper() != mainLooper
            ) {
                return@aroundMethod chain.proceed()
            }

            try {
                val source = preferenceDataSourceMethod.invoke(calculator)
                // A null value throws an IllegalStateException through error(), which the catch
                // below treats as a failure.
                val value = valueMethod.invoke(
                    gestureSettingsMethod.invoke(homeUpMethod.invoke(source))
                ) ?: error("Required value was null.")

                // This is an identity check, so a new object with equal contents still triggers a
                // rebuild, while the same object skips the four reflective reads.
                if (cachedValue !== value) {
                    val animationData = animationDataMethod.invoke(tuningDataMethod.invoke(value))
                    curve.update(
                        x1Method.invoke(animationData) as Float,
                        y1Method.invoke(animationData) as Float,
                        x2Method.invoke(animationData) as Float,
                        y2Method.invoke(animationData) as Float
                    )
                    // cachedValue is updated only after curve.update returns, so a failed rebuild
                    // is never marked as cached.
                    cachedValue = value
                }

                // The interpolated value becomes the hook's result, and the original alphaTuning
                // is not called.
                curve.interpolate(alpha)
            } catch (e: Exception) {
                // failed is never reset, so the first error switches this call and every later one
                // back to the original method.
                failed = true
                HookEntry.log("LAUNCHER_SPRING_ALPHA_CACHE_FALLBACK " + e.javaClass.simpleName)
                chain.proceed()
            }
        }

        HookEntry.log("LAUNCHER_SPRING_ALPHA_CACHE_READY")
    }
}
