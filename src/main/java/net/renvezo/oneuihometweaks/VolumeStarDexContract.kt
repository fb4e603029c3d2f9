/*
 * Recognizes a setColorCurvePreset call on SemBlurInfo's Builder whose caller's first parameter is
 * a View or ImageView.
 */
package net.renvezo.oneuihometweaks

object VolumeStarDexContract {
    fun isBlurCall(owner: String?, name: String?, callerParameters: () -> List<CharSequence>): Boolean {
        return owner == "Landroid/view/SemBlurInfo\$Builder;" &&
            name == "setColorCurvePreset" &&
            callerParameters().firstOrNull().let {
                it == "Landroid/view/View;" || it == "Landroid/widget/ImageView;"
            }
    }
}
