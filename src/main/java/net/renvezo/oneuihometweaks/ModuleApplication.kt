/*
 * Registers the framework service connection when this app's Application is created.
 */
package net.renvezo.oneuihometweaks

import android.app.Application

class ModuleApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        FrameworkServiceConnection.register(this)
    }
}
