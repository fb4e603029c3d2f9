// Stand-in for DexKit's matchers (org.luckypray.dexkit.query.matchers, DexKit 2.0). DexKit is
// served only as an Android AAR whose native library can't load on a Linux JVM. As in DexKit,
// strings match by containment (case-sensitive), class and method names by equality, and an
// unset condition matches everything.
package org.luckypray.dexkit.query.matchers

import org.luckypray.dexkit.result.ClassData
import org.luckypray.dexkit.result.MethodData

private fun usesAll(strings: List<String>, used: List<String>) = strings.all { wanted -> used.any { it.contains(wanted) } }

class ClassMatcher {
    private var strings = emptyList<String>()

    fun usingStrings(vararg usingStrings: String) {
        strings = usingStrings.toList()
    }

    fun usingStrings(usingStrings: Collection<String>) {
        strings = usingStrings.toList()
    }

    /** The class's methods together use every string. */
    internal fun matches(data: ClassData) = usesAll(strings, data.methods.flatMap { it.usingStrings })
}

class MethodMatcher {
    private var strings = emptyList<String>()
    private var invoked: MethodsMatcher? = null
    private var className: String? = null
    private var methodName: String? = null

    fun usingStrings(vararg usingStrings: String) {
        strings = usingStrings.toList()
    }

    fun invokeMethods(init: MethodsMatcher.() -> Unit) {
        invoked = MethodsMatcher().apply(init)
    }

    fun declaredClass(className: String) {
        this.className = className
    }

    fun name(name: String) {
        methodName = name
    }

    internal fun matches(data: MethodData): Boolean =
        (className == null || data.declaredClassName == className) &&
            (methodName == null || data.name == methodName) &&
            usesAll(strings, data.usingStrings) &&
            invoked?.matches(data.invokes) != false
}

class MethodsMatcher {
    private val matchers = mutableListOf<MethodMatcher>()

    fun add(init: MethodMatcher.() -> Unit) {
        matchers += MethodMatcher().apply(init)
    }

    /** Each added matcher matches at least one of [methods]. */
    internal fun matches(methods: List<MethodData>) = matchers.all { matcher -> methods.any(matcher::matches) }
}
