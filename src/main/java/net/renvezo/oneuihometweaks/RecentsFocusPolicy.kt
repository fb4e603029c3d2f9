package net.renvezo.oneuihometweaks

import android.os.IBinder

/**
 * The recents focus rules shared by the module app, the Launcher and system_server. Mode 0 leaves
 * the native focus state (off), 1 tells the app it lost focus, 2 preserves its focus.
 * The instance holds the one lease the server has begun; its callers hold their own lock.
 */
class RecentsFocusPolicy {

    data class Target(
        val task: Int,
        val uid: Int,
        val userId: Int,
        val displayId: Int,
        val windowingMode: Int,
        val activityType: Int,
    ) {
        /** An app task of the owner user, fullscreen and standard, on the default display. */
        fun eligible(): Boolean = task >= 0 && uid % 100_000 >= 10_000 && userId == 0 &&
            uid / 100_000 == userId && displayId == 0 && windowingMode == 1 && activityType == 1
    }

    class Lease(val owner: IBinder, val target: Target, val mode: Int)

    private var lease: Lease? = null

    fun begin(owner: IBinder, target: Target, mode: Int) {
        lease = Lease(owner, target, mode(mode))
    }

    fun end(owner: IBinder) {
        if (lease?.owner === owner) lease = null
    }

    fun current(): Lease? = lease?.takeIf { it.mode != 0 }

    companion object {
        /** Normalises a stored mode; anything unknown is off. */
        fun mode(value: Int): Int = if (value == 1 || value == 2) value else 0

        /**
         * Preserving may always set the key; the other mode may clear it only when nothing else
         * has already set it.
         */
        fun canOverride(armedMode: Int, alreadySet: Boolean): Boolean = when (mode(armedMode)) {
            2 -> true
            1 -> !alreadySet
            else -> false
        }

        /** The module app always; the Launcher only for requests that are not the app's own. */
        fun allowedUid(uid: Int, moduleUid: Int, launcherUid: Int, appOnly: Boolean): Boolean =
            uid == moduleUid || !appOnly && uid == launcherUid
    }
}
