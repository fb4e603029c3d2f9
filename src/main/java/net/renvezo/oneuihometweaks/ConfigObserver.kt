/*
 * Sends every change notification to VolumeHooks.refresh on the handler it was built with, which
 * is the worker thread.
 */
package net.renvezo.oneuihometweaks

import android.database.ContentObserver
import android.net.Uri
import android.os.Handler

internal class ConfigObserver(
    private val hooks: VolumeHooks,
    handler: Handler,
) : ContentObserver(handler) {
    override fun onChange(selfChange: Boolean, uri: Uri?) = hooks.refresh()
}
