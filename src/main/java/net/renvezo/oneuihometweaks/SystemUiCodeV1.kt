/*
 * Interface with an API version and an install step for app and loader.
 */
package net.renvezo.oneuihometweaks

import android.app.Application

interface SystemUiCodeV1 {
    val apiVersion: Int

    fun install(app: Application, loader: ClassLoader)
}
