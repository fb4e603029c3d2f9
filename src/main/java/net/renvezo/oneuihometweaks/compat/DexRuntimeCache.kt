/*
 * Caches the outcome of DexKit discovery for each APK and rule, with a content provider deciding
 * which process does the work. configure must run before query. query sends a "feature_begin"
 * claim. A reply with a token means this process runs the block over the APK and returns the
 * encoded result through "feature_finish". A reply without a token carries a stored snapshot
 * instead. Inside SystemUI, ready bindings are also kept in memory, and exportProofs and
 * importProofs carry them as Bundles.
 */
package net.renvezo.oneuihometweaks.compat

import android.content.Context
import android.net.Uri
import android.os.Bundle

import java.util.concurrent.ConcurrentHashMap

import org.luckypray.dexkit.DexKitBridge

internal object DexRuntimeCache {

    @Volatile private var hostContext: Context? = null
    /**
     * Keyed by (apk, rule) and holding only "ready" bindings, filled by query in SystemUI or by
     * importProofs.
     */
    private val systemUiProofs = ConcurrentHashMap<Pair<String, String>, Map<String, String?>>()

    fun exportProofs(): Array<android.os.Bundle> =
        systemUiProofs.map { (key, value) ->
            android.os.Bundle().apply {
                putString("apk", key.first)
                putString("rule", key.second)
                // Each proof is wrapped as a ready result so importProofs can decode it with the
                // same GenerationStore format.
                val encoded = GenerationStore.encode(GenerationStore.Result("ready", value))
                putByteArray("evidence", encoded)
            }
        }.toTypedArray()

    fun importProofs(snapshot: Any?) {
        // A snapshot that is not an array is ignored; non-Bundle elements and bundles lacking any
        // key are skipped.
        val bundles = snapshot as? Array<*> ?: return
        bundles.mapNotNull { it as? android.os.Bundle }.forEach { bundle ->
            val apk = bundle.getString("apk") ?: return@forEach
            val rule = bundle.getString("rule") ?: return@forEach
            val evidence = bundle.getByteArray("evidence") ?: return@forEach
            val result = GenerationStore.decode(evidence)
            if (result.state == "ready") systemUiProofs[apk to rule] = result.bindings
        }
    }

    fun configure(context: Context) {
        hostContext = context
    }

    fun query(
        apk: String,
        rule: String,
        block: (DexKitBridge) -> Map<String, String?>
    ): Map<String, String?> {
        // Without a prior configure this throws IllegalStateException.
        val context = hostContext ?: error("Discovery cache not configured")

        val inSystemUi = context.packageName == "com.android.systemui"
        if (inSystemUi) systemUiProofs[apk to rule]?.let { return it }

        val authority = "net.renvezo.oneuihometweaks.dexkit"
        val uri = Uri.parse("content://$authority/ready")
        val claim = Bundle().apply {
            putString("apk", apk)
            putString("rule", rule)
        }
        // A null provider reply throws.
        val opened = checkNotNull(context.contentResolver.call(uri, "feature_begin", context.packageName, claim))
        val token = opened.getString("token")
        val result = if (token == null) {
            GenerationStore.decode(checkNotNull(opened.getByteArray("snapshot")))
        } else {
            val candidate = try {
                DexKitNative.load()
                DexKitBridge.create(apk).use { dex ->
                    dex.setThreadNum(2)
                    GenerationStore.Result("ready", block(dex))
                }
            } catch (error: Exception) {
                GenerationStore.Result(
                    "failed",
                    mapOf("detail" to buildString {
                        append(error.javaClass.simpleName)
                        val message = error.message?.take(280)
                        if (message != null) append(": ").append(message)
                    })
                )
            } catch (error: LinkageError) {
                GenerationStore.Result(
                    "native-unavailable",
                    mapOf("detail" to buildString {
                        append(error.javaClass.simpleName)
                        val message = error.message?.take(280)
                        if (message != null) append(": ").append(message)
                    })
                )
            }
            val snapshot = GenerationStore.encode(candidate)
            // The limit is 524288 bytes; a larger result throws before the claim is finished.
            check(snapshot.size <= 512 * 1024) { "Feature result too large" }

            claim.putString("token", token)
            claim.putByteArray("snapshot", snapshot)
            val saved = context.contentResolver.call(uri, "feature_finish", context.packageName, claim)
            check(saved?.getBoolean("saved") == true) { "Discovery claim changed" }
            candidate
        }
        // Any non-ready result, stored or computed, throws here, e.g. "Discovery unavailable for
        // this version: failed (IOException: ...)".
        check(result.state == "ready") {
            val detail = result.bindings["detail"]?.let { " ($it)" }.orEmpty()
            "Discovery unavailable for this version: ${result.state}$detail"
        }
        if (inSystemUi) systemUiProofs[apk to rule] = result.bindings
        return result.bindings
    }

    fun list(values: Map<String, String?>, key: String): List<String> =
        List(values["$key.count"]?.toInt() ?: 0) { checkNotNull(values["$key.$it"]) }

    fun putList(values: MutableMap<String, in String>, key: String, list: List<String>) {
        // Entries beyond the new size from an earlier longer list are left in place.
        values["$key.count"] = list.size.toString()
        list.forEachIndexed { index, value -> values["$key.$index"] = value }
    }
}
