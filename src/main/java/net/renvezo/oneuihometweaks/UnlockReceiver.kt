/*
 * Queues VolumeHooks.refresh on its worker thread after each ACTION_USER_UNLOCKED broadcast.
 * Nothing is queued while the worker is null.
 */
package net.renvezo.oneuihometweaks

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

internal class UnlockReceiver(private val hooks: VolumeHooks) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent) {
        if (Intent.ACTION_USER_UNLOCKED == intent.action) hooks.worker?.post { hooks.refresh() }
    }
}
