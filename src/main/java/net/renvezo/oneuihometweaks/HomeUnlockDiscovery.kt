/*
 * Uses DexKit to search the app's bytecode for the class and member names behind the home unlock
 * animation, and returns them as a name map. Each stage searches only within the result of the one
 * before it. First comes the controller's playUnlockAnimation, found by its log string. Then its
 * start method, or a fallback among classes it constructs, then the AnimatorListenerAdapter that
 * start method builds. Last come that listener's onAnimationStart and the View field it reads. A
 * stage with no match or several matches ends the search with an empty map.
 */
package net.renvezo.oneuihometweaks

import java.lang.reflect.Modifier
import org.luckypray.dexkit.DexKitBridge
import org.luckypray.dexkit.result.MethodData

object HomeUnlockDiscovery {
    const val RULE = "home-unlock-motion-v2"

    fun resolve(dex: DexKitBridge): Map<String, String?> {
        val controllers = dex.findMethod {
            matcher {
                usingStrings("playUnlockAnimation user not unlocked")
            }
        }.filter {
            // The string search alone can hit other classes, so the exact name, signature and Stub
            // parent narrow it to the controller override.
            it.name == "playUnlockAnimation" &&
                it.paramTypeNames == listOf("boolean", "long", "long") &&
                it.returnTypeName == "void" &&
                !Modifier.isStatic(it.modifiers) &&
                it.declaredClass?.superClass?.name == CONTROLLER_PARENT
        }
        // singleOrNull treats several matches the same as none, so an ambiguous result aborts
        // instead of guessing.
        val controllerData = controllers.singleOrNull() ?: return emptyMap()
        val controller = controllerData.declaredClass ?: return emptyMap()

        val startMethods = controller.methods.filter {
            it.paramTypeNames == listOf("android.view.View", "long", "long") &&
                it.returnTypeName == "void" &&
                !Modifier.isStatic(it.modifiers) &&
                it.usingStrings.contains("playSpringAnimation ") &&
                it.startsAnimator()
        }
        // Without a direct start method, look for a lambda-style one on the classes
        // constructed by playUnlockAnimation.
        val start = startMethods.singleOrNull()
            ?: controllerData.invokes
                .asSequence()
                .filter { it.name == "<init>" }
                .mapNotNull { it.declaredClass }
                .distinctBy { it.name }
                .flatMap { it.methods.asSequence() }
                .filter {
                    // The fallback candidate takes and returns Object, must carry both log strings
                    // and must start a ValueAnimator, and only classes whose constructors
                    // playUnlockAnimation calls are scanned.
                    it.paramTypeNames == listOf("java.lang.Object") &&
                        it.returnTypeName == "java.lang.Object" &&
                        !Modifier.isStatic(it.modifiers) &&
                        it.usingStrings.contains("rootView is null") &&
                        it.usingStrings.contains("playSpringAnimation") &&
                        it.startsAnimator()
                }
                .toList()
                .singleOrNull()
            ?: return emptyMap()

        // The listener is the single AnimatorListenerAdapter subclass whose constructor takes a
        // View and is called from the start method.
        val listener = start.invokes.filter {
            it.name == "<init>" &&
                it.paramTypeNames.contains("android.view.View") &&
                it.declaredClass?.superClass?.name == "android.animation.AnimatorListenerAdapter"
        }.singleOrNull()?.declaredClass ?: return emptyMap()

        val onAnimationStart = listener.methods.filter {
            it.name == "onAnimationStart" &&
                it.paramTypeNames == listOf("android.animation.Animator", "boolean") &&
                it.returnTypeName == "void" &&
                !Modifier.isStatic(it.modifiers)
        }
            .filter { method ->
                if (startMethods.singleOrNull() != null) {
                    method.usingStrings.contains("unlockAnimationStart")
                } else {
                    method.usingStrings.contains("onAnimationStart") &&
                        method.usingFields.any { field ->
                            field.field.name == "UNLOCK_ENTRANCE_ANIMATION" &&
                                field.field.declaredClassName == "com.honeyspace.common.performance.JankWrapper\$CUJ"
                        }
                }
            }
            .singleOrNull() ?: return emptyMap()
        // A field read several times appears repeatedly, so duplicates are collapsed by descriptor
        // before requiring exactly one instance View field on the listener.
        val root = onAnimationStart.usingFields.map { it.field }
            .distinctBy { it.descriptor }
            .filter {
                it.declaredClassName == listener.name &&
                    it.typeName == "android.view.View" &&
                    !Modifier.isStatic(it.modifiers)
            }
            .singleOrNull() ?: return emptyMap()
        // "start" is null when the fallback path matched, while every other value is non-null
        // here.
        return mapOf(
            "controller" to controller.name,
            "start" to startMethods.singleOrNull()?.name,
            "listener" to listener.name,
            "root" to root.name
        )
    }

    const val CONTROLLER_PARENT =
        "com.android.systemui.shared.system.smartspace." +
            "ILauncherUnlockAnimationController\$Stub"

    /**
     * Reports whether the method calls the no-argument ValueAnimator.start().
     */
    private fun MethodData.startsAnimator() =
        invokes.any {
            it.declaredClassName == "android.animation.ValueAnimator" &&
                it.name == "start" &&
                it.paramTypeNames.isEmpty() &&
                it.returnTypeName == "void"
        }
}
