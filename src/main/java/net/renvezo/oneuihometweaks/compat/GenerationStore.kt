package net.renvezo.oneuihometweaks.compat

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.security.MessageDigest
import java.util.zip.CRC32

/**
 * The stored form of one discovery result: the schema, the state, the bindings sorted by key, and
 * a CRC32 over all of it, so foreign or damaged bytes fail to decode instead of reading as names.
 */
internal object GenerationStore {
    data class Result(val state: String, val bindings: Map<String, String?>)

    private const val MAGIC = 0x4F554447

    fun encode(result: Result): ByteArray {
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).use { out ->
            out.writeInt(MAGIC)
            out.writeInt(DexKitConfig.SCHEMA)
            out.writeUTF(result.state)
            out.writeInt(result.bindings.size)
            result.bindings.toSortedMap().forEach { (key, value) ->
                out.writeUTF(key)
                // A null value (a name that discovery left open) is kept as a key without a value.
                out.writeBoolean(value != null)
                if (value != null) out.writeUTF(value)
            }
        }
        val crc = CRC32().apply { update(bytes.toByteArray()) }.value
        DataOutputStream(bytes).use { it.writeInt(crc.toInt()) }
        return bytes.toByteArray()
    }

    fun decode(bytes: ByteArray): Result {
        check(bytes.size > 4) { "Truncated discovery result" }
        val crc = CRC32().apply { update(bytes, 0, bytes.size - 4) }.value.toInt()
        DataInputStream(ByteArrayInputStream(bytes)).use { input ->
            check(input.readInt() == MAGIC && input.readInt() == DexKitConfig.SCHEMA) { "Foreign discovery result" }
            val state = input.readUTF()
            val bindings = LinkedHashMap<String, String?>()
            repeat(input.readInt()) { bindings[input.readUTF()] = if (input.readBoolean()) input.readUTF() else null }
            check(input.available() == 4 && input.readInt() == crc) { "Damaged discovery result" }
            return Result(state, bindings)
        }
    }

    /** Lowercase hex SHA-256 of the UTF-8 text, the form of the profile's "ops" hashes. */
    fun digest(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray())
            .joinToString("") { "%02x".format(it) }
}
