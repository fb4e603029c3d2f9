// Stand-in for DexKit's query roots FindClass and FindMethod (org.luckypray.dexkit.query, DexKit
// 2.0). DexKit is served only as an Android AAR whose native library can't load on a Linux JVM;
// the stand-in DexKitBridge runs these queries over dexlib2.
package org.luckypray.dexkit.query

import org.luckypray.dexkit.query.matchers.ClassMatcher
import org.luckypray.dexkit.query.matchers.MethodMatcher
import org.luckypray.dexkit.result.ClassData
import org.luckypray.dexkit.result.MethodData

class FindClass {
    private var matcher = ClassMatcher()

    fun matcher(init: ClassMatcher.() -> Unit) {
        matcher = ClassMatcher().apply(init)
    }

    internal fun matches(data: ClassData) = matcher.matches(data)
}

class FindMethod {
    private var matcher = MethodMatcher()

    fun matcher(init: MethodMatcher.() -> Unit) {
        matcher = MethodMatcher().apply(init)
    }

    internal fun matches(data: MethodData) = matcher.matches(data)
}
