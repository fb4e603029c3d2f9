/*
 * Keeps one pending grid command (preview or save) in the "grid_save" preferences and hands it
 * from the queuing side to a consumer and back. enqueue writes the command and notifies
 * ConfigProvider.URI. take gives it out once. result stores the outcome and notifies
 * ConfigProvider.STATUS_URI. The calls must run in the order enqueue, take, result, because result
 * rejects a command that was not taken and a token that does not match. take and result are
 * synchronized on the object.
 */
package net.renvezo.oneuihometweaks

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import java.util.UUID

object GridSaveStore {
    /**
     * Lifetime of a command in elapsedRealtime milliseconds, here 20 seconds.
     */
    const val MAX_AGE = 20_000L

    @JvmStatic
    fun prefs(c: Context): SharedPreferences? = c.getSharedPreferences("grid_save", 0)

    @JvmStatic
    fun boot(c: Context) =
        Settings.Global.getInt(c.contentResolver, Settings.Global.BOOT_COUNT, -1)

    @JvmStatic
    fun enqueue(c: Context, action: String?, expected: String?): String {
        val token = UUID.randomUUID().toString()
        // clear() also removes the previous state, hash and ui_done, so a new command never shows
        // an old result. commit is synchronous, so a failed write throws here.
        if (!prefs(c)!!.edit().clear()
                .putString("token", token).putString("action", action)
                .putString("expected", expected).putLong("time", SystemClock.elapsedRealtime())
                .putInt("boot", boot(c)).putBoolean("taken", false).commit()
        ) {
            throw IllegalStateException("Command persistence unavailable")
        }
        c.contentResolver.notifyChange(ConfigProvider.URI, null)
        return token
    }

    // A command is only valid within MAX_AGE of being queued and during the same boot.
    @JvmStatic
    fun valid(c: Context): Boolean {
        val p = prefs(c)!!
        // If no time is stored, the default -MAX_AGE gives age = now + 20000, which is never below
        // MAX_AGE, so the command is invalid.
        val age = SystemClock.elapsedRealtime() - p.getLong("time", -MAX_AGE)
        // A negative age, such as a stored time later than the current clock, is rejected just
        // like an expired one.
        if (age !in 0 until MAX_AGE) return false
        val bootNow = boot(c)
        // boot() returns -1 when the boot count cannot be read, so such a command never counts as
        // valid.
        return bootNow >= 0 && bootNow == p.getInt("boot", -1)
    }

    @JvmStatic
    @Synchronized
    fun take(c: Context): Bundle {
        val p = prefs(c)!!
        // A missing "taken" flag defaults to true, so an empty store hands out nothing.
        if (p.getBoolean("taken", true) || !valid(c)) return Bundle.EMPTY
        val action = p.getString("action", "")
        if (action != "preview" && action != "save") return Bundle.EMPTY
        val result = Bundle().apply {
            putString("token", p.getString("token", ""))
            putString("action", action)
            putString("expected", p.getString("expected", ""))
            putLong("time", p.getLong("time", 0))
        }
        // The command is returned only if marking it taken was saved, so it cannot be handed out
        // twice.
        if (!p.edit().putBoolean("taken", true).commit()) return Bundle.EMPTY
        return result
    }

    @JvmStatic
    @Synchronized
    fun result(c: Context, b: Bundle?): Bundle {
        val p = prefs(c)!!
        if (b == null || !valid(c) || !p.getBoolean("taken", false) ||
            p.getString("token", "") != b.getString("token")
        ) throw SecurityException("Expired/unrelated grid result")
        val state = b.getString("state", "error")
        val hash = b.getString("hash", "")
        // The hash must be empty or exactly 64 lowercase hex characters.
        require(state in setOf("preview", "saved", "error") &&
            (hash.isEmpty() || hash.matches(Regex("[0-9a-f]{64}")))) { "Invalid grid result" }
        p.edit().putString("state", state).putString("hash", hash)
            .putString("error", b.getString("error", "failed"))
            .putInt("count", b.getInt("count").coerceIn(0, 500))
            .putInt("pages", b.getInt("pages").coerceIn(0, 500))
            .commit()
        c.contentResolver.notifyChange(ConfigProvider.STATUS_URI, null)
        return Bundle.EMPTY
    }
}
