// Stand-in for the libxposed modern API's module callbacks and their parameters (API 102).
package io.github.libxposed.api

import android.content.pm.ApplicationInfo

/**
 * Declares the parameters a host hands in and the callbacks; the defaults do nothing, and
 * onHotReloading declines.
 */
interface XposedModuleInterface {
    interface ModuleLoadedParam {
        val isSystemServer: Boolean
        val processName: String
    }

    interface SystemServerStartingParam {
        val classLoader: ClassLoader
    }

    interface PackageReadyParam {
        val packageName: String
        val applicationInfo: ApplicationInfo
        val isFirstPackage: Boolean
        val classLoader: ClassLoader
    }

    interface HotReloadingParam {
        fun setSavedInstanceState(state: Any?)
    }

    interface HotReloadedParam : ModuleLoadedParam {
        val savedInstanceState: Any?
        val oldHookHandles: List<XposedInterface.HookHandle>
    }

    fun onModuleLoaded(param: ModuleLoadedParam) {}

    fun onSystemServerStarting(param: SystemServerStartingParam) {}

    fun onPackageReady(param: PackageReadyParam) {}

    fun onHotReloading(param: HotReloadingParam): Boolean = false

    fun onHotReloaded(param: HotReloadedParam) {}
}
