/*
 * Changes how the SystemUI navigation-bar KeyButtonDrawable applies its tint. install resolves the
 * drawable's fields and methods reflectively, checks that the class is a Drawable and that the
 * hooked methods return void, then wraps setColorFilter and setDarkIntensity. The setDarkIntensity
 * hook blends the light and dark colors and applies the result through the drawable's colorFilter
 * setter, so that filter also passes through the setColorFilter hook. If the second hook cannot be
 * installed, the first is removed and the error rethrown, so either both hooks are active or
 * neither is.
 */
package net.renvezo.oneuihometweaks

import android.animation.ArgbEvaluator
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.drawable.AnimatedVectorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable

import net.renvezo.oneuihometweaks.compat.compatibleDeclaredMethod

object StockNavigationTintHooks {
    /**
     * Lookup failures are not caught here; they propagate to the caller.
     */
    @Throws(ClassNotFoundException::class, NoSuchFieldException::class)
    fun install(loader: ClassLoader) {
        val drawableClass = ModernHook.findClass(
            "com.android.systemui.navigationbar.views.buttons.KeyButtonDrawable",
            loader,
        )
        val stateClass = ModernHook.findClass("${drawableClass.name}\$ShadowDrawableState", loader)
        val stateField = animationField(drawableClass, "mState", stateClass)
        val layerDrawableField = animationField(drawableClass, "mLayerDrawable", LayerDrawable::class.java)
        val iconPaintField = animationField(drawableClass, "mIconPaint", Paint::class.java)
        val animatedDrawableField = animationField(
            drawableClass,
            "mAnimatedDrawable",
            AnimatedVectorDrawable::class.java,
        )
        val lightColorField = animationField(stateClass, "mLightColor", Int::class.javaPrimitiveType!!)
        val darkColorField = animationField(stateClass, "mDarkColor", Int::class.javaPrimitiveType!!)
        val ovalBackgroundColorField = animationField(stateClass, "mOvalBackgroundColor", Color::class.java)
        val darkIntensityField = animationField(stateClass, "mDarkIntensity", Float::class.javaPrimitiveType!!)
        val updateShadowAlpha = compatibleDeclaredMethod(drawableClass, "updateShadowAlpha")
        val setDarkIntensity = compatibleDeclaredMethod(
            drawableClass,
            "setDarkIntensity",
            Float::class.javaPrimitiveType!!,
        )
        val setColorFilter = compatibleDeclaredMethod(
            drawableClass,
            "setColorFilter",
            ColorFilter::class.java,
        )
        check(Drawable::class.java.isAssignableFrom(drawableClass))
        check(setDarkIntensity.returnType == Void.TYPE)
        check(setColorFilter.returnType == Void.TYPE)
        check(updateShadowAlpha.returnType == Void.TYPE)
        // One evaluator and the two filter sources are shared by every call of both hooks.
        val argbEvaluator = ArgbEvaluator()
        val sourceAtopFilters = StockTintFilters(PorterDuff.Mode.SRC_ATOP)
        val sourceInFilters = StockTintFilters(PorterDuff.Mode.SRC_IN)

        val setColorFilterHook = ModernHook.aroundMethod(setColorFilter) { chain ->
            val drawable = chain.thisObject as Drawable
            // The exact-class test leaves subclasses on the stock path.
            if (drawable.javaClass != drawableClass) {
                chain.proceed()
            } else {
                val animatedVector = animatedDrawableField.get(drawable) as? AnimatedVectorDrawable
                if (animatedVector == null) {
                    chain.proceed()
                } else {
                    val state = stateField.get(drawable)
                    // Without an oval background color the stock method runs unchanged.
                    if (ovalBackgroundColorField.get(state) == null) {
                        chain.proceed()
                    } else {
                        val iconPaint = iconPaintField.get(drawable) as Paint
                        // A null argument clears the icon paint's filter.
                        iconPaint.colorFilter = chain.args[0] as ColorFilter?
                        // The animated glyph keeps its light color while the icon paint takes the requested filter.
                        animatedVector.colorFilter =
                            sourceInFilters.get(lightColorField.getInt(state))
                        // The stock method is skipped, so the drawable is invalidated here to
                        // redraw with the new filters.
                        drawable.invalidateSelf()
                        // Null stands for the void result once the original call is skipped.
                        null
                    }
                }
            }
        }
        try {
            ModernHook.aroundMethod(setDarkIntensity) { chain ->
            val drawable = chain.thisObject as Drawable
            // Drawables that have a layer drawable keep the stock behavior.
            if (drawable.javaClass != drawableClass || layerDrawableField.get(drawable) != null) {
                chain.proceed()
            } else {
                val state = stateField.get(drawable)
                // The argument arrives boxed as a Float.
                val darkIntensity = chain.args[0] as Float
                // The intensity is written into the shared state before updateShadowAlpha runs.
                darkIntensityField.setFloat(state, darkIntensity)
                // Blends the light and dark glyph colors by the dark intensity.
                val color = argbEvaluator.evaluate(
                    darkIntensity,
                    lightColorField.getInt(state),
                    darkColorField.getInt(state),
                ) as Int
                updateShadowAlpha.invoke(drawable)
                // Setting colorFilter calls setColorFilter, so this SRC_ATOP filter goes through
                // the hook above.
                drawable.colorFilter = sourceAtopFilters.get(color)
                null
            }
            }
        } catch (error: Exception) {
            // Removes the first hook so a failed install leaves nothing half applied.
            setColorFilterHook.unhook()
            throw error
        }
    }
}
