// Stand-in for libxposed service's XposedService (API 102). The framework behind it is a host
// program; here the host hands in its running targets and what a hot reload of one does.
package io.github.libxposed.service

import android.os.Bundle

class XposedService(
    val frameworkName: String,
    val frameworkVersionCode: Long,
    val runningTargets: List<HookedTarget>,
    private val reloader: (HookedTarget, Bundle?) -> HotReloadResult,
) {
    fun interface HotReloadCallback {
        fun onHotReloadResult(target: HookedTarget, result: HotReloadResult)
    }

    val apiVersion: Int get() = 102

    fun hotReloadModule(target: HookedTarget, extras: Bundle?, callback: HotReloadCallback) {
        if (target.state == HookedTarget.State.RELOADING) {
            callback.onHotReloadResult(target, HotReloadResult(HotReloadResult.Status.IN_PROGRESS, null))
            return
        }
        target.state = HookedTarget.State.RELOADING
        val result = reloader(target, extras)
        target.state = if (result.status() == HotReloadResult.Status.SUCCEEDED) {
            HookedTarget.State.UP_TO_DATE
        } else {
            HookedTarget.State.FAILED
        }
        callback.onHotReloadResult(target, result)
    }
}
