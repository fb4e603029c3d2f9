/*
 * Hooks View.setRequestedFrameRate(float) so that Compose views on the main thread skip calls that
 * would not change their frame rate state. install resolves the Compose view class and the View
 * members it reads, checks their types, installs the around hook, and logs either success or the
 * failure's exception name. The hook reads the view's current preferred rate and flags and lets
 * isRedundant decide whether the call can be dropped.
 */
package net.renvezo.oneuihometweaks

import android.os.Build
import android.os.Looper
import android.os.Trace
import android.view.View

import net.renvezo.oneuihometweaks.compat.DexSymbols
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredField
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredMethod

internal object ShadeFrameRateRequests {
    fun install(loader: ClassLoader) {
        // Installation happens only on SDK level 37 with a build that HookCompatibility accepts.
        if (Build.VERSION.SDK_INT != 37 || !HookCompatibility.matchesClockBuild(37, Build.DISPLAY)) {
            return
        }
        try {
            val composeViewClass = DexSymbols.findClass(
                "androidx.compose.ui.platform.AndroidComposeView",
                loader,
            )
            val overload = compatibleDeclaredMethod<View>("setRequestedFrameRate", Float::class.java)
            val preferredRate = compatibleDeclaredField<View>("mPreferredFrameRate")
            val privateFlags = compatibleDeclaredField<View>("mPrivateFlags4")
            val sdkTooAdvanced = compatibleDeclaredField<View>("sToolkitSetFrameRateReadOnlyFlagValue")
            val versionCondition = compatibleDeclaredField<View>("sToolkitViewGroupFrameRateApiFlagValue")
            // A type mismatch throws IllegalStateException, which the catch below logs instead of
            // hooking.
            check(
                overload.returnType == Void.TYPE &&
                    preferredRate.type == Float::class.javaPrimitiveType &&
                    privateFlags.type == Int::class.javaPrimitiveType,
            )
            val uiThread = Looper.getMainLooper()
            var redundantCalls = 0L
            // Skips repeated identical frame rate requests from Compose views on the main thread.
            ModernHook.aroundMethod(overload) { callerChain ->
                val view = callerChain.thisObject
                // Calls off the main thread, calls from non-Compose views, and calls made while
                // the static sdkTooAdvanced flag is false run unchanged.
                if (Looper.myLooper() != uiThread || !composeViewClass.isInstance(view) || !sdkTooAdvanced.getBoolean(null)) {
                    callerChain.proceed()
                } else {
                    val target = callerChain.args[0] as Float
                    val source = versionCondition.getBoolean(null)
                    // When versionCondition is false, zero stands in for the flags, and
                    // isRedundant ignores them.
                    val flags = if (source) privateFlags.getInt(view) else 0
                    // A redundant call returns null for the void method without proceeding. The
                    // count only changes on the main thread, and the trace counter is refreshed on
                    // the 1st, 33rd, 65th and later skips.
                    if (isRedundant(preferredRate.getFloat(view), target, source, flags)) {
                        redundantCalls++
                        if (redundantCalls % 32L == 1L && Trace.isEnabled()) {
                            Trace.setCounter("OneUI shade redundant frame rate requests", redundantCalls)
                        }
                        null
                    } else {
                        callerChain.proceed()
                    }
                }
            }
            HookEntry.log("SHADE_FRAME_RATE_CACHE_READY")
        } catch (error: Exception) {
            HookEntry.log("SHADE_FRAME_RATE_CACHE_UNAVAILABLE ${error.javaClass.simpleName}")
        }
    }

    /**
     * Raw bits are compared, so a NaN matches the same NaN, while 0.0 and -0.0 differ. With the
     * group API, FORCED_RATE must be clear and SELF_REQUESTED_RATE set exactly when the request is
     * a number. So 60f over 60f with only SELF_REQUESTED_RATE set is redundant, with flags 0 it is
     * not, and NaN over NaN with flags 0 is.
     */
    internal fun isRedundant(current: Float, requested: Float, hasGroupApi: Boolean, viewFlags: Int): Boolean =
        current.toRawBits() == requested.toRawBits() && (!hasGroupApi || (viewFlags and FORCED_RATE == 0 && (viewFlags and SELF_REQUESTED_RATE != 0) == !requested.isNaN()))

    private const val FORCED_RATE = 0x4000_0000
    /**
     * 0x8000_0000 is a Long literal in Kotlin, so toInt yields the Int with only its sign bit set.
     */
    private const val SELF_REQUESTED_RATE = 0x8000_0000.toInt()
}
