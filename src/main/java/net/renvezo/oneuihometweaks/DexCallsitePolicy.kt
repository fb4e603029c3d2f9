/*
 * Classifies dexlib2 method references from call sites by their defining-class descriptor and
 * method name. One check picks out freegrid item-position calls, the other SystemUI volume utility
 * calls, and both return false for null.
 */
package net.renvezo.oneuihometweaks

import org.jf.dexlib2.iface.reference.MethodReference

object DexCallsitePolicy {

    fun isDiyPositionCall(ref: MethodReference?): Boolean {
        if (ref == null) return false
        val cls = ref.definingClass
        // This is a prefix match, so nested class descriptors also qualify, but only the
        // no-argument int getters getX and getY count.
        if (cls.startsWith("Lcom/honeyspace/ui/honeypots/freegrid/domain/model/FreeGridItem")) {
            return (ref.name == "getX" || ref.name == "getY") &&
                ref.parameterTypes.isEmpty() &&
                ref.returnType == "I"
        }
        // Any overload of these names matches, because parameters and return type are not checked.
        if (cls == "Lcom/honeyspace/ui/honeypots/freegrid/presentation/FreeGridCellLayout;") {
            return ref.name in setOf(
                "prepareSyncPosition",
                "syncPosition",
                "translateTarget",
                "createLayoutParams",
            )
        }
        return cls == "Lcom/honeyspace/ui/honeypots/freegrid/viewmodel/FreeGridViewModel;" &&
            ref.name == "updateToDropPoint"
    }

    /**
     * Any method of either class matches, and a null ref falls through to else.
     */
    fun isVolumeCall(ref: MethodReference?): Boolean =
        when (ref?.definingClass) {
            "Lcom/android/systemui/volume/util/BlurEffect;",
            "Lcom/android/systemui/volume/util/ColorUtils;",
            -> true
            else -> false
        }
}
