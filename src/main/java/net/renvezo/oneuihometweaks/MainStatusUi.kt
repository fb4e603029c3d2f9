/*
 * Fills nine hook status cards from the user's feature switches and from per-key status reports
 * stored in the "host_status" preferences. refresh reads each reported state and drops it unless
 * StatusFreshness accepts its boot count and elapsed time against the current boot and the time
 * passed in. Each result becomes a label, a state and a detail for one card. The first host's
 * detail string also drives four home sub-feature cards, which are picked out by token prefixes in
 * that string. updateFocus sets the last card separately from a focus state supplied by the
 * caller.
 */
package net.renvezo.oneuihometweaks

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import android.provider.Settings
import android.widget.LinearLayout

class MainStatusUi(private val context: Context, container: LinearLayout, private val prefs: SharedPreferences) {
    /**
     * Card order is fixed by this list: index 3 is the recents bar, 4 local labels, 5 clock, 6 DIY
     * grid, 7 live tile, and the last is focus mode; refresh and refreshHome address cards by
     * these indices.
     */
    private val cards = listOf(R.string.scope_home, R.string.volume_theme, R.string.scope_preview, R.string.recents_hide_bar,
        R.string.mode_local, R.string.clock_date_left, R.string.diy_icon_grid, R.string.recents_live_tile, R.string.recents_focus_mode)
        .map { HookStatusCard(context, it).also(container::addView) }
    /**
     * Each reported key stores .state, .boot, .elapsed and .detail entries here.
     */
    private val reports = context.getSharedPreferences("host_status", Context.MODE_PRIVATE)
    /**
     * Boot count is read once per instance and reused; it is -1 when the setting is absent.
     */
    private val boot by lazy(LazyThreadSafetyMode.NONE) {
        Settings.Global.getInt(context.contentResolver, "boot_count", -1)
    }

    fun refresh(requested: Long) {
        val now = SystemClock.elapsedRealtime()
        val enabled = prefs.getBoolean("enabled", true)
        val systemOn = enabled && prefs.getBoolean("systemui_enabled", true) && prefs.getBoolean("clock_date_left", false)
        // If the clock key has no usable report, the general systemui report is borrowed only when
        // it is CRASH_GUARD or UNSUPPORTED; otherwise the state stays empty and shows as
        // unconfirmed.
        val clockState = if (!systemOn) "OFF" else usableState("com.android.systemui.clock_date", now, requested).ifEmpty {
            usableState("com.android.systemui", now, requested).takeIf { it == "CRASH_GUARD" || it == "UNSUPPORTED" }.orEmpty()
        }
        cards[5].update(label(clockState, systemOn), clockState, systemOn,
            detail("com.android.systemui.clock_date", clockState, systemOn))
        // HOSTS, HOST_SWITCHES and HOST_STATUS_CARDS are read by the same index, so entry i of
        // each gives one host, its switch key and its card index.
        val switches = ConfigProvider.HOST_SWITCHES ?: emptyArray()
        val statusCards = ConfigProvider.HOST_STATUS_CARDS!!
        (ConfigProvider.HOSTS ?: emptyArray()).forEachIndexed { index, entry ->
            val host = checkNotNull(entry)
            val active = enabled && prefs.getBoolean(switches[index], true)
            val state = usableState(host, now, requested)
            cards[statusCards[index]].update(
                label(state, active), state, active, detail(host, state, active))
            // Only the first host's detail carries the home sub-feature tokens parsed in
            // refreshHome.
            if (index == 0) refreshHome(state, active, reports.getString("$host.detail", "").orEmpty())
        }
    }

    /**
     * Returns the stored state, or an empty string when none is stored or StatusFreshness rejects
     * it.
     */
    private fun usableState(key: String, now: Long, build: Long): String {
        val state = reports.getString("$key.state", "").orEmpty()
        return if (StatusFreshness.usable(state, reports.getInt("$key.boot", -1), boot,
                reports.getLong("$key.elapsed", 0), now, build)) state else ""
    }

    /**
     * Detail text is shown only for an enabled card with a known state.
     */
    private fun detail(key: String, state: String, active: Boolean) =
        if (active && state.isNotEmpty()) reports.getString("$key.detail", "").orEmpty() else ""

    private fun refreshHome(state: String, enabled: Boolean, detail: String) {
        val diy = enabled && prefs.getBoolean("diy_icon_grid", false)
        val diyState = when {
            !diy -> "OFF"
            // While the host is ACTIVE, the DIY card is confirmed only by a diyGrid token; without
            // one the state is empty, which reads as unconfirmed.
            state == "ACTIVE" -> when {
                detail.contains("diyGrid=error:") -> "ERROR"
                detail.contains("diyGrid=active") -> state
                else -> ""
            }
            else -> state
        }
        cards[6].update(label(diyState, diy), diyState, diy,
            if (diy && diyState.isNotEmpty()) from(detail, "diyGrid=") else "")

        val local = enabled && prefs.getInt("label", 4) == 4
        // Checks run in order, so an error token wins over later ones; a static wallpaper turns
        // the card OFF, which label shows as unused rather than off.
        val localState = when {
            !local -> "OFF"
            state != "ACTIVE" -> state
            detail.contains("localLabels=error:") -> "ERROR"
            detail.contains("localLabels=unavailable") -> "UNSUPPORTED"
            detail.contains("wallpaper=static") -> "OFF"
            detail.contains("localLabels=geometry-skipped") -> "UNSUPPORTED"
            detail.contains("localLabels=active") -> state
            else -> ""
        }
        cards[4].update(label(localState, local), localState, local,
            if (local && localState.isNotEmpty()) from(detail, "localLabels=").substringBefore(';') else "")

        val live = enabled && prefs.getBoolean("recents_live_tile", false)
        val liveDetail = if (detail.contains("liveRecents=")) from(detail, "liveRecents=").substringBefore(';') else ""
        val liveState = when {
            !live -> "OFF"
            state != "ACTIVE" -> state
            liveDetail.contains("unavailable") -> "UNSUPPORTED"
            liveDetail.contains("error:") -> "ERROR"
            liveDetail.endsWith("=held") || liveDetail.endsWith("=ready") || liveDetail.endsWith("=gesture") -> state
            else -> ""
        }
        // An ACTIVE live tile reads as ready unless its detail ends in =held, which keeps the
        // plain active label.
        val liveLabel = if (live && liveState == "ACTIVE" && !liveDetail.endsWith("=held"))
            R.string.status_ready else label(liveState, live)
        cards[7].update(liveLabel, liveState, live, if (live) liveDetail else "")

        val bar = enabled && prefs.getBoolean("recents_hide_bar", false)
        val barState = when {
            !bar -> "OFF"
            state != "ACTIVE" -> state
            detail.contains("recentsBar=unavailable") -> "UNSUPPORTED"
            detail.contains("recentsBar=error:") -> "ERROR"
            detail.contains("recentsBar=buttons-skipped") || detail.contains("recentsBar=system") -> "OFF"
            detail.contains("recentsBar=ready") || detail.contains("recentsBar=hidden") -> state
            else -> ""
        }
        // The two skip cases get a localized explanation instead of the raw token.
        val barDetail = when {
            !bar || barState.isEmpty() -> ""
            detail.contains("recentsBar=buttons-skipped") -> context.getString(R.string.recents_bar_buttons)
            detail.contains("recentsBar=system") -> context.getString(R.string.recents_bar_system)
            else -> from(detail, "recentsBar=")
        }
        cards[3].update(label(barState, bar), barState, bar, barDetail)
    }

    /**
     * A null focus state shows unconfirmed with an empty state; any unknown string counts as an
     * error.
     */
    fun updateFocus(on: Boolean, state: String?) {
        cards.last().update(when {
            !on -> R.string.status_off
            state == null -> R.string.status_unconfirmed
            state == "ready" -> R.string.status_ready
            state == "state-dispatched" -> R.string.focus_dispatched
            state == "disarmed" -> R.string.focus_disarmed
            state == "backend-missing" -> R.string.focus_backend_missing
            else -> R.string.status_error
        }, when {
            !on -> "OFF"
            state == null -> ""
            state == "ready" || state == "state-dispatched" -> "ACTIVE"
            state == "disarmed" -> "OFF"
            state == "backend-missing" -> "UNSUPPORTED"
            else -> "ERROR"
        }, on, if (on) context.getString(R.string.recents_focus_note) else "")
    }

    /**
     * An inactive card always shows off; an empty or unrecognised state falls through to
     * unconfirmed.
     */
    private fun label(state: String, active: Boolean) = when {
        !active -> R.string.status_off
        state == "ACTIVE" -> R.string.status_active
        state == "ERROR" -> R.string.status_error
        state == "UNSUPPORTED" -> R.string.status_unsupported
        state == "CRASH_GUARD" -> R.string.status_guard
        state == "OFF" -> R.string.status_unused
        else -> R.string.status_unconfirmed
    }

    /**
     * Returns the text from the first match of prefix to the end; if prefix is missing, indexOf's
     * -1 is clamped to 0 and the whole source comes back.
     */
    private fun from(source: String, prefix: String) =
        source.substring(source.indexOf(prefix).coerceAtLeast(0))
}
