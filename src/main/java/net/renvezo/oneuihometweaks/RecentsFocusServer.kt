/*
 * Runs inside the system process as a private focus backend for the launcher's recents gesture. A
 * hook on the activity task manager's transact path accepts one private transaction code, checks
 * the caller, and either answers discovery or forwards an operation code (1 to 6) to the lazily
 * created singleton. The same operations can also arrive through a legacy endpoint Binder. While a
 * gesture session is active, a hook on the client lifecycle manager rewrites the
 * "stay_focus_activity" value in core-state items sent to the session's process. Focus-change and
 * activity-state hooks end the session, as do death notices and a timeout, by resending the stock
 * core states. All mutable state is guarded by the task manager's global lock.
 */
package net.renvezo.oneuihometweaks

import android.app.ActivityOptions
import android.content.ComponentName
import android.content.Context
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import android.os.Process
import net.renvezo.oneuihometweaks.compat.DexSymbols
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredField
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredMethod
import net.renvezo.oneuihometweaks.compat.compatibleMethod
import net.renvezo.oneuihometweaks.compat.compatibleName
import java.lang.reflect.Constructor
import java.lang.reflect.Field
import java.lang.reflect.Method

/**
 * Wraps one activity task manager instance (atm) and resolves every reflective member it needs
 * from loader when constructed, so a missing member fails construction instead of a later call.
 */
internal class RecentsFocusServer private constructor(
    private val atm: Any,
    private val loader: ClassLoader,
) {
    /**
     * One gesture session: the caller's owner and anchor binders, the target process's
     * application-thread binder and proxy, and the top activity record and task it was started
     * for.
     */
    private class Active(
        val owner: IBinder,
        val anchor: IBinder,
        val process: IBinder,
        val thread: Any,
        val record: Any,
        val task: Any,
    ) {
        /**
         * Death recipient linked to owner, anchor and process; unlink() removes it from all three.
         */
        var died: IBinder.DeathRecipient? = null
        /**
         * Pending ten-minute lease timer on handler; cleared in unlink().
         */
        var timeout: Runnable? = null
    }

    /**
     * These values are read from the task manager's private fields once, at construction.
     */
    private val context = get(atm, "mContext") as Context
    private val lock = get(atm, "mGlobalLock")!!
    private val handler = get(atm, "mH") as Handler
    private val lifecycle = get(atm, "mLifecycleManager")!!
    private val root = get(atm, "mRootWindowContainer")!!
    /**
     * Core state controller reached through the task manager's extension object; states() reads
     * from it.
     */
    private val core = get(get(atm, "mExt")!!, "mCoreStateController")!!
    private val appThread = DexSymbols.findClass("android.app.IApplicationThread", false, loader)
    private val coreItem = DexSymbols.findClass("android.app.servertransaction.CoreStatesChangeItem", false, loader)
    private val transactionType = DexSymbols.findClass("android.app.servertransaction.ClientTransaction", false, loader)
    private val itemConstructor: Constructor<*>
    private val transactionConstructor: Constructor<*>
    private val stateField: Field
    private val getItems: Method
    private val getClient: Method
    private val addItem: Method
    private val schedule: Method
    private val policy = RecentsFocusPolicy()
    private val hooks = mutableListOf<ModernHook.Handle>()

    /**
     * Armed focus mode; 0 means disarmed, and begin() only accepts requests whose "mode" equals
     * it.
     */
    private var armedMode = 0
    /**
     * Set once the three lifecycle hooks are in place; they stay installed for the life of the
     * instance.
     */
    private var installed = false
    /**
     * Sticky failure flag set by fail() or a failed restore; it forces armedMode to 0, and only a
     * handed-off copy carries it forward.
     */
    private var broken = false
    /**
     * Status string returned to callers in every reply; "restore-error" is kept over later
     * transitions until a retry resolves it.
     */
    private var state = "disarmed"
    /**
     * Set when discovery handed out the legacy endpoint Binder; handOff() then refuses, because
     * clients would keep calling this instance.
     */
    private var legacyEndpointExported = false
    /**
     * True while a delayed restore retry is queued; handOff() refuses during that window.
     */
    private var restorePending = false
    /**
     * Written under lock but read without it by the lifecycle hooks as a fast path.
     */
    @Volatile
    private var active: Active? = null

    /**
     * Legacy transport: the same operations as the task-manager path, reached through a Binder
     * handed out by discover(false).
     */
    private val endpoint: Binder by lazy {
        object : Binder() {
            override fun onTransact(code: Int, input: Parcel, reply: Parcel?, flags: Int): Boolean {
                // Codes outside 1..6 fall through to Binder's default handling instead of being
                // answered.
                if (code !in 1..6) return false
                try {
                    requireRequest(context, reply, flags)
                    requireUid(context, Binder.getCallingUid(), false)
                    // Any failure, including a missing reply parcel, is written back to the caller
                    // as an exception rather than thrown across the Binder boundary.
                    this@RecentsFocusServer.transact(code, input.readRequest(), requireNotNull(reply))
                } catch (e: Exception) {
                    reply?.writeException(e)
                }
                return true
            }
        }
    }

    /**
     * Resolves the reflective members used later so that an incompatible build throws here, before
     * any hook is installed.
     */
    init {
        val transactionItemType =
            DexSymbols.findClass("android.app.servertransaction.ClientTransactionItem", false, loader)
        itemConstructor = coreItem.getConstructor(Bundle::class.java)
        transactionConstructor = transactionType.getConstructor(appThread)
        stateField = field(coreItem, "mState")
        getItems = transactionType.compatibleMethod("getTransactionItems")
        getClient = transactionType.compatibleMethod("getClient")
        addItem = transactionType.compatibleMethod("addTransactionItem", transactionItemType)
        schedule = lifecycle.javaClass.compatibleMethod("scheduleTransaction", transactionType)
        // Fail early when any member used later is missing on this build.
        core.javaClass.compatibleMethod("getCoreStates", Integer.TYPE)
        root.javaClass.compatibleMethod(
            "anyTaskForId",
            Integer.TYPE,
            Integer.TYPE,
            ActivityOptions::class.java,
            java.lang.Boolean.TYPE,
        )
        // These look-ups keep no result; a missing class, method or field throws here.
        val task = DexSymbols.findClass("com.android.server.wm.Task", false, loader)
        task.compatibleMethod("topRunningActivityLocked")
        task.compatibleMethod("getDisplayId")
        task.compatibleMethod("getWindowingMode")
        task.compatibleMethod("getActivityType")
        val record = DexSymbols.findClass("com.android.server.wm.ActivityRecord", false, loader)
        field(record, "app")
        field(record, "mActivityComponent")
        val processController = DexSymbols.findClass("com.android.server.wm.WindowProcessController", false, loader)
        listOf("mUid", "mUserId", "mThread", "mActivities").forEach { name ->
            field(processController, name)
        }
        field(record, "mVisibleRequested")
    }

    /**
     * Runs one operation under the global lock and writes the reply Bundle; reached from both the
     * legacy endpoint and the dispatch hook.
     */
    private fun transact(code: Int, data: Bundle, output: Parcel) {
        require(code in 1..6)
        // requireUid returns true only for the module app's own uid, so gesture begin (3) and end
        // (4) are refused to the module app; codes 2, 5 and 6 pass appOnly = true.
        if (requireUid(context, Binder.getCallingUid(), code == 2 || code == 5 || code == 6) &&
            (code == 3 || code == 4)
        ) throw SecurityException("Launcher only")
        // Reflective calls into window manager and package state run with the system identity; the
        // caller's identity is restored before the reply is written.
        val identity = Binder.clearCallingIdentity()
        val result = try {
            synchronized(lock) {
                // Any exception from an operation goes to fail(), which disarms and marks the
                // server broken; the caller still gets a normal reply with accepted = false.
                val accepted = runCatching {
                    when (code) {
                        2 -> {
                            restore("mode changed")
                            // Arming always ends any running session first; when broken, the
                            // requested mode is ignored and 0 is kept.
                            armedMode = if (broken) 0 else RecentsFocusPolicy.mode(data.getInt("mode"))
                            if (broken || armedMode == 0) {
                                // "restore-error" is not overwritten, so callers can still see
                                // that a restore failed.
                                if (state != "restore-error") state = if (broken) "error" else "disarmed"
                            } else {
                                // Can throw if a hook target is missing; the throw is caught above
                                // and handled by fail().
                                installActiveHooks()
                                state = "ready"
                            }
                            false
                        }
                        3 -> begin(data)
                        4 -> {
                            // Ends the session only when the request's owner binder is the one
                            // that began it, so a stale or foreign end request does nothing.
                            active?.takeIf { it.owner == data.getBinder("owner") }?.let { restore("gesture ended") }
                            false
                        }
                        5 -> {
                            armedMode = 0
                            restore("disabled")
                            if (!broken) state = "disarmed"
                            false
                        }
                        6 -> {
                            // Only keys present in the request change the snapshot trim count;
                            // retention flags are read with false defaults whenever retention is
                            // available.
                            if (data.containsKey("snapshot_keep")) StockSnapshotCacheTrim.keep =
                                data.getInt("snapshot_keep")
                            if (StockLauncherActivityRetention.available) {
                                StockLauncherActivityRetention.policy =
                                    StockLauncherActivityRetention.Policy(
                                        data.getBoolean("keep_home_activity", false),
                                        data.getBoolean("keep_recents_activity", false),
                                    )
                            }
                            false
                        }
                        else -> false
                    }
                }.onFailure(::fail).getOrDefault(false)
                // Built inside the lock so the reply reflects the state right after this
                // operation.
                reply(accepted)
            }
        } finally {
            Binder.restoreCallingIdentity(identity)
        }
        output.writeNoException()
        output.writeBundle(result)
    }

    /**
     * Discovery reply; on the legacy path it also exports the endpoint Binder, which permanently
     * blocks handOff().
     */
    private fun discover(useTaskManager: Boolean): Bundle = synchronized(lock) {
        reply(false).also {
            it.putBoolean("activity_task_transport", useTaskManager)
            if (!useTaskManager) {
                legacyEndpointExported = true
                it.putBinder("backend", endpoint)
            }
        }
    }

    /**
     * Packs the live state into an array for a replacement instance to resume from: [loader, atm,
     * armedMode, broken, state, keepHome, keepRecents], the indexes install() reads back.
     */
    private fun handOff(save: (Array<out Any?>) -> Unit): Boolean = synchronized(lock) {
        // Hand-off is refused while a session, a queued retry, an unresolved restore error or an
        // exported legacy endpoint would be lost.
        if (active != null || restorePending || state == "restore-error" || legacyEndpointExported) return false
        SystemUiHookScopes.tryRetireIf {
            val retention = StockLauncherActivityRetention.policy
            save(
                arrayOf(
                    loader,
                    atm,
                    armedMode,
                    broken,
                    state,
                    retention.home,
                    retention.recents,
                ),
            )
            true
        }
    }

    /**
     * Status snapshot sent with every response: fixed build and protocol numbers, state, mode and
     * the current snapshot and retention settings.
     */
    private fun reply(accepted: Boolean) = Bundle().apply {
        putInt("build", 368)
        putInt("protocol", 1)
        putString("state", state)
        putBoolean("accepted", accepted)
        putInt("mode", armedMode)
        putInt("snapshot_keep", StockSnapshotCacheTrim.keep)
        if (StockLauncherActivityRetention.available) {
            val retention = StockLauncherActivityRetention.policy
            putBoolean("keep_home_activity", retention.home)
            putBoolean("keep_recents_activity", retention.recents)
        }
    }

    /**
     * Installs the three hooks that keep a session honest; on any failure, the hooks added so far
     * are removed before an IllegalStateException is thrown.
     */
    private fun installActiveHooks() {
        if (installed) return
        runCatching {
            // Intercepts every scheduled client transaction; only transactions that contain a
            // core-state item take the lock and may be rewritten.
            hooks += ModernHook.aroundMethod(schedule) { chain ->
                if (runCatching {
                        (getItems.invoke(chain.args[0]) as List<*>).any { coreItem.isInstance(it) }
                    }.onFailure {
                        // A failure while inspecting the items disables the server, and the
                        // transaction is then sent unchanged.
                        synchronized(lock) { fail(it) }
                    }.getOrDefault(false)
                ) {
                    // Pairs each rewritten item with its original Bundle so undo() can put it
                    // back.
                    val restore = mutableListOf<Array<Any?>>()
                    // The lock is held across proceed, so the rewrite, the dispatch and the undo
                    // cannot interleave with a session starting or ending.
                    synchronized(lock) {
                        active?.let { current ->
                            runCatching {
                                val client = getClient.invoke(chain.args[0]) as IInterface
                                // Only transactions addressed to the session's own process are
                                // changed.
                                if (client.asBinder() == current.process) {
                                    // With a current lease, the item gets a copy of its Bundle
                                    // with the key set to 1 for lease mode 2 and 0 otherwise; the
                                    // original Bundle object is never mutated.
                                    policy.current()?.let { lease ->
                                        val items = getItems.invoke(chain.args[0]) as List<*>
                                        items.forEach { item ->
                                            if (coreItem.isInstance(item)) {
                                                val state = stateField.get(item) as Bundle
                                                val copy = Bundle(state)
                                                copy.putInt(
                                                    KEY,
                                                    if (lease.mode == 2) 1 else 0,
                                                )
                                                restore.add(arrayOf(item, state))
                                                stateField.set(item, copy)
                                            }
                                        }
                                    }
                                }
                            }.onFailure {
                                // A partial rewrite is rolled back and the list emptied, so the
                                // transaction proceeds with its original state.
                                restore.undo()
                                restore.clear()
                                fail(it)
                            }
                        }
                        try {
                            chain.proceed(chain.args.toTypedArray())
                        } finally {
                            // Originals go back after dispatch, so the same item objects hold
                            // stock state again afterwards.
                            restore.undo()
                        }
                    }
                } else {
                    // Transactions without core-state items skip the lock entirely.
                    chain.proceed(chain.args.toTypedArray())
                }
            }
            val windowManager = get(atm, "mWindowManager")!!
            val focusMethod = windowManager.javaClass.compatibleMethod(
                "updateFocusedWindowLocked",
                Integer.TYPE,
                java.lang.Boolean.TYPE,
            )
            // After every focus update, ends the session once its task is no longer the validated
            // foreground.
            hooks += ModernHook.hookMethod(focusMethod, object : ModernHook.Callback() {
                override fun afterHookedMethod(p: ModernHook.Param) {
                    // Unlocked fast exit for the common no-session case; the session is re-read
                    // under the lock below.
                    active == null && return
                    synchronized(lock) {
                        // A failure during validation is treated as not valid, and it also
                        // triggers fail().
                        active?.takeIf { !runCatching { validForeground(it) }.onFailure(::fail).getOrDefault(false) }
                            ?.let { restore("left owned recents") }
                    }
                }
            })
            val recordClass = DexSymbols.findClass("com.android.server.wm.ActivityRecord", false, loader)
            val stateType = DexSymbols.findClass("com.android.server.wm.ActivityRecord\$State", false, loader)
            val setState = recordClass.compatibleMethod("setState", stateType, String::class.java)
            // Ends the session as soon as its source activity leaves the RESUMED state.
            hooks += ModernHook.hookMethod(setState, object : ModernHook.Callback() {
                override fun afterHookedMethod(p: ModernHook.Param) {
                    val current = active ?: return
                    // Identity comparison against the session's record; other activities are
                    // ignored without taking the lock.
                    if (p.thisObject !== current.record) return
                    val state = (p.args[0] as Enum<*>).name
                    if (state != "RESUMED") {
                        // Rechecked under the lock so a newer session started in between is not
                        // ended.
                        synchronized(lock) { if (active == current) restore("source lifecycle changed") }
                    }
                }
            })
            installed = true
        }.onFailure {
            // Rolls back a partial install; installed stays false, so a later arm attempt retries.
            hooks.forEach { runCatching { it.unhook() } }
            hooks.clear()
            throw IllegalStateException("Focus contract unavailable", it)
        }
    }

    /**
     * Starts a session for the requested task and pushes the overridden focus state to its
     * process; returns false for any ineligible request, and throws only after setup has begun.
     */
    private fun begin(data: Bundle): Boolean {
        // Requires armed, hooked and not broken, and the request's mode must match the armed mode
        // exactly.
        if (broken || !installed || armedMode == 0 || data.getInt("mode") != armedMode) return false
        val owner = data.getBinder("owner")
        val anchor = data.getBinder("anchor")
        // Dead owner or anchor binders would never trigger the death recipient, so they are
        // refused up front.
        if (owner == null || anchor == null || !owner.isBinderAlive || !anchor.isBinderAlive) return false
        // Task lookup by id with the remaining arguments 0, null and false; missing tasks, top
        // activities or processes all return false.
        val task = root.javaClass.compatibleMethod(
            "anyTaskForId",
            Integer.TYPE,
            Integer.TYPE,
            ActivityOptions::class.java,
            java.lang.Boolean.TYPE,
        ).invoke(root, data.getInt("task", -1), 0, null, false) ?: return false
        val record = task.javaClass.compatibleMethod("topRunningActivityLocked").invoke(task) ?: return false
        val process = get(record, "app") ?: return false
        val target = RecentsFocusPolicy.Target(
            data.getInt("task"),
            get(process, "mUid") as Int,
            get(process, "mUserId") as Int,
            task.number("getDisplayId"),
            task.number("getWindowingMode"),
            task.number("getActivityType"),
        )
        // Eligibility of task, uid, user, display, windowing mode and activity type is decided by
        // RecentsFocusPolicy.
        if (!target.eligible()) return false
        val coreStates = states()
        // When the policy refuses the override given the current key value, the state tells the
        // caller preservation is unavailable.
        if (!RecentsFocusPolicy.canOverride(armedMode, coreStates.getInt(KEY) == 1)) {
            state = "preserve-unavailable"
            return false
        }
        val activities = get(process, "mActivities") as List<*>
        // Refuses when any other activity of the same process is requested visible, since the
        // state change goes to the whole process.
        if (activities.any { it !== record && get(it!!, "mVisibleRequested") as Boolean }) return false
        val thread = get(process, "mThread") as? IInterface ?: return false
        val session = Active(owner, anchor, thread.asBinder(), thread, record, task)
        // The target must already be the focused foreground or the launcher's recents activity.
        if (!validForeground(session)) return false
        // Any previous session is ended only after the new one has passed validation; that restore
        // can itself fail and set broken, hence the recheck.
        restore("new gesture")
        if (broken || armedMode == 0) return false
        // The death callback only posts to the handler; the identity check there ensures a late
        // death cannot end a newer session.
        session.died = IBinder.DeathRecipient {
            handler.post { synchronized(lock) { if (active === session) restore("owner/provider/source died") } }
        }
        return runCatching {
            // All three binders share one recipient, so the death of any of them ends the session.
            owner.linkToDeath(session.died!!, 0)
            anchor.linkToDeath(session.died!!, 0)
            session.process.linkToDeath(session.died!!, 0)
            policy.begin(owner, target, armedMode)
            // active is set before send, so the scheduleTransaction hook sees this session and
            // rewrites the outgoing core state.
            active = session
            session.timeout = Runnable {
                synchronized(lock) { if (active === session) restore("ten minute lease limit") }
            }
            // 600000 ms = 10 minutes; after that, the session is restored even if no gesture end
            // arrives.
            handler.postDelayed(session.timeout!!, 600_000L)
            send(thread, states())
            state = "state-dispatched"
            HookEntry.log("RECENTS_FOCUS_DISPATCH task=${target.task} mode=$armedMode")
            true
        }.getOrElse {
            // If the session was already active, restore() also unlinks it; otherwise only the
            // death links and timer are removed.
            if (active === session) restore("begin failed") else unlink(session)
            throw IllegalStateException("Focus state dispatch failed", it)
        }
    }

    /**
     * Checks that the session's task is on display 0 with windowing mode 1, and that display 0's
     * focused window belongs to the session's activity or to the launcher's RecentsActivity.
     */
    private fun validForeground(owned: Active): Boolean {
        if (owned.task.number("getWindowingMode") != 1 ||
            owned.task.number("getDisplayId") != 0
        ) return false
        val display = root.javaClass.compatibleMethod("getDisplayContent", Integer.TYPE)
            .invoke(root, 0) ?: return false
        // No focused window or display counts as not valid, which ends the session when called
        // from the focus hook.
        val focusedWindow = get(display, "mCurrentFocus") ?: return false
        val focused = get(focusedWindow, "mActivityRecord")
        return focused === owned.record || focused != null && (get(focused, "mActivityComponent") as ComponentName?)?.let {
            it.packageName == "com.sec.android.app.launcher" && it.className == "com.android.quickstep.RecentsActivity"
        } == true
    }

    /**
     * Fresh copy of the core states obtained with argument 0, so later edits cannot reach the
     * controller's Bundle.
     */
    private fun states() = Bundle(core.javaClass.compatibleMethod("getCoreStates", Integer.TYPE).invoke(core, 0) as Bundle)

    /**
     * Sends one core-state item holding bundle to thread through the lifecycle manager; the
     * scheduleTransaction hook sees this call like any other.
     */
    private fun send(thread: Any, bundle: Bundle) {
        val transaction = transactionConstructor.newInstance(thread)
        addItem.invoke(transaction, itemConstructor.newInstance(bundle))
        // Anything other than a true result from scheduleTransaction counts as a failed dispatch.
        if (schedule.invoke(lifecycle, transaction) != true) throw IllegalStateException("Native transaction rejected")
    }

    /**
     * Ends the current session, if any, and resends unmodified core states; reason only goes into
     * the log.
     */
    private fun restore(reason: String) {
        val session = active ?: return
        // Cleared before the resend, so the scheduleTransaction hook leaves this transaction's
        // states unchanged.
        active = null
        policy.end(session.owner)
        unlink(session)
        runCatching {
            // A dead process gets nothing; the session is still cleared.
            if (session.process.isBinderAlive) send(session.thread, states())
            state = if (broken) "error" else if (armedMode == 0) "disarmed" else "ready"
            HookEntry.log("RECENTS_FOCUS_RESTORE $reason")
        }.onFailure {
            // A failed resend leaves the process in the overridden state, so the server is
            // disabled and up to three delayed retries are queued.
            broken = true
            armedMode = 0
            state = "restore-error"
            HookEntry.log("RECENTS_FOCUS_RESTORE_ERROR ${it.javaClass.simpleName}")
            retryRestore(session, 3)
        }
    }

    /**
     * Retries the stock-state resend every 1000 ms, up to remaining times; each retry runs under
     * the lock on the handler.
     */
    private fun retryRestore(old: Active, remaining: Int) {
        if (remaining <= 0) {
            restorePending = false
            return
        }
        restorePending = true
        val scheduled = handler.postDelayed({
            synchronized(lock) {
                restorePending = false
                when {
                    // A dead process needs no resend; the server stays broken with state "error".
                    !old.process.isBinderAlive -> state = "error"
                    // A newer session now owns focus state, so the old restore is abandoned.
                    active != null -> Unit
                    // Success clears "restore-error" to "error"; broken and armedMode = 0 remain.
                    runCatching {
                        send(old.thread, states())
                        state = "error"
                    }.isSuccess -> Unit
                    else -> {
                        HookEntry.log("RECENTS_FOCUS_RESTORE_RETRY_FAILED $remaining")
                        retryRestore(old, remaining - 1)
                    }
                }
            }
        }, 1_000L)
        // postDelayed returns false when the handler's looper is exiting; then no retry is
        // pending.
        if (!scheduled) restorePending = false
    }

    /**
     * Cancels the lease timer and removes the death link from each binder; unlink failures are
     * ignored.
     */
    private fun unlink(old: Active) {
        old.timeout?.let(handler::removeCallbacks)
        old.died?.let { death ->
            listOfNotNull(old.owner, old.anchor, old.process).forEach { binder ->
                runCatching { binder.unlinkToDeath(death, 0) }
            }
        }
    }

    /**
     * Disables the backend: disarms, ends any session and keeps "restore-error" if restore itself
     * failed.
     */
    private fun fail(error: Throwable) {
        broken = true
        armedMode = 0
        restore("backend error")
        if (state != "restore-error") state = "error"
        HookEntry.log("RECENTS_FOCUS_DISABLED ${error.javaClass.simpleName}")
    }

    /**
     * Writes each saved original Bundle back into its item; a failure here also disables the
     * backend.
     */
    private fun MutableList<Array<Any?>>.undo() = forEach { item ->
        runCatching { stateField.set(item[0], item[1]) }.onFailure(::fail)
    }

    companion object {
        /**
         * Key rewritten inside core-state Bundles while a lease is active.
         */
        private const val KEY = "stay_focus_activity"

        /**
         * Singleton created by install() from hand-off data or lazily by the first dispatched
         * request.
         */
        @Volatile
        private var instance: RecentsFocusServer? = null

        /**
         * Set only after a fully successful install; lets retire() hand off when no instance
         * exists yet.
         */
        @Volatile
        private var installedLoader: ClassLoader? = null

        /**
         * Saved array kept while resume() runs, so a retire() after a failed resume can pass it on
         * again.
         */
        @Volatile
        private var recovery: Array<Any?>? = null

        /**
         * Asks the live state to move out for a replacement: the instance's hand-off, else the
         * loader alone, else a pending recovery array; returns whether save was called.
         */
        fun retire(save: (Array<out Any?>) -> Unit): Boolean {
            val activeServer = instance
            if (activeServer != null) return activeServer.handOff(save)
            val loader = installedLoader
            // The retire guard rechecks instance, since the dispatch hook may have created one
            // meanwhile.
            if (loader != null) return SystemUiHookScopes.tryRetireIf {
                if (instance != null) return@tryRetireIf false
                save(arrayOf(loader))
                true
            }
            return recovery?.also { previous ->
                save(previous)
                recovery = null
            } != null
        }

        /**
         * Reinstalls from an array produced by retire(); index 0 must be the ClassLoader.
         */
        fun resume(saved: Array<Any?>) {
            val loader = requireNotNull(saved.getOrNull(0) as? ClassLoader)
            // If install throws or returns false, recovery keeps the array for the next retire().
            recovery = saved
            check(install(loader, saved)) { "Focus backend is unavailable on this build" }
            recovery = null
        }

        /**
         * Installs the focus backend in the system process; previous, when non-empty, restores
         * settings and instance state in handOff() order.
         */
        fun install(loader: ClassLoader, previous: Array<Any?> = emptyArray()): Boolean {
            // Only on builds accepted by HookCompatibility and only when running as uid 1000.
            if (!HookCompatibility.supportsRecentsFocus(Build.VERSION.SDK_INT, Build.FINGERPRINT) ||
                Process.myUid() != 1000
            ) return false
            val scope = SystemUiHookScope { HookEntry.log("RECENTS_FOCUS_SCOPE $it") }
            try {
                val inheritedScope = SystemUiHookScopes.binding.get()
                // When this thread already carries the scope, hooks install directly; otherwise
                // the scope is bound for the install and the prior binding is then restored.
                if (inheritedScope === scope) {
                    StockLauncherActivityRetention.install(loader)
                    if (StockLauncherActivityRetention.available) {
                        StockLauncherActivityRetention.policy =
                            StockLauncherActivityRetention.Policy(
                                previous.getOrNull(5) == true,
                                previous.getOrNull(6) == true,
                            )
                    }
                    previous.getOrNull(1)?.let { binder ->
                        instance = RecentsFocusServer(binder, loader).apply {
                            armedMode = previous[2] as Int
                            broken = previous[3] as Boolean
                            state = previous[4] as String
                            if (armedMode != 0 && !broken) installActiveHooks()
                        }
                    }
                    installDispatch(loader)
                    StockSnapshotCacheTrim.install(loader)
                } else {
                    SystemUiHookScopes.binding.set(scope)
                    try {
                        StockLauncherActivityRetention.install(loader)
                        if (StockLauncherActivityRetention.available) {
                            StockLauncherActivityRetention.policy =
                                StockLauncherActivityRetention.Policy(
                                    previous.getOrNull(5) == true,
                                    previous.getOrNull(6) == true,
                                )
                        }
                        previous.getOrNull(1)?.let { binder ->
                            instance = RecentsFocusServer(binder, loader).apply {
                                armedMode = previous[2] as Int
                                broken = previous[3] as Boolean
                                state = previous[4] as String
                                if (armedMode != 0 && !broken) installActiveHooks()
                            }
                        }
                        installDispatch(loader)
                        StockSnapshotCacheTrim.install(loader)
                    } finally {
                        if (inheritedScope == null) SystemUiHookScopes.binding.remove()
                        else SystemUiHookScopes.binding.set(inheritedScope)
                    }
                }
                // Makes the new scope current and closes the previous one; a refused switch
                // throws, rolling back below.
                check(SystemUiHookScopes.trySwitch(scope) { it?.close() })
            } catch (t: Throwable) {
                // On any failure, the new instance is dropped and the scope closed, which discards
                // the hooks installed under it.
                instance = null
                scope.close()
                throw t
            }
            installedLoader = loader
            HookEntry.log("RECENTS_FOCUS_SERVER_DISCOVERY_READY build=368")
            return true
        }

        /**
         * Hooks the task manager's onTransact so that one private code is answered here and never
         * reaches the service.
         */
        private fun installDispatch(loader: ClassLoader) {
            ModernHook.hookMethod(
                DexSymbols.findClass("com.android.server.wm.ActivityTaskManagerService", false, loader)
                    .compatibleDeclaredMethod(
                        "onTransact",
                        Integer.TYPE,
                        Parcel::class.java,
                        Parcel::class.java,
                        Integer.TYPE,
                    ),
                object : ModernHook.Callback() {
                    override fun beforeHookedMethod(p: ModernHook.Param) {
                        // Only the private focus transaction code is handled; everything else reaches the service.
                        if (p.args[0] != 15748949) return
                        // Failures are reported as a generic SecurityException when a reply parcel
                        // exists, and logged by exception class.
                        val reply = p.args[2] as? Parcel
                        runCatching {
                            val thisObject = requireNotNull(p.thisObject)
                            val context = get(thisObject, "mContext") as Context
                            requireRequest(context, reply, p.args[3] as Int)
                            requireUid(context, Binder.getCallingUid(), false)
                            val request = (p.args[1] as Parcel).readRequest()
                            val code = request.getInt("operation", 0)
                            val useTaskManager = request.getBoolean("activity_task_transport")
                            // Operation 0 is discovery and works on either transport; other
                            // operations require the task-manager transport.
                            if (code != 0 && !useTaskManager) throw SecurityException("Unsupported focus transport")
                            // The class monitor ensures concurrent first requests create only one
                            // instance.
                            val server = synchronized(RecentsFocusServer::class.java) {
                                instance ?: RecentsFocusServer(thisObject, loader)
                                    .also { instance = it }
                            }
                            if (useTaskManager && code != 0) {
                                server.transact(code, request, requireNotNull(reply))
                            } else {
                                val bundle = server.discover(useTaskManager)
                                reply!!.writeNoException()
                                reply.writeBundle(bundle)
                            }
                        }.onFailure {
                            reply?.writeException(SecurityException("Focus service unavailable"))
                            HookEntry.log("RECENTS_FOCUS_REQUEST_REJECTED ${it.javaClass.simpleName}")
                        }
                        // Marks the call handled for every private-code request, including
                        // rejected ones, so the original onTransact is skipped.
                        p.result = true
                    }
                },
            )
        }

        /**
         * Rejects calls before the host startup gate opens and every one-way call, since each
         * operation needs a reply.
         */
        private fun requireRequest(context: Context, reply: Parcel?, flags: Int) {
            if (!HostStartupGate.unlocked(context)) throw SecurityException("First owner unlock required")
            if (reply == null || (flags and IBinder.FLAG_ONEWAY) != 0) {
                throw SecurityException("Synchronous requests only")
            }
        }

        private fun Parcel.readRequest(): Bundle {
            enforceInterface(RecentsFocusWire.DESCRIPTOR)
            // A missing Bundle becomes an empty request, so absent keys read as their defaults.
            val request = readBundle(RecentsFocusServer::class.java.classLoader) ?: Bundle()
            // Extra data after the Bundle makes the request fail.
            enforceNoDataAvail()
            return request
        }

        /**
         * Throws unless the policy accepts uid against the module and launcher uids; returns true
         * only for the module app's own uid.
         */
        @JvmStatic
        private fun requireUid(context: Context, uid: Int, appOnly: Boolean): Boolean {
            // Package look-ups run with the system identity, since the caller's identity is still
            // set here.
            val identity = Binder.clearCallingIdentity()
            return try {
                val moduleUid = context.packageManager.getApplicationInfo(
                    BuildConfig.APPLICATION_ID,
                    0,
                ).uid
                if (!RecentsFocusPolicy.allowedUid(
                        uid,
                        moduleUid,
                        context.packageManager.getApplicationInfo("com.sec.android.app.launcher", 0).uid,
                        appOnly,
                    )
                ) throw SecurityException("Module app or Launcher required")
                uid == moduleUid
            } finally {
                Binder.restoreCallingIdentity(identity)
            }
        }

        /**
         * Invokes a no-argument method by name and casts its result to Int.
         */
        @JvmStatic
        private fun Any.number(name: String) = javaClass.compatibleMethod(name).invoke(this) as Int

        /**
         * Reads a field by name, searching the receiver's class and its superclasses.
         */
        @JvmStatic
        private fun get(owner: Any, name: String): Any? = field(owner.javaClass, name).get(owner)

        /**
         * Returns the first declared field with this name along the superclass chain, made
         * accessible; throws NoSuchFieldException naming the starting class when none matches.
         */
        @JvmStatic
        private fun field(type: Class<*>, name: String): Field {
            generateSequence(type) { it.superclass }.forEach {
                try {
                    return it.compatibleDeclaredField(name).apply { isAccessible = true }
                } catch (e: NoSuchFieldException) {
                }
            }
            throw NoSuchFieldException("${type.compatibleName()}.$name")
        }
    }
}
