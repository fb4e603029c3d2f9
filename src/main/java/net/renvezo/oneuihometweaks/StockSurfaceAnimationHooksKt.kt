@file:JvmName("StockSurfaceAnimationHooksKt")

package net.renvezo.oneuihometweaks

import java.lang.reflect.Field
import java.lang.reflect.Modifier

/**
 * Returns a declared instance field of exactly this type, made accessible. Anything else throws.
 */
fun Class<*>.animationField(name: String, type: Class<*>): Field =
    getDeclaredField(name)
        .also {
            check(it.type == type && !Modifier.isStatic(it.modifiers))
            it.isAccessible = true
        }
