/*
 * Runs a grid save for the launcher layout in two stages. A request either gets a preview or, with
 * action "save", applies a prepared plan and then confirms the new positions in the item table of
 * OneUI.db. Bridge calls run on the main handler, while database reads run on a single daemon
 * thread that posts each result back to main. The busy flag lets only one request run at a time,
 * and each final reply (preview, saved, or an error through finish) clears it. reply sends the
 * outcome, tagged with the request's token, to ConfigProvider.
 */
package net.renvezo.oneuihometweaks

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.Collections
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

internal class GridSaveCoordinator(private val bridge: DiyGridBridge) {

    private val main = Handler(Looper.getMainLooper())
    private val io = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "OneUiGridSave").apply { isDaemon = true }
    }
    private var busy = false

    /**
     * True when no request sits between acceptance and its final reply.
     */
    internal fun idleForHotReload(): Boolean = !busy

    /**
     * Drops every pending main-thread post and stops the database thread, which then rejects new
     * tasks.
     */
    internal fun closeForReload() {
        main.removeCallbacksAndMessages(null)
        io?.shutdownNow()
    }

    fun accept(context: Context, request: Bundle?) {
        // A null or empty bundle gets no reply at all.
        if (request == null || request.isEmpty) return
        val token = request.getString("token", "")
        // A request that arrives while another is running is refused without touching busy, so the
        // running request is unaffected.
        if (busy) {
            reply(context, token, "error", null, "busy")
            return
        }
        busy = true

        val prepared = try {
            bridge.prepareSave()
        } catch (throwable: Throwable) {
            finish(context, token, null, "unavailable", throwable)
            return
        }
        val plan = prepared.plan()
        val applyRequested = "save" == request.getString("action")
        // For a save, the plan built now must carry the fingerprint the caller previewed.
        if (applyRequested && plan.fingerprint() != request.getString("expected")) {
            finish(context, token, null, "changed", null)
            return
        }
        io.execute {
            try {
                // Before anything is written, every entry must still sit at its old position in
                // the database.
                if (!databaseMatches(context, plan, false)) {
                    main.post { finish(context, token, null, "changed", null) }
                    return@execute
                }
                main.post {
                    // A missing time reads as 0. Any age outside 0 to 16000 ms, such as 16001 or a
                    // negative value, counts as a timeout.
                    val age = SystemClock.elapsedRealtime() - request.getLong("time", 0L)
                    if (age !in 0L..16_000L) {
                        finish(context, token, null, "timeout", null)
                        return@post
                    }
                    if (!applyRequested) {
                        busy = false
                        reply(context, token, "preview", plan, "")
                        return@post
                    }
                    var applied = false
                    try {
                        val fresh = bridge.prepareSave()
                        // The plan is rebuilt just before writing, and a different owner object or
                        // a new fingerprint means the layout changed during the database check.
                        if (fresh.owner() !== prepared.owner() ||
                            fresh.plan().fingerprint() != plan.fingerprint()
                        ) {
                            finish(context, token, null, "changed", null)
                            return@post
                        }
                        // This is set before applySave, so a throw from applying or from
                        // scheduling verification rolls back using the original prepared state.
                        applied = true
                        bridge.applySave(fresh, false)
                        verify(context, token, fresh, 0)
                    } catch (throwable: Throwable) {
                        if (applied) {
                            try {
                                bridge.applySave(prepared, true)
                            } catch (rollback: Throwable) {
                                HookEntry.log("GRID_SAVE_ROLLBACK_ERROR $rollback")
                            }
                        }
                        finish(context, token, null, "failed", throwable)
                    }
                }
            } catch (throwable: Throwable) {
                main.post { finish(context, token, null, "unavailable", throwable) }
            }
        }
    }

    private fun verify(
        context: Context,
        token: String,
        prepared: DiyGridBridge.PreparedSave,
        attempt: Int
    ) {
        // Allows up to four checks, waiting 100, 300, 800 and 1600 ms before each, so the code
        // gives up after about 2.8 s.
        val delays = longArrayOf(100L, 300L, 800L, 1_600L)
        io.schedule({
            var verified = false
            var error: Throwable? = null
            try {
                // A throw here only counts as an unverified attempt, and its error is reported if
                // no attempt remains.
                verified = databaseMatches(context, prepared.plan(), true)
            } catch (throwable: Throwable) {
                error = throwable
            }
            main.post {
                if (verified) {
                    busy = false
                    reply(context, token, "saved", prepared.plan(), "")
                } else if (attempt + 1 < delays.size) {
                    verify(context, token, prepared, attempt + 1)
                } else {
                    finish(context, token, null, "failed", error)
                }
            }
        }, delays[attempt], TimeUnit.MILLISECONDS)
    }

    /**
     * Ends a request with an error reply. Every caller passes a null plan, so error replies carry
     * no count, pages or hash.
     */
    private fun finish(
        context: Context,
        token: String,
        plan: GridSavePlan?,
        state: String,
        throwable: Throwable?
    ) {
        busy = false
        HookEntry.log("GRID_SAVE_ERROR $state${if (throwable == null) "" else " $throwable"}")
        reply(context, token, "error", plan, state)
    }

    companion object {
        private fun databaseMatches(
            context: Context,
            plan: GridSavePlan,
            after: Boolean
        ): Boolean {
            // For example, ids 4, 9 and 12 give "id IN (?,?,?)" bound to "4", "9" and "12".
            val ids = plan.entries.map { it.id().toString() }.toTypedArray()
            val placeholders = Collections.nCopies(ids.size, "?").joinToString(",")
            val async = HashMap<Int, GridSavePlan.Entry>()
            for (entry in plan.entries) async[entry.id()] = entry
            SQLiteDatabase.openDatabase(
                context.getDatabasePath("OneUI.db").path,
                null,
                SQLiteDatabase.OPEN_READONLY
            ).use { database ->
                database.rawQuery(
                    "SELECT id,type,container_id,position_x,position_y FROM item WHERE id IN ($placeholders)",
                    ids
                ).use { cursor ->
                    var found = 0
                    while (cursor.moveToNext()) {
                        val entry = async[cursor.getInt(0)] ?: return false
                        // The container_id must equal the entry's page, and the position must
                        // match the new x and y when after is true, or the old ones otherwise.
                        if (cursor.getString(1) !in setOf("app", "folder", "shortcut", "deepshortcut") ||
                            cursor.getInt(2) != entry.page() ||
                            cursor.getInt(3) != (if (after) entry.x() else entry.oldX()) ||
                            cursor.getInt(4) != (if (after) entry.y() else entry.oldY())) return false
                        found++
                    }
                    // Rows missing from the table leave found below the map size, so absent items
                    // also fail.
                    return found == async.size
                }
            }
        }

        private fun reply(
            context: Context,
            token: String,
            state: String,
            plan: GridSavePlan?,
            error: String
        ) {
            // A failure to deliver the result is only logged, so the caller may never hear back.
            try {
                val response = Bundle()
                response.putString("token", token)
                response.putString("state", state)
                response.putString("error", error)
                if (plan != null) {
                    response.putInt("count", plan.changed())
                    response.putInt("pages", plan.pages())
                    response.putString("hash", plan.fingerprint())
                }
                context.contentResolver.call(
                    ConfigProvider.URI,
                    "grid_result",
                    null,
                    response
                )
                HookEntry.log(
                    "GRID_SAVE $state${if (plan == null) "" else " count=${plan.changed()}"}"
                )
            } catch (throwable: Throwable) {
                HookEntry.log("GRID_SAVE_RESULT_UNAVAILABLE $throwable")
            }
        }
    }
}
