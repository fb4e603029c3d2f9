/*
 * Broadcast receiver that requests a HookEntry refresh on every broadcast and ignores the context
 * and the intent.
 */
package net.renvezo.oneuihometweaks

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

private class WallpaperRefreshReceiver(private val entry: HookEntry) : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            entry.requestRefresh()
        }
    }
