/*
 * When a package in DexKitConfig.TARGETS is installed or replaced, calls the status method on this
 * app's dexkit ready provider; any other broadcast or package is ignored.
 */
package net.renvezo.oneuihometweaks.compat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri

class DexKitPackageReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (
            intent.action !in setOf(Intent.ACTION_PACKAGE_ADDED, Intent.ACTION_PACKAGE_REPLACED) ||
            intent.data?.schemeSpecificPart !in DexKitConfig.TARGETS
        ) return
        context.contentResolver.call(
            Uri.parse("content://${context.packageName}.dexkit/ready"),
            "status", null, null
        )
    }
}
