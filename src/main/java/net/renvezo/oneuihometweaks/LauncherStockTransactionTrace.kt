/*
 * Adds trace-only hooks to the launcher's surface-transaction path so that each transaction's
 * scheduling and rendering show up as paired trace sections. It runs only when the SDK level and
 * launcher version checks pass. Hooks on a set of stock writer methods put a label into a
 * thread-local while they run, so a scheduleApply call made on the same thread is credited to that
 * writer. The scheduleApply hook and the render-lambda hook both key a SurfaceControl.Transaction
 * by its id plus its identity hash, which lets the two sections be matched. Every hook just
 * proceeds when tracing is off, and a failed install unhooks what was already added.
 */
package net.renvezo.oneuihometweaks

import android.app.Application
import android.os.Build
import android.os.Trace
import android.view.SurfaceControl
import net.renvezo.oneuihometweaks.compat.DexSymbols
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredField
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredMethod

internal object LauncherStockTransactionTrace {
    /**
     * Reads the launcher's own versionCode and returns quietly when the SDK or version does not
     * match. Any resolution failure from the private install is logged, not thrown. LinkageError
     * needs its own catch because it is an Error, not an Exception.
     */
    fun install(app: Application, loader: ClassLoader) {
        if (Build.VERSION.SDK_INT != 37 ||
            !HookCompatibility.supportsRecentsFocus(Build.VERSION.SDK_INT, Build.FINGERPRINT)
        ) return
        try {
            val version =
                app.packageManager
                    .getPackageInfo(app.packageName, 0)
                    .longVersionCode
            if (!HookCompatibility.matchesLauncherVersion(Build.VERSION.SDK_INT, version)) return
            install(loader)
        } catch (exception: Exception) {
            HookEntry.log("LAUNCHER_STOCK_TRANSACTION_TRACE_UNAVAILABLE ${exception.javaClass.simpleName}")
        } catch (error: LinkageError) {
            HookEntry.log("LAUNCHER_STOCK_TRANSACTION_TRACE_UNAVAILABLE ${error.javaClass.simpleName}")
        }
    }

    /**
     * Throws on any missing symbol or failed check; the public install catches this and logs it.
     */
    private fun install(loader: ClassLoader) {
        val applier =
            DexSymbols.findClass(
                "com.honeyspace.transition.utils.SurfaceTransactionApplier",
                false,
                loader,
            )
        val surfaceTransaction =
            DexSymbols.findClass(
                "com.honeyspace.transition.utils.SurfaceTransaction",
                false,
                loader,
            )
        // getTransaction returns a wrapper type whose mTransaction field holds the raw
        // SurfaceControl.Transaction, and getId on that raw transaction gives the id used in trace
        // keys.
        val scheduleApply = applier.compatibleDeclaredMethod("scheduleApply", surfaceTransaction)
        val transaction = surfaceTransaction.compatibleDeclaredMethod("getTransaction")
            .apply { isAccessible = true }
        val rawTransaction = transaction.returnType.compatibleDeclaredField("mTransaction")
            .apply { isAccessible = true }
        val transactionId = SurfaceControl.Transaction::class.java.compatibleDeclaredMethod("getId")
            .apply { isAccessible = true }
        // Render lambda posted by scheduleApply: (applier, sequence, transaction, frame).
        val lambda = applier.compatibleDeclaredMethod(
            "scheduleApply\$lambda\$0",
            applier,
            Int::class.javaPrimitiveType,
            transaction.returnType,
            Long::class.javaPrimitiveType,
        )
        // These type checks guard the reflective reads in transactionKey; a failure throws
        // IllegalStateException, which the outer catch logs as an Exception.
        check(
            rawTransaction.type == SurfaceControl.Transaction::class.java &&
                transactionId.returnType == Long::class.javaPrimitiveType,
        )
        check(
            scheduleApply.returnType == Void.TYPE &&
                lambda.returnType == Void.TYPE,
        )

        // Identifies a stock writer by owner class, method name and exact parameter count, plus
        // the label shown in traces.
        class Writer(
            val owner: String,
            val method: String,
            val parameters: Int,
            val label: String,
        )

        val writers = listOf(
            Writer(
                "com.honeyspace.gesture.recentsanimation.LeashUpdater",
                "apply",
                2,
                "recents-leash",
            ),
            Writer(
                "com.honeyspace.transition.anim.floating.PlayerImpl",
                "setupTopWindowUpdater\$lambda\$2\$2",
                7,
                "floating-window",
            ),
            Writer(
                "com.honeyspace.transition.anim.floating.PlayerImpl",
                "setupDeskTopWindowUpdater\$lambda\$0\$0",
                3,
                "desktop-window",
            ),
            Writer(
                "com.honeyspace.transition.anim.floating.PlayerImpl",
                "targetsUpdate",
                2,
                "floating-targets",
            ),
            Writer(
                "com.honeyspace.transition.utils.TaskLaunchTransition",
                "createTaskLeashAnimator\$lambda\$0",
                8,
                "task-launch",
            ),
            Writer(
                "com.honeyspace.transition.utils.DeskTaskLaunchTransition",
                "createTaskLeashAnimator\$lambda\$3",
                26,
                "desktop-task-launch",
            ),
        )
        // singleOrNull skips a writer when no method, or more than one, has that name and
        // parameter count. A writer is kept only when ModernHook.deoptimize returns true, and
        // resolution errors simply drop it.
        val observedWriters =
            writers.mapNotNull { writer ->
                try {
                    val method = DexSymbols.findClass(writer.owner, false, loader)
                        .declaredMethods
                        .singleOrNull {
                            it.name == writer.method && it.parameterCount == writer.parameters
                        } ?: return@mapNotNull null
                    if (ModernHook.deoptimize(method)) method to writer.label else null
                } catch (_: ReflectiveOperationException) {
                    null
                } catch (_: LinkageError) {
                    null
                }
            }
        // With no writer resolved, every scheduleApply would be credited to "other", so the
        // install is aborted instead.
        if (observedWriters.isEmpty()) {
            error("No stock writer signatures were resolved")
        }

        // Label of the stock writer running on the current thread, used to attribute scheduleApply calls.
        val activeWriter = ThreadLocal<String?>()

        // Produces a key such as "id=42 ref=12345", or null when the value is not a
        // SurfaceControl.Transaction.
        fun transactionKey(value: Any?): String? =
            (value as? SurfaceControl.Transaction)?.let { raw ->
                "id=${transactionId.invoke(raw)} ref=${System.identityHashCode(raw)}"
            }

        // The finally block ends the section even when body throws, which keeps begin/end pairs
        // balanced on the thread.
        fun <T> trace(
            label: String,
            body: () -> T,
        ): T {
            Trace.beginSection(label)
            try {
                return body()
            } finally {
                Trace.endSection()
            }
        }

        // Collects handles as hooks are added so a failure part way through can undo them.
        val installed = ArrayList<ModernHook.Handle>()
        try {
            observedWriters.forEach { (method, label) ->
                installed.add(
                    ModernHook.aroundMethod(method, Int.MAX_VALUE) { chain ->
                        if (!Trace.isEnabled()) return@aroundMethod chain.proceed()
                        // Saves and restores the previous label so that nested writers on one
                        // thread credit inner calls to the inner writer. Once the outermost writer
                        // returns, the value is removed rather than left behind.
                        val previous = activeWriter.get()
                        activeWriter.set(label)
                        try {
                            return@aroundMethod chain.proceed()
                        } finally {
                            if (previous == null) activeWriter.remove() else activeWriter.set(previous)
                        }
                    },
                )
            }
            installed.add(
                ModernHook.aroundMethod(scheduleApply, Int.MAX_VALUE) { chain ->
                    if (!Trace.isEnabled()) return@aroundMethod chain.proceed()
                    // Argument 0 is the SurfaceTransaction wrapper. If no key can be read, the
                    // call proceeds without a trace section.
                    val key = try {
                        transactionKey(rawTransaction.get(transaction.invoke(chain.args[0])))
                    } catch (_: ReflectiveOperationException) {
                        null
                    } ?: return@aroundMethod chain.proceed()
                    // "other" marks a scheduleApply call made outside every hooked writer on this
                    // thread.
                    val writer = activeWriter.get() ?: "other"
                    trace("OneUI stock tx schedule $key writer=$writer") { chain.proceed() }
                },
            )
            installed.add(
                ModernHook.aroundMethod(lambda) { chain ->
                    if (!Trace.isEnabled()) return@aroundMethod chain.proceed()
                    // The lambda's arguments are (applier, sequence, transaction wrapper, frame),
                    // so index 2 is read directly for the raw transaction.
                    val key = try {
                        transactionKey(rawTransaction.get(chain.args[2]))
                    } catch (_: ReflectiveOperationException) {
                        null
                    } ?: return@aroundMethod chain.proceed()
                    trace("OneUI stock tx render $key frame=${chain.args[3]} seq=${chain.args[1]}") {
                        chain.proceed()
                    }
                },
            )
        } catch (error: Throwable) {
            // Throwable is caught so that Errors also trigger rollback. Hooks are removed newest
            // first, and the error is rethrown to the outer install.
            installed.asReversed().forEach { it.unhook() }
            throw error
        }
        // The log line lists the labels of the writers that were hooked.
        HookEntry.log("LAUNCHER_STOCK_TRANSACTION_TRACE_READY ${observedWriters.joinToString { it.second }}")
    }
}
