/*
 * Broadcast receiver that reruns HookEntry.installLimitedLauncherRead with the arguments it
 * captured at construction each time a broadcast arrives.
 */
package net.renvezo.oneuihometweaks

import android.app.Application
import android.app.WallpaperManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri

private class LimitedWallpaperReceiver(
    private val configWorker: LauncherWorker,
    private val entry: HookEntry,
    private val app: Application,
    private val settingsUri: Uri,
    private val wallpaper: WallpaperManager,
    private val unlockReady: Boolean,
    private val pagesReady: Boolean,
) : BroadcastReceiver() {
        // Re-read on the config worker thread.
        override fun onReceive(context: Context?, intent: Intent?) {
            // Posting lets onReceive return at once. Context and intent are ignored, so every
            // broadcast queues the same read, and the reads run in arrival order.
            configWorker.handler.post {
                HookEntry.installLimitedLauncherRead(entry, app, settingsUri, wallpaper, unlockReady, pagesReady)
            }
        }
    }
