/*
 * Moves the FreeGrid repository's first page load off the main immediate dispatcher and onto the
 * repository's default dispatcher. install resolves the repository, coroutine and withContext
 * members by reflection and checks their shapes. It then installs two hooks that share a
 * thread-local. The loadItemByLoadType hook marks the repository while its ONLY_DEFAULT load runs
 * on the main thread. The loadByPage hook rebuilds the page coroutine and passes it to withContext
 * with the default dispatcher, but only for calls that see that mark. Either both hooks stay
 * installed or neither does, and failures are logged, not thrown.
 */
package net.renvezo.oneuihometweaks

import android.os.Looper
import android.os.Trace

import io.github.libxposed.api.XposedInterface

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Modifier

import net.renvezo.oneuihometweaks.compat.DexSymbols
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredField
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredMethod
import net.renvezo.oneuihometweaks.compat.compatibleMethod

internal class LauncherFreeGridPageLoad {
    // Repository whose ONLY_DEFAULT load is currently running on the main thread.
    private val initialPageRepository = ThreadLocal<Any?>()
    /**
     * Set only after both hooks are in place, so a failed or aborted install leaves it false and a
     * later call tries again.
     */
    private var installed = false

    @Synchronized
    fun install(workspace: Class<*>) {
        if (installed) return
        try {
            val loader = workspace.classLoader ?: return
            val repository = findType(loader,
                "com.honeyspace.ui.honeypots.freegrid.data.repository.FreeGridRepositoryImpl")
            val loadType = findType(loader,
                "com.honeyspace.ui.honeypots.freegrid.domain.repository.FreeGridRepository\$LoadType")
            val itemGroup = findType(loader, "com.honeyspace.sdk.database.entity.ItemGroupData")
            val honeyState = findType(loader, "com.honeyspace.sdk.HoneyState")
            val coroutineContext = findType(loader, "kotlin.coroutines.CoroutineContext")
            val continuation = findType(loader, "kotlin.coroutines.Continuation")
            val function = findType(loader, "kotlin.jvm.functions.Function2")
            // A missing ONLY_DEFAULT constant throws here, and the outer catch logs it as
            // unavailable.
            val onlyDefault = loadType.enumConstants.first { (it as Enum<*>).name == "ONLY_DEFAULT" }
            val mainDispatcher = repository.compatibleDeclaredField("mainImmediateDispatcher").apply {
                isAccessible = true
            }
            val defaultDispatcher = repository.compatibleMethod("getDefaultDispatcher").apply {
                isAccessible = true
            }
            val loadItemByLoadType = repository.compatibleDeclaredMethod("loadItemByLoadType", loadType,
                itemGroup, honeyState, continuation)

            val loadByPage = repository.compatibleDeclaredMethod("loadByPage",
                itemGroup, coroutineContext, honeyState, java.lang.Boolean.TYPE, continuation)
            val coroutine = findType(loader,
                "com.honeyspace.ui.honeypots.freegrid.data.repository.FreeGridRepositoryImpl\$loadByPage\$2")
            val coroutineConstructor = coroutine.getDeclaredConstructor(itemGroup, repository,
                coroutineContext, java.lang.Boolean.TYPE, honeyState, continuation).apply {
                isAccessible = true
            }
            val builders = findType(loader, "kotlinx.coroutines.BuildersKt")
            val withContext = builders.compatibleMethod("withContext",
                coroutineContext, function, continuation).apply { isAccessible = true }
            // Ensures the rebuilt block can serve as withContext's Function2 argument, the default
            // dispatcher can be its context, and withContext can be called without a receiver with
            // its result returned as loadByPage's own.
            check(function.isAssignableFrom(coroutineConstructor.declaringClass) &&
                coroutineContext.isAssignableFrom(defaultDispatcher.returnType))
            check(Modifier.isStatic(withContext.modifiers) &&
                loadByPage.returnType == withContext.returnType)
            val accessLoadItemByLoadType = repository.compatibleDeclaredMethod("access\$loadItemByLoadType",
                repository, loadType, itemGroup, honeyState, continuation)
            val coroutineInvoke = findType(loader,
                "com.honeyspace.ui.honeypots.freegrid.data.repository.FreeGridRepositoryImpl\$get\$1")
                .compatibleDeclaredMethod("invokeSuspend", Any::class.java)
            // Install is abandoned, with nothing hooked yet, unless all three methods can be
            // deoptimized.
            check(ModernHook.deoptimize(loadItemByLoadType) &&
                ModernHook.deoptimize(accessLoadItemByLoadType) &&
                ModernHook.deoptimize(coroutineInvoke))

            // The initial main-dispatcher page load is moved onto the default dispatcher.
            val pageExchange = ModernHook.aroundMethod(
                loadByPage, 50, XposedInterface.ExceptionMode.PASSTHROUGH,
            ) { chain ->
                val repositoryInstance = chain.thisObject ?: return@aroundMethod chain.proceed()
                val arguments = chain.args
                // Redirects only when the thread is inside the marked repository's ONLY_DEFAULT
                // load, the flag is false and the context is that repository's own
                // mainImmediateDispatcher; other calls, or a null default dispatcher, run
                // unchanged.
                if (initialPageRepository.get() === repositoryInstance &&
                    arguments[3] == false &&
                    arguments[1] === mainDispatcher.get(repositoryInstance)) {
                    val dispatcher = defaultDispatcher.invoke(repositoryInstance)
                        ?: return@aroundMethod chain.proceed()
                    // Arguments are reordered into the constructor's order (item group,
                    // repository, context, flag, state, continuation) with null as the block's
                    // continuation, while the caller's continuation, arguments[4], goes to
                    // withContext.
                    val block = coroutineConstructor.newInstance(arguments[0], repositoryInstance,
                        arguments[1], false, arguments[2], null)
                    val tracing = Trace.isEnabled()
                    if (tracing) Trace.beginSection("OneUI FreeGrid initial page schedule on worker")
                    return@aroundMethod try {
                        withContext.invoke(null, dispatcher, block, arguments[4])
                    } catch (failure: InvocationTargetException) {
                        // The reflective call wraps exceptions, so unwrapping lets the caller see
                        // what a direct call would raise.
                        throw failure.targetException
                    } finally {
                        if (tracing) Trace.endSection()
                    }
                }
                chain.proceed()
            }

            try {
                ModernHook.aroundMethod(
                    loadItemByLoadType, 50, XposedInterface.ExceptionMode.PASSTHROUGH,
                ) { chain ->
                    if (Looper.myLooper() != Looper.getMainLooper() ||
                        chain.args[0] !== onlyDefault) {
                        return@aroundMethod chain.proceed()
                    }
                    // Restoring the previous value keeps a nested ONLY_DEFAULT load on this thread
                    // from clearing the outer mark.
                    val previous = initialPageRepository.get()
                    initialPageRepository.set(chain.thisObject)
                    try {
                        chain.proceed()
                    } finally {
                        if (previous != null) initialPageRepository.set(previous)
                        else initialPageRepository.remove()
                    }
                }
            } catch (failure: Exception) {
                // Removing the first hook keeps a failed install from leaving any hook behind.
                pageExchange.unhook()
                throw failure
            }
            installed = true
            HookEntry.log("FREEGRID_INITIAL_PAGE_WORKER_READY")
        } catch (failure: Exception) {
            HookEntry.log("FREEGRID_INITIAL_PAGE_WORKER_UNAVAILABLE " +
                "${failure.javaClass.simpleName}: ${failure.message}")
        }
    }

    private fun findType(loader: ClassLoader, name: String): Class<*> =
        DexSymbols.findClass(name, initialize = false, loader = loader)
}
