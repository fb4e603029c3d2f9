/*
 * Builds a proxy for one interface in which every interface method returns the given constant.
 * Object methods use identity for hashCode and equals and return label for anything else, such as
 * toString.
 */
package net.renvezo.oneuihometweaks

import java.lang.reflect.Proxy

import net.renvezo.oneuihometweaks.compat.compatibleName

object PreviewCallbacks {
    @JvmStatic
    fun constant(loader: ClassLoader?, function: Class<*>?, result: Any?, label: String?): Any? =
        Proxy.newProxyInstance(loader, arrayOf(function)) { proxy, method, args ->
            if (method.declaringClass != Any::class.java) {
                result
            } else when (method.compatibleName()) {
                "hashCode" -> System.identityHashCode(proxy)
                "equals" -> proxy === args!![0]
                else -> label
            }
        }
}
