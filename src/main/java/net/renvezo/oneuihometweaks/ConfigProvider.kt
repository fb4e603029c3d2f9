/*
 * Serves this module's settings, stored in the "modes" shared preferences, to a fixed set of host
 * packages and to the module's own process, and takes status reports and data back from them.
 * Reads go through query, which returns a one-row cursor of flags. Everything else goes through
 * call, which dispatches on the method name, checks the caller for that method, then reads
 * preferences, hands off to a helper store or saves state. Caller checks rest on hostCaller, which
 * accepts only owner-user hosts whose installed uid matches the binder uid, and the insert, update
 * and delete methods refuse every write.
 */
package net.renvezo.oneuihometweaks

import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.Process
import java.io.IOException

class ConfigProvider : ContentProvider() {
    /**
     * Set in onCreate and used only by the focus_* call methods.
     */
    private lateinit var focus: RecentsFocusRegistry
    /**
     * Binder that SystemUI registers through qs_preview_register and the module app fetches
     * through qs_preview_backend. It is volatile because the two calls can arrive on different
     * binder threads, and it stays null until the first registration.
     */
    @Volatile
    private var quickPanelPreview: IBinder? = null

    override fun onCreate(): Boolean {
        focus = RecentsFocusRegistry(this.context!!)
        return true
    }

    // オーナーユーザーの対応ホストであることを確認し、そのパッケージ名を返す
    private fun hostCaller(): String {
        val uid = Binder.getCallingUid()
        // Android gives each user a block of 100000 uids, so a quotient of 0 means the owner user;
        // uid 1010123 gives 10 and is refused.
        if (uid / 100000 != 0) {
            throw SecurityException("Owner user only")
        }
        // The reported calling package counts only if it is listed in HOSTS and its installed uid
        // equals the binder uid, so a caller cannot pass by claiming another host's name.
        val pkg = callingPackage
        HOSTS.forEach {
            try {
                if (it == pkg && context!!.packageManager.getApplicationInfo(it, 0).uid == uid) {
                    return it
                }
            } catch (e: PackageManager.NameNotFoundException) { }
        }
        throw SecurityException("Unsupported caller")
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        // Only the exact modes URI is served; STATUS_URI is used just for change notifications.
        if (URI != uri) throw IllegalArgumentException("Unknown URI")
        val uid = Binder.getCallingUid()
        // Settings runs as the system uid and is not in HOSTS, so it is answered here, before any
        // host check, with a one-column cursor holding only settings_enabled.
        if (uid == Process.SYSTEM_UID && callingPackage == "com.android.settings") {
            return MatrixCursor(arrayOf("settings_enabled"), 1).apply {
                addRow(arrayOf<Any>(if (requireNotNull(context).getSharedPreferences(PREFS, 0).getBoolean("settings_enabled", true)) 1 else 0))
            }
        }
        // The module's own process skips the check; any other caller must pass hostCaller or gets
        // a SecurityException.
        if (uid != Process.myUid()) hostCaller()
        val p = requireNotNull(context).getSharedPreferences(PREFS, 0)
        return MatrixCursor(arrayOf(
            "label", "status", "enabled", "pages", "drawer", "volume", "preview",
            "home_enabled", "systemui_enabled", "preview_enabled", "recents_portrait", "recents_hide_bar",
            "clock_date_left", "diy_icon_grid", "diy_avoid_widgets", "recents_live_tile",
            "recents_focus_mode", "qs_enabled", "qs_brightness", "qs_volume",
            "qs_dark", "qs_sound", "qs_legacy_design",
            "folder_return", "icon_overlap_fix", "settings_enabled",
            "hide_circle_search", "interaction_refresh",
            "home_unlock_motion", "home_graphics_trim"
        ), 1).apply {
            // Values must stay in the same order as the column names above. Booleans go out as 1
            // or 0, and each getter's second argument is what a never-stored key reports, so a
            // fresh install gives label 4 and enabled 1. The status column is always 3 and
            // recents_portrait always 0.
            addRow(arrayOf<Any>(
                p.getInt("label", 4), 3,
                if (p.getBoolean("enabled", true)) 1 else 0,
                if (p.getBoolean("pages", true)) 1 else 0,
                p.getInt("drawer", 0), p.getInt("volume", 0),
                if (p.getBoolean("preview", false)) 1 else 0,
                if (p.getBoolean("home_enabled", true)) 1 else 0,
                if (p.getBoolean("systemui_enabled", true)) 1 else 0,
                if (p.getBoolean("preview_enabled", true)) 1 else 0,
                0,
                if (p.getBoolean("recents_hide_bar", false)) 1 else 0,
                if (p.getBoolean("clock_date_left", false)) 1 else 0,
                if (p.getBoolean("diy_icon_grid", false)) 1 else 0,
                if (p.getBoolean("diy_avoid_widgets", false)) 1 else 0,
                if (p.getBoolean("recents_live_tile", false)) 1 else 0,
                RecentsFocusPolicy.mode(p.getInt("recents_focus_mode", 0)),
                if (p.getBoolean("qs_enabled", false)) 1 else 0,
                QuickPanelPolicy.percent(p.getInt("qs_brightness", 100)),
                QuickPanelPolicy.percent(p.getInt("qs_volume", 100)),
                QuickPanelPolicy.percent(p.getInt("qs_dark", 100)),
                QuickPanelPolicy.percent(p.getInt("qs_sound", 100)),
                if (p.getBoolean("qs_legacy_design", false)) 1 else 0,
                if (p.getBoolean("folder_return", true)) 1 else 0,
                if (p.getBoolean("icon_overlap_fix", true)) 1 else 0,
                if (p.getBoolean("settings_enabled", true)) 1 else 0,
                if (p.getBoolean("hide_circle_search", true)) 1 else 0,
                if (p.getBoolean("interaction_refresh", false)) 1 else 0,
                if (p.getBoolean("home_unlock_motion", true)) 1 else 0,
                if (p.getBoolean("home_graphics_trim", false)) 1 else 0
            ))
        }
    }

    /**
     * Branches are tried in order, and each checks its own caller before touching data; a name
     * matching none, or report_status without extras, ends in IllegalArgumentException.
     */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if ("glass_export" == method) {
            val p = requireNotNull(context)
            // 連携アプリの署名証明書の SHA-256
            val hash = "e19cfbca86a4988919d8eb58a9655518a126f3d2d96f03cf96285438364bad7e"
                .chunked(2).map { it.toInt(16).toByte() }.toByteArray()
            // The caller must be in the owner user, report the companion package name, and that
            // package must be signed by the certificate whose SHA-256 is above, so another package
            // reusing the name with a different key is refused.
            if (Binder.getCallingUid() / 100000 != 0 ||
                callingPackage != "net.sampleauthor.galaxyglass" ||
                !p.packageManager.hasSigningCertificate(
                    "net.sampleauthor.galaxyglass", hash, PackageManager.CERT_INPUT_SHA256)) {
                throw SecurityException("Galaxy Glass Tools only")
            }
            val prefs = p.getSharedPreferences(PREFS, 0)
            // The SystemUI-side glass flags are forced off unless both the master switch and the
            // SystemUI switch are on.
            val home = prefs.getBoolean("enabled", true) && prefs.getBoolean("systemui_enabled", true)
            val silkSurfaces = prefs.getBoolean("glass_system_surfaces", false)
            return Bundle().apply {
                listOf("glass_quick", "glass_notifications", "glass_volume", "glass_system_surfaces").forEach {
                    putBoolean(it, home && prefs.getBoolean(it, false))
                }
                // When glass_lock_screen was never stored it follows glass_system_surfaces, still
                // gated by home.
                putBoolean("glass_lock_screen", home && prefs.getBoolean("glass_lock_screen", silkSurfaces))
                // The home glass flag is gated by the home-launcher switch instead of the SystemUI
                // one.
                putBoolean("glass_home", prefs.getBoolean("enabled", true) &&
                    prefs.getBoolean("home_enabled", true) &&
                    prefs.getBoolean("glass_home", false))
                // Strength, tint and volume are passed through unchanged, whatever the switches
                // say.
                putInt("glass_strength", prefs.getInt("glass_strength", 60))
                putInt("glass_tint", prefs.getInt("glass_tint", 50))
                putInt("volume", prefs.getInt("volume", 0))
            }
        }
        if ("layout_config" == method || "layout_append" == method) {
            val uid = Binder.getCallingUid()
            // hostCaller already throws for callers outside HOSTS, so only another verified host
            // reaches this comparison and is refused.
            if (uid != Process.myUid() && "com.sec.android.app.launcher" != hostCaller()) {
                throw SecurityException("Launcher only")
            }
            if ("layout_config" == method) {
                val p = context!!.getSharedPreferences(PREFS, 0)
                return Bundle().apply {
                    // Protection is on only when the master switch, the home switch and
                    // layout_protect are all on.
                    putBoolean("protect", p.getBoolean("enabled", true) &&
                        p.getBoolean("home_enabled", true) &&
                        p.getBoolean("layout_protect", true))
                    putBoolean("logging", p.getBoolean("layout_logging", true))
                }
            }
            return try {
                // records is null when extras or the key is absent. An IOException is rethrown as
                // IllegalStateException so the caller sees a failure instead of an empty bundle.
                HomeLayoutJournal.append(context!!, extras?.getString("records"))
                Bundle.EMPTY
            } catch (e: IOException) {
                throw IllegalStateException("Journal unavailable", e)
            }
        }
        if ("qs_preview_register" == method) {
            if ("com.android.systemui" != hostCaller()) throw SecurityException("SystemUI only")
            val backend = extras?.getBinder("backend") ?: throw IllegalArgumentException("Missing preview backend")
            // A new registration replaces any earlier backend, and the notification tells
            // STATUS_URI observers that the backend changed.
            quickPanelPreview = backend
            context!!.contentResolver.notifyChange(STATUS_URI, null)
            return Bundle.EMPTY
        }
        if ("qs_preview_backend" == method) {
            if (Binder.getCallingUid() != Process.myUid()) throw SecurityException("Module app only")
            // Holds a null binder until SystemUI has registered.
            return Bundle().apply { putBinder("backend", quickPanelPreview) }
        }
        if ("focus_register" == method) {
            if ("com.sec.android.app.launcher" != hostCaller()) throw SecurityException("Launcher only")
            // Any exception from registration is wrapped, not just I/O failures.
            return try { focus.register(extras) } catch (e: Exception) { throw IllegalStateException("Focus backend unavailable", e) }
        }
        if ("focus_status" == method || "focus_apply" == method) {
            if (Binder.getCallingUid() != Process.myUid()) throw SecurityException("Module app only")
            return if ("focus_apply" == method) focus.apply() else focus.status()
        }
        if ("take_grid_request" == method || "grid_result" == method) {
            if ("com.sec.android.app.launcher" != hostCaller()) throw SecurityException("Launcher only")
            // take_grid_request and grid_result both go to GridSaveStore, the first with no caller
            // data and the second with the caller's extras.
            return if ("take_grid_request" == method) GridSaveStore.take(context!!)
                   else GridSaveStore.result(context!!, extras)
        }
        if ("report_status" == method && extras != null) {
            val host = hostCaller()
            // The host named in extras must match the verified caller, so one host cannot write
            // another host's status.
            if (host != extras.getString("host")) throw SecurityException("Host mismatch")
            val feature = extras.getString("feature")
            if (feature != null) {
                val allowedFeature = feature == "clock_date" || feature == "quick_panel"
                // Per-feature reports are accepted only from SystemUI and only for clock_date or
                // quick_panel.
                if (host != "com.android.systemui" || !allowedFeature) throw SecurityException("Unsupported feature")
            }
            // Keys are prefixed by host or host.feature; SystemUI reporting quick_panel writes
            // com.android.systemui.quick_panel.state.
            val statusHost = if (feature == null) host else "$host.$feature"
            val state = extras.getString("state", "ERROR")
            // A missing state is stored as ERROR, and detail is cut to 512 characters.
            val detail = extras.getString("detail", "").take(512)
            // apply writes asynchronously. Missing numeric extras are stored as 0, except boot,
            // which is stored as -1.
            context!!.getSharedPreferences("host_status", 0).edit()
                .putString("$statusHost.state", state)
                .putString("$statusHost.detail", detail)
                .putLong("$statusHost.elapsed", extras.getLong("elapsed"))
                .putInt("$statusHost.pid", extras.getInt("pid"))
                .putInt("$statusHost.version", extras.getInt("version"))
                .putInt("$statusHost.boot", extras.getInt("boot", -1))
                .apply()
            // Observers of STATUS_URI are told after the edit so they can re-read host_status.
            context!!.contentResolver.notifyChange(STATUS_URI, null)
            return Bundle().apply { putBoolean("saved", true) }
        }
        throw IllegalArgumentException("Unsupported call")
    }

    /**
     * The same type is returned for any URI.
     */
    override fun getType(uri: Uri): String = "vnd.android.cursor.item/vnd.oneuihometweaks.modes"

    /**
     * The provider takes no writes through the resolver; settings reach it only through this
     * module's preferences.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw SecurityException("Read only")

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        throw SecurityException("Read only")

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int =
        throw SecurityException("Read only")

    companion object {
        const val PREFS = "modes"
        // Packages that hostCaller can accept, each checked against its installed uid.
        @JvmField
        val HOSTS = arrayOf("com.sec.android.app.launcher", "com.android.systemui", "com.samsung.android.app.dressroom")
        @JvmField
        val HOST_SWITCHES = arrayOf("home_enabled", "systemui_enabled", "preview_enabled")
        @JvmField
        val HOST_STATUS_CARDS = intArrayOf(0, 1, 2)
        // The only URI that query serves.
        @JvmField
        val URI: Uri = Uri.parse("content://net.sampleauthor.oneuihometweaks.config/modes")
        // Notified after each status report and each preview backend registration.
        @JvmField
        val STATUS_URI: Uri = Uri.parse("content://net.sampleauthor.oneuihometweaks.config/status")
    }
}
