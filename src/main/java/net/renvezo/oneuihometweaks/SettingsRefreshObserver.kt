/*
 * Content observer that asks the HookEntry for a refresh on every change, whatever URI changed,
 * running on the given handler.
 */
package net.renvezo.oneuihometweaks

import android.database.ContentObserver
import android.net.Uri
import android.os.Handler

private class SettingsRefreshObserver(
    private val entry: HookEntry,
    handler: Handler,
) : ContentObserver(handler) {
        override fun onChange(
            selfChange: Boolean,
            uri: Uri?,
        ) {
            entry.requestRefresh()
        }
    }
