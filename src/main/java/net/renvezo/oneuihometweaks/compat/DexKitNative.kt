/*
 * Loads the dexkit native library at most once, using the module's ApplicationInfo if configure
 * supplied it. Without that info the system library path is used. With it, an extracted .so in
 * nativeLibraryDir is preferred, and otherwise an uncompressed copy is loaded straight from the
 * APK.
 */
package net.renvezo.oneuihometweaks.compat

import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.Process
import android.util.Log
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

object DexKitNative {
    /**
     * Read and written only inside the synchronized load, and set only after a successful load, so
     * a failed load is tried again on the next call.
     */
    private var loaded = false
    @Volatile
    internal var moduleInfo: ApplicationInfo? = null

    fun configure(info: ApplicationInfo) {
        moduleInfo = info
    }

    @Synchronized
    fun load() {
        if (loaded) return
        try {
            loadModuleLibrary("dexkit")
            loaded = true
        } catch (error: LinkageError) {
            Log.e("OneUIHomeTweaks", "DEXKIT_NATIVE_LOAD_FAILED", error)
            throw error
        }
    }

    internal fun loadModuleLibrary(name: String) {
        val info = moduleInfo ?: return System.loadLibrary(name)
        val fileName = "lib$name.so"
        val extracted = File(info.nativeLibraryDir, fileName)
        if (extracted.isFile) return System.load(extracted.absolutePath)

        // Not extracted: load an uncompressed copy directly from the APK
        val abis = if (Process.is64Bit()) Build.SUPPORTED_64_BIT_ABIS else Build.SUPPORTED_32_BIT_ABIS
        val entry = ZipFile(info.sourceDir).use { apk ->
            abis.asSequence()
                .map { "lib/$it/$fileName" }
                .firstOrNull { apk.getEntry(it)?.method == ZipEntry.STORED }
        } ?: throw UnsatisfiedLinkError("No compatible stored library $name")
        System.load("${info.sourceDir}!/$entry")
    }
}
