/*
 * Content observer that reruns HookEntry.installLimitedLauncherRead on each change notification.
 * It passes the entry, application, settings URI, wallpaper manager and both readiness flags that
 * were captured at construction. Its callbacks run on the handler given to ContentObserver.
 */
package net.renvezo.oneuihometweaks

import android.app.Application
import android.app.WallpaperManager
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler

private class LimitedLauncherObserver(
    private val entry: HookEntry,
    private val app: Application,
    private val settingsUri: Uri,
    private val wallpaper: WallpaperManager,
    private val unlockReady: Boolean,
    private val pagesReady: Boolean,
    handler: Handler,
) : ContentObserver(handler) {
        override fun onChange(selfChange: Boolean) {
            HookEntry.installLimitedLauncherRead(
                entry = entry,
                app = app,
                uri = settingsUri,
                wallpaper = wallpaper,
                unlockReady = unlockReady,
                pagesReady = pagesReady,
            )
        }
    }
