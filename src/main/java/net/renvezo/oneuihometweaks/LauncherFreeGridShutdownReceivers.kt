/*
 * Moves the FreeGrid view model's broadcast registration and unregistration off the main thread
 * onto a background worker. install checks the two methods and isPreview and requires two callers
 * to be deoptimized. It then hooks unregistration and registration, removing the first hook if the
 * second fails. Each hook answers a main-thread, non-preview call by queuing a reflective call of
 * the same method and returning at once. pending tracks unfinished calls for hot reload.
 */
package net.renvezo.oneuihometweaks

import android.os.Looper
import android.os.Trace

import java.lang.reflect.Method
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicInteger

import net.renvezo.oneuihometweaks.compat.DexSymbols
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredMethod

internal class LauncherFreeGridShutdownReceivers {
    private val worker = BackgroundExecutors.serial("FreeGridShutdownReceiver", idleMillis = 10_000L)
    /**
     * Raised before each task is queued and lowered when it finishes or is rejected; two queued
     * calls make it 2, and idleForHotReload stays false until both have run.
     */
    private val pending = AtomicInteger()
    private var installed = false

    fun idleForHotReload(): Boolean = pending.get() == 0

    fun close() {
        worker.shutdown()
    }

    @Synchronized
    fun install(workspace: Class<*>) {
        if (installed) return
        try {
            val loader = workspace.classLoader ?: return
            val viewModel = findType(loader,
                "com.honeyspace.ui.honeypots.freegrid.viewmodel.FreeGridViewModel")
            val pot = findType(loader,
                "com.honeyspace.ui.honeypots.freegrid.presentation.FreeGridWorkspacePot")
            val registerMethod = viewModel.compatibleDeclaredMethod("registerBroadcast")
            val unregisterMethod = viewModel.compatibleDeclaredMethod("unRegisterBroadcast")
            val previewMethod = viewModel.compatibleDeclaredMethod("isPreview").apply {
                isAccessible = true
            }
            // The hooks return null in place of the original result, which fits only void methods;
            // isPreview must give a boolean that is compared to true.
            check(registerMethod.returnType == Void.TYPE &&
                unregisterMethod.returnType == Void.TYPE)
            check(previewMethod.returnType == java.lang.Boolean.TYPE)
            check(ModernHook.deoptimize(pot.compatibleDeclaredMethod("createView")))
            check(ModernHook.deoptimize(viewModel.compatibleDeclaredMethod("onCleared")))
            val unregister = installHook(unregisterMethod, previewMethod,
                "OneUI FreeGrid unregister shutdown receiver")
            try {
                installHook(registerMethod, previewMethod,
                    "OneUI FreeGrid register shutdown receiver")
            } catch (failure: Exception) {
                unregister.unhook()
                throw failure
            }
            installed = true
            HookEntry.log("FREEGRID_SHUTDOWN_RECEIVER_READY")
        } catch (failure: Exception) {
            HookEntry.log("FREEGRID_SHUTDOWN_RECEIVER_UNAVAILABLE " +
                "${failure.javaClass.simpleName}: ${failure.message}")
        }
    }

    // Runs the (un)registration on the worker instead of the main thread, except for previews.
    private fun installHook(
        method: Method,
        previewMethod: Method,
        traceLabel: String,
    ): ModernHook.Handle {
        method.isAccessible = true
        return ModernHook.aroundMethod(method) { chain ->
            val viewModel = chain.thisObject ?: return@aroundMethod chain.proceed()
            // Calls off the main thread, including the worker's own re-invocation of this method,
            // and preview view models run in place, so queued work is never queued again.
            if (Looper.myLooper() != Looper.getMainLooper() ||
                previewMethod.invoke(viewModel) == true) {
                return@aroundMethod chain.proceed()
            }
            pending.incrementAndGet()
            try {
                // A reflective failure on the worker is only logged, and pending is lowered
                // whatever the outcome.
                worker.execute {
                    val tracing = Trace.isEnabled()
                    if (tracing) Trace.beginSection(traceLabel)
                    try {
                        method.invoke(viewModel)
                    } catch (failure: ReflectiveOperationException) {
                        HookEntry.log("FREEGRID_SHUTDOWN_RECEIVER_FAILED ${failure.javaClass.simpleName}")
                    } finally {
                        if (tracing) Trace.endSection()
                        pending.decrementAndGet()
                    }
                }
            } catch (_: RejectedExecutionException) {
                pending.decrementAndGet()
                return@aroundMethod chain.proceed()
            }
            // Returning null skips the main-thread call, since the worker makes it instead.
            null
        }
    }

    private fun findType(loader: ClassLoader, name: String): Class<*> =
        DexSymbols.findClass(name, initialize = false, loader = loader)
}
