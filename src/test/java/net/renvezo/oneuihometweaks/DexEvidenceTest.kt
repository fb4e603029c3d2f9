/*
 * Checks DexEvidence against TestApk fixtures whose classes are the nested Panel, Tinted and Grid,
 * so methods found in the dex resolve through the test's loader to real methods and constructors.
 * Each test builds a dex with chosen call sites, runs one DexEvidence entry point, and compares
 * module.deoptimized with the methods expected; the verify entry points must throw when their
 * evidence is missing. Before every test the module is attached, DexKitProvider is registered
 * under its authority, and DexRuntimeCache is configured, in that order.
 */
package net.renvezo.oneuihometweaks

import io.github.libxposed.api.XposedModule
import net.renvezo.oneuihometweaks.compat.DexKitProvider
import net.renvezo.oneuihometweaks.compat.DexRuntimeCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DexEvidenceTest {
    // The dex names these classes, so the callers found there resolve through the test's loader.
    class Panel {
        fun show() = Unit
    }

    class Tinted {
        fun apply(view: android.view.View?) = Unit
    }

    class Grid {
        fun update(cell: Int) = Unit
        fun drop() = Unit
    }

    @get:Rule val temp = TemporaryFolder()
    /**
     * JUnit creates a new instance for each test, so every test starts with an empty deoptimized
     * list.
     */
    private val module = object : XposedModule() {}
    private val loader = javaClass.classLoader
    /**
     * Binary-name prefix with "$", the form that loads nested classes through the loader.
     */
    private val prefix = "net.renvezo.oneuihometweaks.DexEvidenceTest$"

    @Before
    fun attach() {
        ModernHook.attach(module)
        Robolectric.setupContentProvider(DexKitProvider::class.java, "net.renvezo.oneuihometweaks.dexkit")
        DexRuntimeCache.configure(RuntimeEnvironment.getApplication())
    }

    /**
     * Each call writes to a new temp folder and returns the APK path.
     */
    private fun apk(build: TestApk.() -> Unit): String = TestApk().apply(build).write(temp.newFolder()).path

    /**
     * Returns the thrown exception, or null if the block completed.
     */
    private fun failure(block: () -> Unit) = runCatching(block).exceptionOrNull()

    @Test
    fun volumeUtilCallersAndViewBlurPresetsAreDeoptimizedConstructorsIncluded() {
        val apk = apk {
            // Both Panel call sites go to volume/util classes, one from the constructor and one
            // from show(), and both are expected, the constructor included.
            cls(prefix + "Panel")
                .method(prefix + "Panel", "<init>()V", calls = listOf("Lcom/android/systemui/volume/util/ColorUtils;->get(I)I"))
                .method(prefix + "Panel", "show()V", calls = listOf("Lcom/android/systemui/volume/util/BlurEffect;->blur()V"))
            // apply takes a View before calling the preset, so it counts as evidence.
            cls(prefix + "Tinted")
                .method(prefix + "Tinted", "apply(Landroid/view/View;)V", calls = listOf(PRESET))
                // Without a view first, a preset is no evidence.
                .method(prefix + "Tinted", "plain(I)V", calls = listOf(PRESET))
        }
        DexEvidence.deoptimizeVolumeCalls(apk, loader)
        assertEquals(
            setOf(Panel::class.java.getDeclaredConstructor(), Panel::class.java.getDeclaredMethod("show"),
                Tinted::class.java.getDeclaredMethod("apply", android.view.View::class.java)),
            module.deoptimized.toSet(),
        )
    }

    @Test
    fun layoutCallersOfExpectedMethodsAreCountedAndNoneIsNoError() {
        // update(int) is the expected method whose callers are counted.
        val update = Grid::class.java.getDeclaredMethod("update", Int::class.javaPrimitiveType)
        val apk = apk {
            // drop() calls update(I) and is counted; update itself calls update(J), a different
            // overload, so it is not counted.
            cls(prefix + "Grid").method(prefix + "Grid", "drop()V", calls = listOf("L${prefix.replace('.', '/')}Grid;->update(I)V"))
                .method(prefix + "Grid", "update(I)V", calls = listOf("L${prefix.replace('.', '/')}Grid;->update(J)V"))
        }
        assertEquals(1, DexEvidence.deoptimizeLayoutCalls(apk, loader, listOf(update)))
        assertEquals(listOf(Grid::class.java.getDeclaredMethod("drop")), module.deoptimized)
        // A dex with no caller returns 0 instead of throwing.
        assertEquals(0, DexEvidence.deoptimizeLayoutCalls(apk(cls = "a.Empty"), loader, listOf(update)))
    }

    @Test
    fun missingEvidenceThrows() {
        val recycler = "com.example.Recycler"
        // Builds a dex in which the recycler class declares exactly the given method signatures.
        fun scroll(vararg methods: String) = apk { cls(recycler).apply { methods.forEach { method(recycler, it) } } }
        // All three methods are present, so verification passes without throwing.
        DexEvidence.verifyScrollContract(scroll("notifyScrollX(III)V", "onAttachedToWindow()V", "onEndPageScrolling()V"), recycler)
        // Without onEndPageScrolling the contract check throws.
        assertTrue(failure { DexEvidence.verifyScrollContract(scroll("notifyScrollX(III)V", "onAttachedToWindow()V"), recycler) } != null)

        // Widget placement also throws on a dex lacking its evidence, and neither failing call
        // deoptimized anything.
        assertTrue(failure { DexEvidence.deoptimizeDiyWidgetPlacement(scroll("onAttachedToWindow()V"), loader) } != null)
        assertTrue(module.deoptimized.isEmpty())
    }

    @Test
    fun settingsReadPathNeedsReadAndObserverCallSites() {
        // Call-site descriptors for Settings.System.getString and
        // ContentResolver.registerContentObserver.
        val read = "Landroid/provider/Settings\$System;->getString(Landroid/content/ContentResolver;Ljava/lang/String;)Ljava/lang/String;"
        val observe = "Landroid/content/ContentResolver;->registerContentObserver(Landroid/net/Uri;ZLandroid/database/ContentObserver;)V"
        fun launcher(observer: Boolean) = apk {
            cls(prefix + "Panel").method(prefix + "Panel", "show()V", calls = listOf(read))
            if (observer) cls(prefix + "Grid").method(prefix + "Grid", "drop()V", calls = listOf(observe))
        }
        // A read call site without an observer call site throws.
        assertTrue(failure { DexEvidence.verifyAndDeoptimize(launcher(observer = false), loader) } != null)
        DexEvidence.verifyAndDeoptimize(launcher(observer = true), loader)
        // With both present, the method holding each call site is deoptimized.
        assertEquals(setOf(Panel::class.java.getDeclaredMethod("show"), Grid::class.java.getDeclaredMethod("drop")), module.deoptimized.toSet())
    }

    /**
     * Builds a dex with one class holding only run()V, so no method in it matches any expected
     * call.
     */
    private fun apk(cls: String): String = apk { cls(cls).method(cls, "run()V") }

    private companion object {
        /**
         * Builder method reference for setColorCurvePreset, which counts only in a method that
         * takes a View.
         */
        const val PRESET = "Landroid/view/SemBlurInfo\$Builder;->setColorCurvePreset(I)Landroid/view/SemBlurInfo\$Builder;"
    }
}
