/*
 * Applies the app's saved appearance to an activity. The night mode comes from the app_ui
 * preferences, and dynamic colors are applied only when enabled.
 */
package net.renvezo.oneuihometweaks

import android.app.Activity
import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import com.google.android.material.color.DynamicColors

object AppUiTheme {
    @JvmStatic
    fun apply(activity: Activity) {
        val preferences = activity.getSharedPreferences("app_ui", Context.MODE_PRIVATE)
        AppCompatDelegate.setDefaultNightMode(
            when (preferences.getInt("night", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)) {
                AppCompatDelegate.MODE_NIGHT_NO -> AppCompatDelegate.MODE_NIGHT_NO
                AppCompatDelegate.MODE_NIGHT_YES -> AppCompatDelegate.MODE_NIGHT_YES
                else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            },
        )
        // Dynamic colors are off by default. When enabled, they are applied only where the device
        // supports them.
        if (preferences.getBoolean("dynamic", false)) {
            DynamicColors.applyToActivityIfAvailable(activity)
        }
    }
}
