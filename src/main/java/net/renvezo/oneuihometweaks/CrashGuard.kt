/*
 * Counts consecutive startups that never reach a healthy point, and blocks startup once that count
 * reaches three. The count is kept in a Properties file, and each process it guards has its own
 * file. A caller gets a guard through enter, which loads the saved state and asks the platform how
 * the previous process ended. It then updates attempts and blocked, marks this run unhealthy and
 * saves at once. healthy() later resets the count unless the guard is blocked, and resume only
 * reloads the main file.
 */
package net.renvezo.oneuihometweaks

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.SystemClock
import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.Properties

// ブートループ検出器。
//
// 起動ごとに attempts を数え、healthy に到達しないまま 3 回に達したら blocked にする。
// blocked になった後は healthy() を呼んでも解除されない。
class CrashGuard private constructor(context: Context, fileName: String) {
    /**
     * The file is kept in the app's private files directory, and each distinct fileName holds an
     * independent counter.
     */
    private val file = AtomicFile(File(context.filesDir, fileName))
    /**
     * This in-memory copy of the saved keys is shared by all methods and reaches disk only through
     * save().
     */
    private val state = Properties()

    fun blocked(): Boolean = state.getProperty("blocked", "false").toBoolean()

    @Synchronized
    fun healthy() {
        // blocked の間はカウンタを戻さない。
        if (blocked()) return
        state.setProperty("healthy", "true")
        state.setProperty("attempts", "0")
        // A failed write is logged and swallowed, so the file may still hold healthy=false and the
        // old count.
        try { save() } catch (e: Exception) { HookEntry.log("GUARD_HEALTH_WRITE_ERROR ${e.javaClass.simpleName}") }
    }

    @Synchronized
    private fun save() {
        var out: FileOutputStream? = null
        try {
            // AtomicFile replaces the real file only when finishWrite succeeds; failWrite discards
            // partial output before the exception is rethrown.
            out = file.startWrite()
            state.store(out, "One UI Home Tweaks startup protection")
            file.finishWrite(out)
        } catch (e: IOException) {
            if (out != null) file.failWrite(out)
            throw e
        }
    }

    companion object {
        const val FILE = "net.example_dev.oneuihometweaks.guard"

        // SystemUI の外観系ヘルパープロセスは、プロセスごとに別ファイルで独立してカウントする。
        private const val SYSTEM_UI_PREFIX = "com.android.systemui:"
        /**
         * For example, "com.android.systemui:screenshot" qualifies, while plain
         * "com.android.systemui" does not.
         */
        private val appearanceHelpers = setOf(
            "edgelighting",
            "screenshot",
            "fgservices",
            "multiwindowui",
        )

        internal fun isSystemUiAppearanceHelper(process: String?): Boolean =
            process != null &&
                process.startsWith(SYSTEM_UI_PREFIX) &&
                process.removePrefix(SYSTEM_UI_PREFIX) in appearanceHelpers

        /**
         * The names follow the same pattern that enterSystemUiAppearanceHelper builds.
         */
        internal fun systemUiFiles(): List<String> =
            listOf(FILE) + appearanceHelpers.map { "$FILE.$it" }

        @JvmStatic
        fun enter(context: Context): CrashGuard = enter(context, context.packageName, FILE)

        // 保存済みの状態を読み込むだけで、試行回数は更新しない。
        internal fun resume(context: Context): CrashGuard {
            val g = CrashGuard(context, FILE)
            g.file.openRead().use { g.state.load(it) }
            return g
        }

        internal fun enterSystemUiAppearanceHelper(context: Context, process: String): CrashGuard {
            require(isSystemUiAppearanceHelper(process))
            return enter(context, process, "$FILE.${process.removePrefix(SYSTEM_UI_PREFIX)}")
        }

        /**
         * Must run once per process start, before healthy(), because it records the start time,
         * elapsed time and pid that the next start uses to find this run's exit record.
         */
        private fun enter(context: Context, processName: String, fileName: String): CrashGuard {
            val g = CrashGuard(context, fileName)
            try {
                // If the file is missing, the defaults below apply: attempts 0, healthy true and
                // not blocked.
                g.file.openRead().use { g.state.load(it) }
            } catch (_: FileNotFoundException) {
            }

            val now = System.currentTimeMillis()
            val nowElapsed = SystemClock.elapsedRealtime()
            var attempts = g.state.getProperty("attempts", "0").toInt()
            // schema 2 より前の状態は attempts を 1 減らして引き継ぐ。
            if ("2" != g.state.getProperty("schema")) attempts = maxOf(0, attempts - 1)
            val prevStarted = g.state.getProperty("started", "0").toLong()
            val prevPid = g.state.getProperty("pid", "0").toInt()
            val prevHealthy = g.state.getProperty("healthy", "true").toBoolean()
            val alreadyBlocked = g.state.getProperty("blocked", "false").toBoolean()

            if (!alreadyBlocked) {
                var lastExit = StartupPolicy.Exit.UNKNOWN
                try {
                    val am = context.getSystemService(ActivityManager::class.java)
                    // Requests at most 8 records; a pid of 0 asks for records of any pid.
                    val records = am?.getHistoricalProcessExitReasons(
                        context.packageName,
                        prevPid.takeIf { it > 0 } ?: 0,
                        8,
                    ) ?: emptyList()
                    // The first record that matches this process, the saved pid and the time since
                    // the last start decides lastExit. Crashes, native crashes and ANRs count as
                    // CRASH, and any other reason counts as INTENTIONAL.
                    for (r in records) {
                        if (processName != r.processName) continue
                        if (prevPid > 0 && r.pid != prevPid) continue
                        if (r.timestamp < prevStarted) continue
                        lastExit = when (r.reason) {
                            ApplicationExitInfo.REASON_CRASH,
                            ApplicationExitInfo.REASON_CRASH_NATIVE,
                            ApplicationExitInfo.REASON_ANR -> StartupPolicy.Exit.CRASH
                            else -> StartupPolicy.Exit.INTENTIONAL
                        }
                        break
                    }
                } catch (_: RuntimeException) {
                    // 終了理由が取得できない場合は UNKNOWN のまま扱う。
                }

                val prevElapsed = g.state.getProperty("elapsed", "0").toLong()
                attempts = StartupPolicy.nextCount(attempts, prevHealthy, prevElapsed, nowElapsed, lastExit)
                // Once blocked is true, later calls skip this whole branch, so the guard stays
                // blocked.
                g.state.setProperty("blocked", (attempts >= 3).toString())
                if (attempts >= 3) {
                    g.state.setProperty("blockedSince", now.toString())
                    g.state.setProperty("blockedReason", lastExit.name)
                }
                lastExit.let { g.state.setProperty("lastExit", it.name) }
            }
            // Because schema is written on every start, the adjustment above applies at most once
            // per file.
            g.state.setProperty("schema", "2")
            g.state.setProperty("attempts", attempts.toString())
            g.state.setProperty("started", now.toString())
            g.state.setProperty("elapsed", nowElapsed.toString())
            g.state.setProperty("pid", android.os.Process.myPid().toString())
            g.state.setProperty("healthy", "false")
            // Unlike in healthy(), an exception from save propagates to the caller.
            g.save()
            return g
        }
    }
}
