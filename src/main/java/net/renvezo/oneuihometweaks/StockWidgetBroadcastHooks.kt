/*
 * Moves widget broadcasts that AppWidgetServiceImpl sends while holding its mLock off the calling
 * thread and onto the looper of its mSaveStateHandler. A hook on updateAppWidgetOptions marks the
 * current thread when the caller's package is the launcher. A hook on sendBroadcastAsUser then
 * hands two kinds of broadcast to a lazily built StockWidgetBroadcastQueue: an
 * APPWIDGET_UPDATE_OPTIONS broadcast from such a marked call, and any lock-held broadcast while
 * earlier ones are still pending. Queued broadcasts are sent later through the same reflective
 * method, once the lock is free. Installation is all or nothing: a failed lookup or deoptimize
 * check removes any hooks already added and logs instead.
 */
package net.renvezo.oneuihometweaks

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Trace
import android.os.UserHandle
import android.widget.RemoteViews

import java.lang.reflect.InvocationTargetException

import net.renvezo.oneuihometweaks.compat.DexSymbols
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredField
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredMethod

object StockWidgetBroadcastHooks {
    private const val LAUNCHER = "com.sec.android.app.launcher"

    /**
     * Shared queue for the current hook generation, created on first use and cleared when
     * ModernHook retires the generation.
     */
    @Volatile private var dispatcher: StockWidgetBroadcastQueue? = null

    /**
     * True while a queued broadcast has not yet finished or been dropped; false when no queue has
     * been built.
     */
    fun hasPending(): Boolean = dispatcher?.hasPending() == true

    fun install(loader: ClassLoader) {
        // Nothing is hooked unless SDK_INT is exactly 37 and HookCompatibility.matchesClockBuild
        // accepts Build.DISPLAY.
        if (Build.VERSION.SDK_INT != 37 || !HookCompatibility.matchesClockBuild(37, Build.DISPLAY)) return
        // Each hook is added here as it is installed, so the catch block can remove them if a
        // later step throws.
        val handles = mutableListOf<ModernHook.Handle>()
        try {
            val service = DexSymbols.findClass("com.android.server.appwidget.AppWidgetServiceImpl", false, loader)
            val widget = DexSymbols.findClass("com.android.server.appwidget.AppWidgetServiceImpl\$Widget", false, loader)
            val optionsChange = service.compatibleDeclaredMethod(
                "updateAppWidgetOptions", String::class.java, Int::class.javaPrimitiveType, Bundle::class.java,
            )
            val sendBroadcast = service.compatibleDeclaredMethod(
                "sendBroadcastAsUser", Intent::class.java, UserHandle::class.java, Boolean::class.javaPrimitiveType,
            ).apply { isAccessible = true }
            val optionsIntent = service.compatibleDeclaredMethod(
                "sendOptionsChangedIntentLocked", widget,
            )
            val lock = service.compatibleDeclaredField("mLock").apply { isAccessible = true }
            val stateHandler = service.compatibleDeclaredField("mSaveStateHandler").apply { isAccessible = true }
            val provider = DexSymbols.findClass("com.android.server.appwidget.AppWidgetServiceImpl\$Provider", false, loader)
            val host = DexSymbols.findClass("com.android.server.appwidget.AppWidgetServiceImpl\$Host", false, loader)
            val backupController = DexSymbols.findClass("com.android.server.appwidget.AppWidgetServiceImpl\$BackupRestoreController", false, loader)
            val callbacks = DexSymbols.findClass("com.android.internal.appwidget.IAppWidgetHost", false, loader)
            val intArray = IntArray::class.java
            val enqueuePrerequisites = arrayOf(
                optionsChange,
                optionsIntent,
                service.compatibleDeclaredMethod("deleteAppWidgetLocked", widget),
                service.compatibleDeclaredMethod("sendEnableAndUpdateIntentLocked", provider, intArray),
                service.compatibleDeclaredMethod("sendUpdateIntentLocked", provider, intArray,
                    Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType),
                service.compatibleDeclaredMethod("-\$\$Nest\$mupdateWidgetPackageStoppedMaskedState",
                    service, Intent::class.java),
                service.compatibleDeclaredMethod("-\$\$Nest\$mhandleNotifyUpdateAppWidget", service, host,
                    callbacks, Int::class.javaPrimitiveType, RemoteViews::class.java, Long::class.javaPrimitiveType),
                backupController.compatibleDeclaredMethod("sendWidgetRestoreBroadcastLocked",
                    String::class.java, provider, host, intArray, intArray, UserHandle::class.java),
            )
            // If deoptimize returns false for any of these methods, check throws
            // IllegalStateException. The catch below turns that into an unavailable log, and at
            // that point no hook has been added yet.
            enqueuePrerequisites.forEach { method ->
                check(ModernHook.deoptimize(method)) {
                    "Widget service may inline its broadcast sender"
                }
            }

            // Holds the service instance while this thread is inside a launcher-originated
            // updateAppWidgetOptions call. It is null on every other thread and outside that call.
            val launcherOptionsWrite = ThreadLocal<Any>()
            // Returns the shared queue, or builds one bound to this lock object and to the looper
            // of the service's mSaveStateHandler. It returns null if that field is not a Handler,
            // and the caller then falls back to the normal send.
            fun currentDispatcher(service: Any, lockOwner: Any): StockWidgetBroadcastQueue? {
                dispatcher?.let { return it }
                val writer = stateHandler.get(service) as? Handler ?: return null
                return StockWidgetBroadcastQueue(lockOwner, writer) { error ->
                    val actual = (error as? InvocationTargetException)?.targetException ?: error
                    HookEntry.log("STOCK_WIDGET_BROADCAST_FAILED ${actual.javaClass.simpleName}")
                }.also { dispatcher = it }
            }
            handles += ModernHook.aroundMethod(sendBroadcast) { chain ->
                val service = chain.thisObject ?: return@aroundMethod chain.proceed()
                val lockOwner = lock.get(service) ?: return@aroundMethod chain.proceed()
                // Only sends made while this thread holds the service lock are considered; any
                // other send proceeds at once on the calling thread.
                if (!java.lang.Thread.holdsLock(lockOwner)) return@aroundMethod chain.proceed()
                val intent = chain.args[0] as? Intent ?: return@aroundMethod chain.proceed()
                // A broadcast is queued when it is the options broadcast of a launcher options
                // write on this service, or when any broadcast is already pending. For example, an
                // update broadcast sent right after a queued options broadcast goes onto the same
                // looper behind it rather than ahead of it.
                if (!(launcherOptionsWrite.get() === service &&
                        intent.action == "android.appwidget.action.APPWIDGET_UPDATE_OPTIONS") && !hasPending()) {
                    return@aroundMethod chain.proceed()
                }
                val user = chain.args[1] as? UserHandle ?: return@aroundMethod chain.proceed()
                val subsystem = chain.args[2] as Boolean
                val queue = currentDispatcher(service, lockOwner) ?: return@aroundMethod chain.proceed()
                // The lambda calls the hooked method again on the delivery thread after the lock
                // has been released. There the holdsLock check above fails, so that call proceeds
                // instead of being queued again.
                val queued = queue.enqueue(lockOwner, intent) { snapshot ->
                    trace("OneUI stock widget broadcast dispatch") {
                        sendBroadcast.invoke(service, snapshot, user, subsystem)
                    }
                }
                // enqueue returns false when the lock object differs or the handler rejects the
                // post; the broadcast is then sent synchronously as before.
                if (!queued) return@aroundMethod chain.proceed()
                trace("OneUI stock widget broadcast queued") {}
                // Returning null without calling proceed keeps the original send from running on
                // this thread; the queued task performs it later.
                null
            }

            ModernHook.onGenerationRetired { dispatcher = null }
            handles += ModernHook.aroundMethod(optionsChange) { chain ->
                val service = chain.thisObject ?: return@aroundMethod chain.proceed()
                // A nested call on a thread that is already marked keeps the outer mark.
                if (chain.args[0] != LAUNCHER || launcherOptionsWrite.get() != null) return@aroundMethod chain.proceed()
                launcherOptionsWrite.set(service)
                try {
                    chain.proceed()
                } finally {
                    // Clearing the mark in finally means an exception from the service cannot
                    // leave the thread marked and divert later, unrelated option broadcasts.
                    launcherOptionsWrite.remove()
                }
            }
            HookEntry.log("STOCK_WIDGET_BROADCAST_WORKER_READY")
        } catch (e: Exception) {
            handles.asReversed().forEach { it.unhook() }
            HookEntry.log(
                "STOCK_WIDGET_BROADCAST_WORKER_UNAVAILABLE ${e.javaClass.simpleName}: ${e.message}",
            )
        }
    }

    /**
     * When tracing is off, this only runs the block. When it is on, the finally block ends the
     * section even if the block throws.
     */
    private fun <T> trace(name: String, block: () -> T): T {
        if (!Trace.isEnabled()) return block()
        Trace.beginSection(name)
        return try {
            block()
        } finally {
            Trace.endSection()
        }
    }
}
