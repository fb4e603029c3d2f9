/*
 * Base for dynamic proxies that answer getValue through readValue and use identity for equals and
 * hashCode; any other method throws UnsupportedOperationException.
 */
package net.renvezo.oneuihometweaks

import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

abstract class StatePresentationHandler : InvocationHandler {
    @Throws(IllegalAccessException::class, InvocationTargetException::class)
    final override fun invoke(proxy: Any, method: Method, args: Array<out Any>?): Any? =
        when (method.name) {
            "getValue" -> readValue()
            "toString" -> "One UI legacy panel presentation"
            "equals" -> proxy === args?.firstOrNull()
            "hashCode" -> System.identityHashCode(proxy)
            else -> throw UnsupportedOperationException(method.name)
        }

    @Throws(IllegalAccessException::class, InvocationTargetException::class)
    protected abstract fun readValue(): Any?
}
