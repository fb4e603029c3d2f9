/*
 * Hides contextual-search tasks from recent-task results by hooking two retrieval methods and
 * rewriting what they return. install tries a list-returning framework method and an
 * array-returning grouped method separately, so a failure in one is logged and does not stop the
 * other. Both hooks share one callback wrapper that reads the enabled flag on every call, so
 * setEnabled can switch filtering on or off after install without hooking again. Matching rules
 * come from CircleSearchTaskPolicy, and each replaced result is counted for diagnostic.
 */
package net.renvezo.oneuihometweaks

import android.app.ActivityManager
import android.content.Intent
import java.lang.reflect.Array
import java.lang.reflect.Modifier
import java.util.concurrent.atomic.AtomicInteger
import net.renvezo.oneuihometweaks.compat.DexSymbols

internal class CircleSearchRecents {

    /**
     * Written by setEnabled and read inside hook callbacks, which may run on other threads.
     */
    @Volatile
    private var enabled = false
    private var ready = false
    /**
     * Counts replaced results; only the first one logs.
     */
    private val filtered = AtomicInteger()

    fun setEnabled(value: Boolean) {
        enabled = value
    }

    /**
     * For example, after three replaced results with a hook in place this gives "ready; hidden=3".
     */
    fun diagnostic(): String = "${if (ready) "ready" else "unavailable"}; hidden=${filtered.get()}"

    fun install(classLoader: ClassLoader) {
        var paths = 0

        runCatching {
            val manager = Class.forName(
                "android.app.ActivityTaskManager", false, classLoader
            )
            val method = manager.getDeclaredMethod(
                "getRecentTasks", Int::class.java, Int::class.java, Int::class.java
            )
            // Throws when the return type is not a List, so the method is left unhooked and the
            // failure is logged.
            check(List::class.java.isAssignableFrom(method.returnType))
            ModernHook.hookMethod(method, callback(::filterTasks))
            paths++
        }.onFailure { ModernHook.log("CIRCLE_RECENTS_CLASSIC_UNAVAILABLE ${it.javaClass.simpleName}") }

        runCatching {
            val source = DexSymbols.findClass(
                "circle.recents.TaskSource", false, classLoader
            )
            // single throws on zero or several matches, which leads to the unavailable log instead
            // of an ambiguous hook.
            val method = source.declaredMethods.single {
                it.name == "getRecentTasks" &&
                    !Modifier.isAbstract(it.modifiers) &&
                    it.parameterTypes.contentEquals(
                        arrayOf(Int::class.java, Int::class.java, Int::class.java)
                    ) && it.returnType.isArray
            }
            // The replacement array must have this element type to stand in for the original
            // result.
            val taskClass = method.returnType.componentType
            val grouped = taskClass.methods.singleOrNull {
                it.name == "getTaskInfoList" && it.parameterCount == 0
            }
            val components = taskClass.methods.filter {
                it.name in setOf("getTaskInfo1", "getTaskInfo2") && it.parameterCount == 0
            }
            // At least one way to read member tasks is required, or there is nothing to match
            // against.
            check(grouped != null || components.isNotEmpty())
            ModernHook.hookMethod(method, callback { result ->
                if (result == null) null else {
                    val array = (0 until Array.getLength(result)).map { Array.get(result, it) }
                    // A grouped entry is dropped only when all of its member tasks are search tasks.
                    val tasks = array.filter { task ->
                        if (task == null) return@filter true
                        // getTaskInfoList is preferred; otherwise the non-null results of the two
                        // getter methods are used.
                        val systemTasks = when {
                            grouped != null -> grouped.invoke(task).let {
                                (it as? List<*>)?.filterNotNull().orEmpty()
                            }
                            else -> components.mapNotNull { it.invoke(task) }
                        }
                        !CircleSearchTaskPolicy.hideGroup(systemTasks.map(::isSearchTask))
                    }
                    // Returning null when nothing was removed keeps the original array and leaves
                    // the counter unchanged.
                    if (tasks.size == array.size) null else {
                        java.lang.reflect.Array.newInstance(taskClass, tasks.size).also { out ->
                            tasks.forEachIndexed { index, task ->
                                java.lang.reflect.Array.set(out, index, task)
                            }
                        }
                    }
                }
            })
            paths++
        }.onFailure {
            ModernHook.log("CIRCLE_RECENTS_GROUPED_UNAVAILABLE ${it.javaClass.simpleName}")
        }

        // True when at least one of the two paths was hooked.
        ready = paths > 0
        ModernHook.log("CIRCLE_RECENTS_READY paths=$paths")
    }

    // Replaces the hooked result with the filtered one; a null filter result leaves it untouched.
    private fun callback(filter: (Any?) -> Any?): ModernHook.Callback =
        object : ModernHook.Callback() {
            override fun afterHookedMethod(param: ModernHook.Param) {
                // Does nothing while disabled or when the hooked method threw.
                if (!enabled || param.hasThrowable()) return
                runCatching { filter(param.result) }
                    .onSuccess { value -> value?.let {
                        param.result = it
                        if (this@CircleSearchRecents.filtered.incrementAndGet() == 1) {
                            ModernHook.log("CIRCLE_RECENTS_FILTERED")
                        }
                    } }
                    .onFailure { ModernHook.log("CIRCLE_RECENTS_FILTER_ERROR ${it.javaClass.simpleName}") }
            }
        }

    /**
     * Returns null when no task matched, so a 3-item list with no search task stays as it was.
     */
    private fun filterTasks(result: Any?): List<*>? =
        (result as? List<*>)?.let { tasks ->
            tasks.filterNot(::isSearchTask).takeIf { it.size != tasks.size }
        }

    /**
     * A task of another type is read through its public baseIntent field; if that field is
     * missing, the exception reaches the callback's failure log.
     */
    private fun isSearchTask(task: Any?): Boolean {
        val intent = when (task) {
            is ActivityManager.RecentTaskInfo -> task.baseIntent
            null -> null
            else -> task.javaClass.getField("baseIntent").get(task) as? Intent
        } ?: return false
        // The component's package is used when present, otherwise the intent's package.
        val component = intent.component
        return CircleSearchTaskPolicy.matches(
            component?.packageName ?: intent.`package`,
            component?.className,
            intent.action
        )
    }
}
