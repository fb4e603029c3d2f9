/*
 * Drives ModernHook through the test XposedModule. Hooks go on methods of the nested Target class,
 * and XposedModule.invoke runs the registered callbacks around the original method. The tests
 * cover argument rewriting and result reading, skipping the original with setResult, throwables
 * and unhooking. A last test binds hooks to a SystemUiHookScope that arms them only when switched
 * in and removes them when the next scope replaces it. Each test starts from cleared hooks and a
 * newly attached module.
 */
package net.renvezo.oneuihometweaks

import io.github.libxposed.api.XposedModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModernHookTest {
    /**
     * twice doubles its argument, so a rewritten argument shows in the result; fail always throws,
     * so the throwable path can be observed.
     */
    class Target {
        fun twice(value: Int): Int = value * 2
        fun fail(): Int = throw IllegalStateException("original")
    }

    /**
     * twice takes a primitive int, so the lookup must use the primitive class rather than the
     * boxed Integer.
     */
    private val twice = Target::class.java.getDeclaredMethod("twice", Int::class.javaPrimitiveType)
    private val fail = Target::class.java.getDeclaredMethod("fail")

    @Before
    fun attach() {
        XposedModule.clearHooks()
        ModernHook.attach(object : XposedModule() {})
    }

    @Test
    fun beforeEditsArgsAndAfterSeesResult() {
        var seen: Any? = null
        ModernHook.hookMethod(twice, object : ModernHook.Callback() {
            override fun beforeHookedMethod(param: ModernHook.Param) {
                param.args[0] = 5
            }

            override fun afterHookedMethod(param: ModernHook.Param) {
                seen = param.result
            }
        })
        // The argument 1 is replaced by 5 before the original runs, so the result is 10 instead of
        // 2, and after sees that same 10.
        assertEquals(10, XposedModule.invoke(twice, Target(), 1))
        assertEquals(10, seen)
    }

    @Test
    fun resultInBeforeSkipsOriginalAndReplacesThrowable() {
        ModernHook.hookMethod(fail, object : ModernHook.Callback() {
            override fun beforeHookedMethod(param: ModernHook.Param) {
                param.setResult(7)
            }
        })
        // Setting a result in before skips fail entirely, so its exception never happens and 7
        // comes back.
        assertEquals(7, XposedModule.invoke(fail, Target()))
    }

    @Test
    fun originalFailureReachesCallerAndUnhookRestores() {
        var thrown = false
        val handle = ModernHook.hookMethod(fail, object : ModernHook.Callback() {
            override fun afterHookedMethod(param: ModernHook.Param) {
                thrown = param.hasThrowable()
            }
        })
        val failure = runCatching { XposedModule.invoke(fail, Target()) }.exceptionOrNull()
        // after still runs when the original throws and sees the throwable, while the exception
        // itself still reaches the caller.
        assertTrue(failure is IllegalStateException && thrown)
        handle.unhook()
        assertTrue(!XposedModule.isHooked(fail))
    }

    @Test
    fun scopedHookRunsOnlyWhileItsScopeIsActiveAndLeavesWithIt() {
        // The scope's lambda rethrows whatever it is given, so a failure reported to the scope
        // fails the test.
        val scope = SystemUiHookScope { throw it }
        val events = ArrayList<String>()
        var retireInsideCall = true
        // Hooks and generation callbacks registered inside bind belong to this scope and stay
        // dormant until trySwitch selects it.
        SystemUiHookScopes.bind(scope) {
            ModernHook.hookMethod(twice, object : ModernHook.Callback() {
                override fun beforeHookedMethod(param: ModernHook.Param) {
                    param.args[0] = 5
                    // A hooked call holds its scope: a retire asked meanwhile is refused.
                    retireInsideCall = SystemUiHookScopes.tryRetire {}
                }
            })
            ModernHook.afterGenerationActivation { events += "active" }
            ModernHook.onGenerationRetired { events += "retired" }
        }
        // Registered but not yet switched in: stock behaviour, nothing activated.
        assertEquals(2, XposedModule.invoke(twice, Target(), 1))
        assertEquals(emptyList<String>(), events)

        // Switching the scope in arms its hook and runs its activation callback; the lambda closes
        // the previous scope, of which there is none here.
        assertTrue(SystemUiHookScopes.trySwitch(scope) { it?.close() })
        assertEquals(10, XposedModule.invoke(twice, Target(), 1))
        assertFalse(retireInsideCall)
        assertEquals(listOf("active"), events)

        // The next generation's switch closes this one: its hooks go, then its retire actions run.
        assertTrue(SystemUiHookScopes.trySwitch(SystemUiHookScope { throw it }) { it?.close() })
        assertFalse(XposedModule.isHooked(twice))
        assertEquals(listOf("active", "retired"), events)
        // With no hooked call in flight, retiring the current scope now succeeds.
        assertTrue(SystemUiHookScopes.tryRetire {})
    }
}
