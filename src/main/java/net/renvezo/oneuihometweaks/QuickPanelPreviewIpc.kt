/*
 * Constants used by both ends of the quick panel preview binder exchange: the descriptor, two
 * string keys, two consecutive transaction codes and MAX_PIXELS.
 */
package net.renvezo.oneuihometweaks

import android.os.IBinder

internal object QuickPanelPreviewIpc {
    const val DESCRIPTOR =
        "net.renvezo.oneuihometweaks.quickpanel.preview"
    const val BACKEND =
        "qs_preview_backend"
    const val REGISTER =
        "qs_preview_register"
    @JvmField
    val CREATE = IBinder.FIRST_CALL_TRANSACTION
    @JvmField
    val RELEASE = CREATE + 1
    const val MAX_PIXELS = 4096
}
