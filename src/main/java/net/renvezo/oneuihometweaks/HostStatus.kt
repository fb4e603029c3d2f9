package net.renvezo.oneuihometweaks

import android.content.Context
import android.os.Bundle
import android.os.Process
import android.os.SystemClock
import android.provider.Settings
import android.util.Log

/** The hooks' side of ConfigProvider's report_status: each host reports its state under its own name. */
internal object HostStatus {
    fun report(context: Context?, state: String, detail: String) {
        reportFeature(context, null, state, detail)
    }

    fun reportFeature(context: Context?, feature: String?, state: String, detail: String, version: Int = 368) {
        // Without a context there is nobody to report for.
        if (context == null) return
        try {
            val resolver = context.contentResolver
            val extras = Bundle().apply {
                putString("host", context.packageName)
                if (feature != null) putString("feature", feature)
                putString("state", state)
                putString("detail", detail)
                putLong("elapsed", SystemClock.elapsedRealtime())
                putInt("pid", Process.myPid())
                putInt("version", version)
                putInt("boot", Settings.Global.getInt(resolver, Settings.Global.BOOT_COUNT, -1))
            }
            resolver.call(ConfigProvider.URI, "report_status", null, extras)
        } catch (failure: Exception) {
            // The module app may be missing, stopped or still locked; the hook goes on either way.
            Log.w("OneUIHomeTweaks", "STATUS_REPORT_FAILED $state", failure)
        }
    }
}
