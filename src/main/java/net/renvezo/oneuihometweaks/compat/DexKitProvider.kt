package net.renvezo.oneuihometweaks.compat

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.Process
import java.io.File
import java.util.UUID

/**
 * The `.dexkit` provider behind DexRuntimeCache.query: one discovery result per APK, rule and
 * schema, shared by every host process. feature_begin hands out the stored snapshot, or a claim
 * token to the caller that must compute it; feature_finish stores the snapshot while that token is
 * still the claim. status drops results and claims whose APK changed since they were made.
 */
class DexKitProvider : ContentProvider() {
    private class Claim(val token: String, val apk: String, val stamp: String)

    private val claims = HashMap<String, Claim>()
    private val directory by lazy { File(requireNotNull(context).filesDir, "dexkit").apply { mkdirs() } }
    private val index by lazy { requireNotNull(context).getSharedPreferences("dexkit", 0) }

    override fun onCreate(): Boolean = true

    @Synchronized
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        caller(arg)
        if (method == "status") {
            status()
            return null
        }
        val apk = requireNotNull(extras?.getString("apk"))
        val key = GenerationStore.digest("${DexKitConfig.SCHEMA}|$apk|${requireNotNull(extras?.getString("rule"))}")
        val stored = File(directory, key)
        return when (method) {
            "feature_begin" -> Bundle().apply {
                // A result made from an APK that has changed since counts as absent.
                if (index.getString(key, null)?.substringBefore('\n') == stamp(apk)) {
                    putByteArray("snapshot", stored.readBytes())
                } else {
                    val claim = Claim(UUID.randomUUID().toString(), apk, stamp(apk))
                    claims[key] = claim
                    putString("token", claim.token)
                }
            }
            "feature_finish" -> {
                val snapshot = extras?.getByteArray("snapshot")
                val claim = claims[key]
                val saved = snapshot != null && claim != null && claim.token == extras?.getString("token")
                if (saved) {
                    stored.writeBytes(snapshot!!)
                    index.edit().putString(key, "${claim!!.stamp}\n$apk").commit()
                    claims.remove(key)
                }
                Bundle().apply { putBoolean("saved", saved) }
            }
            else -> throw IllegalArgumentException("Unknown method $method")
        }
    }

    private fun status() {
        val dropped = index.all.filter { (_, value) ->
            val (made, apk) = (value as String).split('\n', limit = 2)
            made != stamp(apk)
        }.keys
        claims.values.removeIf { it.stamp != stamp(it.apk) }
        if (dropped.isEmpty()) return
        index.edit().apply { dropped.forEach(::remove) }.commit()
        dropped.forEach { File(directory, it).delete() }
        requireNotNull(context).contentResolver.notifyChange(Uri.parse("content://${DexKitConfig.MODULE_ID}.dexkit/ready"), null)
    }

    /** The APK as it was: a replaced package moves to a new path, so a missing file also differs. */
    private fun stamp(apk: String): String = File(apk).let { "${it.length()}:${it.lastModified()}" }

    /**
     * This app itself, or a host naming its own package: the package must own the calling UID, as
     * in ConfigProvider.
     */
    private fun caller(arg: String?) {
        val uid = Binder.getCallingUid()
        if (uid == Process.myUid()) return
        val owner = arg?.takeIf { it in DexKitConfig.HOSTS }?.let {
            runCatching { requireNotNull(context).packageManager.getApplicationInfo(it, 0).uid }.getOrNull()
        }
        if (owner != uid) throw SecurityException("Unsupported caller")
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int = 0
}
