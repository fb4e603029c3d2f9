/*
 * Four around-hooks share one mutable execution slot, and together they hold one transaction and
 * merge it into a later one. The startLeashControl hook opens a Batch for the updater passed to
 * it. The two target hooks tag that Batch with a Role while their bodies run. The apply hook reads
 * that Role to hold, merge or pass through each transaction it sees. Installation first needs a
 * platform check and one exact launcher version code, and every reflective lookup and return type
 * is verified before any hook is registered. A Batch lives only for one startLeashControl call on
 * the main looper, and finally blocks apply anything still held.
 */
package net.renvezo.oneuihometweaks

import android.app.Application
import android.os.Build
import android.os.Looper
import android.os.Trace
import android.view.AttachedSurfaceControl
import android.view.Display
import android.view.SurfaceControl
import android.view.View

import net.renvezo.oneuihometweaks.compat.DexSymbols
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredField
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredMethod

/**
 * Coalesces the recents and overlay visibility updates published by one
 * synchronous RecentsAnimationManager.startLeashControl call.
 *
 * startLeashControl calls LeashUpdater.showRecentTarget and then
 * LeashUpdater.showAppearedLeashOverlayTarget, each of which applies its own
 * SurfaceControl.Transaction. On the main thread the transaction applied for
 * the recents target is held back and merged into the one applied for the
 * overlay target, so both states are committed together.
 *
 * Any apply call that does not fit this pattern flushes the held transaction
 * first, so nothing is dropped.
 */
internal object LauncherRecentsStartBatch {
    /**
     * Returns silently when the platform check fails or the installed package's version code
     * differs from the single expected value. Any Exception from lookup or hooking becomes a log
     * line instead of propagating.
     */
    fun install(
        app: Application,
        loader: ClassLoader,
    ) {
        if (!Android17Hooks.supportsRecentsFocus(Build.VERSION.SDK_INT, Build.FINGERPRINT)) return
        try {
            val info = app.packageManager.getPackageInfo(app.packageName, 0)
            if (info.longVersionCode != 1800705053L) return
            install(loader)
        } catch (error: Exception) {
            HookEntry.log(
                "LAUNCHER_RECENTS_START_BATCH_UNAVAILABLE ${error.javaClass.simpleName}: ${error.message}",
            )
        }
    }

    /**
     * Resolves every class, method and field, checks their signatures and deoptimizes the three
     * callers before registering anything, so a mismatch throws while nothing is hooked yet.
     */
    private fun install(loader: ClassLoader) {
        val managerClass = DexSymbols.findClass(MANAGER_CLASS, loader)
        val leashUpdaterClass = DexSymbols.findClass(LEASH_UPDATER_CLASS, loader)
        val surfaceTransactionClass = DexSymbols.findClass(SURFACE_TRANSACTION_CLASS, loader)
        val startLeashControl = managerClass.compatibleDeclaredMethod(START_LEASH_CONTROL, leashUpdaterClass)
        val recentsTarget = leashUpdaterClass.compatibleDeclaredMethod(
            SHOW_RECENT_TARGET,
            View::class.java,
        )
        val overlayTarget = leashUpdaterClass.compatibleDeclaredMethod(
            SHOW_APPEARED_OVERLAY_TARGET,
            View::class.java,
        )
        val apply = leashUpdaterClass.compatibleDeclaredMethod(
            APPLY,
            View::class.java,
            surfaceTransactionClass,
        )
        apply.isAccessible = true
        val transactionGetter = surfaceTransactionClass.compatibleDeclaredMethod(
            GET_TRANSACTION,
        )
        transactionGetter.isAccessible = true
        val surfaceTransactionWrapperClass = transactionGetter.returnType
        val transactionField = surfaceTransactionWrapperClass.compatibleDeclaredField(
            SURFACE_TRANSACTION_FIELD,
        )
        transactionField.isAccessible = true
        // Throws IllegalStateException if any resolved member has an unexpected shape;
        // install(app, loader) catches it and logs it.
        check(
            startLeashControl.returnType == Void.TYPE &&
                recentsTarget.returnType == Void.TYPE &&
                overlayTarget.returnType == Void.TYPE &&
                apply.returnType == Void.TYPE &&
                transactionField.type == SurfaceControl.Transaction::class.java,
        )
        // Each hooked caller must deoptimize successfully; all stops at the first false, and check
        // then aborts the install.
        check(
            listOf(startLeashControl, recentsTarget, overlayTarget).all {
                ModernHook.deoptimize(it)
            },
        )
        val mainLooper = Looper.getMainLooper()
        // Shared by every hook and only meaningful on the main looper, which is why each hook
        // compares Looper.myLooper() before trusting it. Non-null means a batched
        // startLeashControl call is in progress.
        var execution: Batch? = null

        // Applies the held recents transaction outside of the batch, so the apply hook passes it through.
        fun flushPending(current: Batch) {
            // Does nothing when nothing is held. Pending is cleared first and execution is nulled
            // around the invoke, so the re-entered apply hook sees no Batch and calls straight
            // through. Execution is restored even if apply throws.
            val pending = current.pending ?: return
            current.pending = null
            val previous = execution
            execution = null
            try {
                apply.invoke(current.updater, pending.view, pending.surfaceTransaction)
            } finally {
                execution = previous
            }
        }

        // Collected so that a failure partway through registration can unhook the hooks already
        // installed, in reverse order.
        val handles = mutableListOf<ModernHook.Handle>()
        try {
            handles += ModernHook.aroundMethod(startLeashControl) { chain ->
                if (Looper.myLooper() != mainLooper || execution != null) {
                    return@aroundMethod chain.proceed()
                }
                val updater = chain.args[0] ?: return@aroundMethod chain.proceed()
                val current = Batch(updater)
                execution = current
                try {
                    chain.proceed()
                } finally {
                    // Execution is cleared before flushing so the flush's apply is not
                    // intercepted. A recents transaction held with no matching overlay apply is
                    // still applied here.
                    execution = null
                    flushPending(current)
                }
            }
            listOf(
                recentsTarget to Role.RECENTS,
                overlayTarget to Role.OVERLAY,
            ).forEach { (target, role) ->
                handles += ModernHook.aroundMethod(target) { chain ->
                    val current = execution
                        ?.takeIf { Looper.myLooper() == mainLooper }
                    // Only the first target call on the batch's own updater gets a role. A target
                    // called while another role is active, or on a different updater, runs
                    // unchanged.
                    if (current == null || current.updater !== chain.thisObject || current.role != null) {
                        return@aroundMethod chain.proceed()
                    }
                    current.role = role
                    try {
                        chain.proceed()
                    } finally {
                        current.role = null
                        // After the overlay target returns, anything still held is applied at once
                        // instead of waiting for startLeashControl to finish.
                        if (role == Role.OVERLAY) flushPending(current)
                    }
                }
            }
            handles += ModernHook.aroundMethod(apply) { chain ->
                val current = execution
                    ?.takeIf { Looper.myLooper() == mainLooper }
                    ?: return@aroundMethod chain.proceed()
                val role = current.role
                val view = chain.args[0] as? View
                val surfaceTransaction = chain.args[1]
                val root = view?.rootSurfaceControl
                // A platform Transaction is extracted only when every condition holds: same
                // updater, an active role, and an attached, hardware-accelerated view on the
                // default display that has a root surface control. A reflection failure gives
                // null, which leads to the pass-through path.
                val transaction = if (current.updater === chain.thisObject &&
                    role != null &&
                    view != null &&
                    surfaceTransaction != null &&
                    root != null &&
                    view.isAttachedToWindow &&
                    view.isHardwareAccelerated &&
                    view.display?.displayId == Display.DEFAULT_DISPLAY
                ) {
                    try {
                        transactionField.get(
                            transactionGetter.invoke(surfaceTransaction),
                        ) as? SurfaceControl.Transaction
                    } catch (_: ReflectiveOperationException) {
                        null
                    }
                } else {
                    null
                }
                val pending = current.pending
                // The first qualifying recents apply is held, and returning null skips the
                // original apply. A later one, with pending already set, reaches the flush below
                // instead.
                if (transaction != null && role == Role.RECENTS && pending == null) {
                    current.pending = Pending(view!!, root!!, surfaceTransaction!!, transaction)
                    return@aroundMethod null
                }
                // Merges only when the overlay apply targets the same view and root as the held
                // apply and carries a distinct Transaction object, so a transaction is never
                // merged into itself.
                if (transaction != null &&
                    role == Role.OVERLAY &&
                    pending != null &&
                    pending.view === view &&
                    pending.root === root &&
                    pending.transaction !== transaction
                ) {
                    current.pending = null
                    // Fold the overlay state into the held recents transaction and apply both at once.
                    pending.transaction.merge(transaction)
                    // The empty trace section only marks in a trace that a batch was committed.
                    if (Trace.isEnabled()) {
                        Trace.beginSection("OneUI recents start visibility batched")
                        Trace.endSection()
                    }
                    // The original apply runs with the held wrapper, whose transaction now carries
                    // both the recents and overlay states.
                    return@aroundMethod chain.proceed(
                        arrayOf(view, pending.surfaceTransaction),
                    )
                }
                // In every other case the held recents transaction is applied before this one, so
                // the original order of applies is kept.
                flushPending(current)
                chain.proceed()
            }
            HookEntry.log("LAUNCHER_RECENTS_START_BATCH_READY")
        } catch (error: Exception) {
            // Hooks already registered are removed before rethrowing, and the outer install then
            // logs the error.
            handles.asReversed().forEach { it.unhook() }
            throw error
        }
    }

    /**
     * Per-call state: updater identifies the LeashUpdater passed to startLeashControl, role is set
     * only while a target method runs, and pending holds at most one recents apply.
     */
    private class Batch(
        val updater: Any,
        var role: Role? = null,
        var pending: Pending? = null,
    )

    /**
     * Keeps the original wrapper so it can be passed back to apply, and the extracted platform
     * Transaction for merging. View and root are compared against the later overlay apply.
     */
    private class Pending(
        val view: View,
        val root: AttachedSurfaceControl,
        val surfaceTransaction: Any,
        val transaction: SurfaceControl.Transaction,
    )

    private enum class Role {
        RECENTS,
        OVERLAY,
    }

    private const val MANAGER_CLASS =
        "com.honeyspace.gesture.recentsanimation.RecentsAnimationManager"

    private const val LEASH_UPDATER_CLASS =
        "com.honeyspace.gesture.recentsanimation.LeashUpdater"

    private const val SURFACE_TRANSACTION_CLASS =
        "com.honeyspace.transition.utils.SurfaceTransaction"

    private const val START_LEASH_CONTROL = "startLeashControl"

    private const val SHOW_RECENT_TARGET = "showRecentTarget"

    private const val SHOW_APPEARED_OVERLAY_TARGET = "showAppearedLeashOverlayTarget"

    private const val APPLY = "apply"

    private const val GET_TRANSACTION = "getTransaction"

    private const val SURFACE_TRANSACTION_FIELD = "mTransaction"
}
