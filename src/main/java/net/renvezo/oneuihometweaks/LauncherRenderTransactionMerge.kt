/*
 * Hooks ViewRootImpl.mergeWithNextTransaction so that calls for three window tags are redirected
 * when made on the RenderThread with a positive frame number. The hook reads the root's tag, the
 * threaded renderer from its attach info, and its title by reflection. It then tags the
 * transaction with the title and hands it to HardwareRenderer's sync interface for that frame. If
 * any of these is missing, the original method runs. Installation needs API level 37,
 * compatibility checks on the fingerprint and launcher version, and matching reflective
 * signatures; failures are logged, not thrown.
 */
package net.renvezo.oneuihometweaks

import android.app.Application
import android.graphics.HardwareRenderer
import android.os.Build
import android.os.Trace
import android.view.SurfaceControl

import io.github.libxposed.api.XposedInterface

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Modifier

import net.renvezo.oneuihometweaks.compat.DexSymbols
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredField
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredMethod

/**
 * Forwards ViewRootImpl.mergeWithNextTransaction calls made on the RenderThread
 * for the RecentsActivity, RecentsTransitionOverlay and LauncherActivity windows
 * straight to HardwareRenderer's sync interface.
 *
 * The transaction is first stamped with the window title through
 * SurfaceControl.Transaction.onMergeWithNextTransaction, then merged into the
 * renderer's next frame. All other calls run unchanged.
 */
internal object LauncherRenderTransactionMerge {
    /**
     * Returns before touching the package manager unless running on API level 37 with a supported
     * fingerprint.
     */
    fun install(
        app: Application,
        loader: ClassLoader,
    ) {
        if (Build.VERSION.SDK_INT != 37 ||
            !HookCompatibility.supportsRecentsFocus(37, Build.FINGERPRINT)
        ) {
            return
        }
        try {
            val info = app.packageManager.getPackageInfo(app.packageName, 0)
            if (!HookCompatibility.matchesLauncherVersion(37, info.longVersionCode)) {
                return
            }
            bind(loader)
            HookEntry.log("LAUNCHER_RENDER_TRANSACTION_MERGE_READY")
        } catch (error: Exception) {
            HookEntry.log(
                "LAUNCHER_RENDER_TRANSACTION_MERGE_UNAVAILABLE ${error.javaClass.simpleName}: ${error.message}",
            )
        } catch (error: LinkageError) {
            HookEntry.log(
                "LAUNCHER_RENDER_TRANSACTION_MERGE_UNAVAILABLE ${error.javaClass.simpleName}",
            )
        }
    }

    /**
     * All lookups and the signature check run before the hook is registered, so a mismatch throws
     * into install's catch while nothing is hooked.
     */
    private fun bind(loader: ClassLoader) {
        val viewRootImplClass =
            DexSymbols.findClass("android.view.ViewRootImpl", false, loader)
        val mergeWithNextTransaction =
            viewRootImplClass.compatibleDeclaredMethod(
                "mergeWithNextTransaction",
                SurfaceControl.Transaction::class.java,
                java.lang.Long.TYPE,
            )
        val compatMerge =
            DexSymbols.findClass("com.android.systemui.shared.launcher.ViewRootImplCompat", false, loader)
                .compatibleDeclaredMethod(
                    "mergeWithNextTransaction",
                    SurfaceControl.Transaction::class.java,
                    java.lang.Long.TYPE,
                )
        val transactionTag = viewRootImplClass.compatibleDeclaredField("mTag")
        transactionTag.isAccessible = true
        val attachInfo = viewRootImplClass.compatibleDeclaredField("mAttachInfo")
        attachInfo.isAccessible = true
        val attachInfoClass =
            attachInfo.type
        val renderer =
            attachInfoClass.compatibleDeclaredField("mThreadedRenderer")
        renderer.isAccessible = true
        val getTitle = viewRootImplClass.compatibleDeclaredMethod("getTitle")
        getTitle.isAccessible = true
        val titleSetter =
            SurfaceControl.Transaction::class.java.compatibleDeclaredMethod(
                "onMergeWithNextTransaction",
                CharSequence::class.java,
            )
        titleSetter.isAccessible = true
        val transactionId =
            SurfaceControl.Transaction::class.java.compatibleDeclaredMethod("getId")
        transactionId.isAccessible = true
        val syncingApi =
            DexSymbols.findClass(
                "android.graphics.HardwareRenderer\$SyncInterface",
                false,
                loader,
            )
        val frameMerge =
            syncingApi.compatibleDeclaredMethod(
                "mergeWithNextTransaction",
                HardwareRenderer::class.java,
                SurfaceControl.Transaction::class.java,
                java.lang.Long.TYPE,
            )
        frameMerge.isAccessible = true
        check(
            transactionTag.type == String::class.java &&
                HardwareRenderer::class.java.isAssignableFrom(renderer.type) &&
                getTitle.returnType == CharSequence::class.java &&
                Modifier.isStatic(frameMerge.modifiers) &&
                mergeWithNextTransaction.returnType == Void.TYPE &&
                frameMerge.returnType == Void.TYPE &&
                titleSetter.returnType == Void.TYPE &&
                transactionId.returnType == java.lang.Long.TYPE,
        )
        // The compat wrapper must be deoptimized so that its call into
        // ViewRootImpl.mergeWithNextTransaction reaches the hook; failure aborts binding.
        check(ModernHook.deoptimize(compatMerge)) { "Stock ViewRoot forwarding may inline the merge" }
        // Uses priority 50 and PASSTHROUGH mode, so the unwrapped exception rethrown at the end
        // reaches the original caller.
        ModernHook.aroundMethod(mergeWithNextTransaction, 50, XposedInterface.ExceptionMode.PASSTHROUGH) { chain ->
            val viewRoot = chain.thisObject ?: return@aroundMethod chain.proceed()
            val transaction =
                chain.args[0] as? SurfaceControl.Transaction ?: return@aroundMethod chain.proceed()
            val frameNumber = chain.args[1] as Long
            // Non-positive frame numbers, and calls from any thread other than RenderThread, keep
            // the stock behavior.
            if (
                frameNumber <= 0L ||
                Thread.currentThread().name != "RenderThread"
            ) {
                return@aroundMethod chain.proceed()
            }
            val tag = transactionTag.get(viewRoot) as? String ?: return@aroundMethod chain.proceed()
            // The tag prefix selects the window, and kind only labels the trace section; a tag
            // starting with VRI[LauncherActivity]@ gives LauncherActivity.
            val kind =
                when {
                    tag.startsWith("VRI[RecentsActivity]@") -> "RecentsActivity"
                    tag.startsWith("VRI[RecentsTransitionOverlay]@") -> "RecentsTransitionOverlay"
                    tag.startsWith("VRI[LauncherActivity]@") -> "LauncherActivity"
                    else -> return@aroundMethod chain.proceed()
                }
            // A null attach info, a renderer that is null or not a HardwareRenderer, or any
            // reflection failure falls back to the original call.
            val threadedRenderer =
                try {
                    val info = renderer.get(attachInfo.get(viewRoot) ?: return@aroundMethod chain.proceed())
                    info as? HardwareRenderer
                } catch (_: ReflectiveOperationException) {
                    return@aroundMethod chain.proceed()
                } ?: return@aroundMethod chain.proceed()
            val title =
                try {
                    getTitle.invoke(viewRoot) as? CharSequence
                } catch (_: ReflectiveOperationException) {
                    return@aroundMethod chain.proceed()
                } ?: return@aroundMethod chain.proceed()
            val trace = Trace.isEnabled()
            // The transaction id is read only for the trace label. It is 0 when tracing is off or
            // the lookup fails.
            val id =
                if (trace) {
                    try {
                        transactionId.invoke(transaction) as Long
                    } catch (_: ReflectiveOperationException) {
                        0L
                    }
                } else {
                    0L
                }
            if (trace) {
                Trace.beginSection(
                    "OneUI $kind renderer merge frame=$frameNumber id=$id",
                )
            }
            try {
                // The title is set before the merge so the transaction already carries it when the
                // renderer takes it.
                titleSetter.invoke(transaction, title)
                // The sync interface method is static, hence the null receiver.
                frameMerge.invoke(null, threadedRenderer, transaction, frameNumber)
            } catch (error: InvocationTargetException) {
                // Unwraps the reflection wrapper so the caller sees the exception actually thrown
                // by the platform method.
                throw error.targetException
            } finally {
                if (trace) Trace.endSection()
            }
            // The merge was handed to the renderer above, so the original call is skipped.
            null
        }
    }
}
