/*
 * Builds small APKs with TestApk, each holding one or more unlock controllers under
 * HomeUnlockDiscovery.CONTROLLER_PARENT plus the listener class, and runs
 * HomeUnlockDiscovery.resolve over them through a DexKitBridge to see which of controller, start,
 * listener and root come back. One test instead installs HomeUnlockMotion against such an APK and
 * counts the hooks the module registered. The last test runs DexKitEngine.explore with a JSON
 * profile against a dex of short class names. UnlockController and UnlockListener exist in the
 * test's loader, so names found in the dex resolve to real classes when hooks are placed.
 */
package net.renvezo.oneuihometweaks

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import com.android.systemui.shared.system.smartspace.ILauncherUnlockAnimationController
import io.github.libxposed.api.XposedModule
import net.renvezo.oneuihometweaks.compat.DexKitEngine
import net.renvezo.oneuihometweaks.compat.DexRuntimeCache
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.luckypray.dexkit.DexKitBridge
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBuild

/** The launcher's unlock controller and its animator listener, as the fixture APK declares them. */
class UnlockController : ILauncherUnlockAnimationController.Stub()

/**
 * The field and the onAnimationStart(Animator, Boolean) override match the signatures the fixture
 * writes for the listener, so reflection on the found names succeeds.
 */
class UnlockListener(@JvmField val root: View?) : AnimatorListenerAdapter() {
    override fun onAnimationStart(animation: Animator, isReverse: Boolean) = Unit
}

// In Robolectric's sandbox like the other tests that reach DexKitNative: a JVM loads a native
// library into one class loader only.
@RunWith(RobolectricTestRunner::class)
class DexDiscoveryTest {
    @get:Rule val temp = TemporaryFolder()

    private val listener = UnlockListener::class.java.name
    /**
     * JVM descriptors built from the listener's class name; the start method must call both
     * ValueAnimator.start and this listener's constructor.
     */
    private val listenerType = "L${listener.replace('.', '/')};"
    private val root = "$listenerType->root:Landroid/view/View;"
    private val startAnimator = "Landroid/animation/ValueAnimator;->start()V"
    private val newListener = "$listenerType-><init>(Landroid/view/View;)V"

    /**
     * Every controller gets playUnlockAnimation(ZJJ)V with its log string and a call to the Spring
     * constructor, and the listener gets its root field and its View constructor; build then adds
     * each test's own methods before the APK is written to a fresh folder.
     */
    private fun apk(controllers: List<String>, build: TestApk.() -> Unit) = TestApk().apply {
        for (controller in controllers) {
            cls(controller, HomeUnlockDiscovery.CONTROLLER_PARENT)
                .method(controller, "playUnlockAnimation(ZJJ)V", strings = listOf("playUnlockAnimation user not unlocked"),
                    calls = listOf("Lcom/example/Spring;-><init>()V"))
        }
        cls(listener, "android.animation.AnimatorListenerAdapter").field(listener, "root", "Landroid/view/View;")
            .method(listener, "<init>(Landroid/view/View;)V")
        build()
    }.write(temp.newFolder())

    /**
     * The bridge is closed once resolve returns.
     */
    private fun resolve(apk: java.io.File) = DexKitBridge.create(apk.path).use { HomeUnlockDiscovery.resolve(it) }

    @Test
    fun directStartMethodNamesControllerStartListenerAndRoot() {
        // Here the start is a method directly on the controller that has the log string and calls
        // both ValueAnimator.start and the listener constructor.
        val apk = apk(listOf("com.example.Controller")) {
            method("com.example.Controller", "startSpring(Landroid/view/View;JJ)V", strings = listOf("playSpringAnimation "),
                calls = listOf(startAnimator, newListener))
            // The root field is read twice; reads collapse to one field.
            method(listener, "onAnimationStart(Landroid/animation/Animator;Z)V", strings = listOf("unlockAnimationStart"),
                reads = listOf(root, root))
        }
        assertEquals(
            mapOf("controller" to "com.example.Controller", "start" to "startSpring", "listener" to listener, "root" to "root"),
            resolve(apk),
        )
    }

    /**
     * Here the start logic sits in Spring.invoke, a separate class shaped like a lambda body, with
     * the same two calls; the listener's onAnimationStart reads the JankWrapper CUJ field
     * alongside root.
     */
    private val lambda: TestApk.() -> Unit = {
        cls("com.example.Spring").method("com.example.Spring", "invoke(Ljava/lang/Object;)Ljava/lang/Object;",
            strings = listOf("rootView is null", "playSpringAnimation"), calls = listOf(startAnimator, newListener))
        method(listener, "onAnimationStart(Landroid/animation/Animator;Z)V", strings = listOf("onAnimationStart"),
            reads = listOf("Lcom/honeyspace/common/performance/JankWrapper\$CUJ;->UNLOCK_ENTRANCE_ANIMATION:I", root))
    }

    @Test
    fun lambdaStartNeedsJankFieldAndAmbiguityGivesNothing() {
        // In the lambda shape no start method is named, but the controller, listener and root
        // still resolve.
        assertEquals(
            mapOf("controller" to "com.example.Controller", "start" to null, "listener" to listener, "root" to "root"),
            resolve(apk(listOf("com.example.Controller"), lambda)),
        )
        // Two controllers under the same parent make the controller ambiguous, and the whole
        // result is empty rather than partial.
        assertEquals(emptyMap<String, String?>(), resolve(apk(listOf("com.example.Controller", "com.example.Other"), lambda)))
    }

    @Test
    fun lambdaStyleLauncherInstallsTheStartHookWithoutAPlayHook() {
        ShadowBuild.setManufacturer("samsung")
        // Clears hooks left by earlier tests, so the count below covers only this install.
        XposedModule.clearHooks()
        ModernHook.attach(object : XposedModule() {})
        DexRuntimeCache.configure(RuntimeEnvironment.getApplication())
        // The stock names are not in this launcher, so its APK is discovered: no start method.
        val apk = apk(listOf(UnlockController::class.java.name), lambda)
        // install receives the test's loader, which holds UnlockController and UnlockListener,
        // together with the fixture's path.
        assertTrue(HomeUnlockMotion().install(javaClass.classLoader!!, apk.path))
        val start = UnlockListener::class.java.getDeclaredMethod("onAnimationStart", Animator::class.java, Boolean::class.javaPrimitiveType)
        assertTrue(XposedModule.isHooked(start))
        // Exactly one hook is registered: the listener's start hook, with no play hook beside it.
        assertEquals(1, XposedModule.hookHandles().size)
    }

    @Test
    fun exploreResolvesObfuscatedClassByAnchorsThenMethodAndFieldByEvidence() {
        // a.b carries both anchor strings and reads and writes field d; e() writes d, while c(I)
        // reads it.
        val apk = TestApk()
            .cls("a.b").field("a.b", "d", "Ljava/lang/String;").field("a.b", "f", "Ljava/lang/String;")
            .method("a.b", "c(I)V", strings = listOf("clock tick"), reads = listOf("La/b;->d:Ljava/lang/String;"))
            .method("a.b", "e()V", strings = listOf("clock stop"), writes = listOf("La/b;->d:Ljava/lang/String;"))
            // One anchor alone is not the class.
            .cls("a.x").method("a.x", "c(I)V", strings = listOf("clock tick"))
            .write(temp.newFolder())
        // The profile describes one class with two anchors, a tick(int) method anchored by "clock
        // tick", and a String field keyed "time" whose reader is tick.
        val profile = JSONObject("""{"sha256": "reviewed elsewhere", "classes": [{
            "name": "com.example.Clock", "super": "java.lang.Object", "anchors": ["clock tick", "clock stop"],
            "methods": [{"key": "tick", "name": "tick", "params": ["int"], "returns": "void", "static": false,
                         "anchors": ["clock tick"], "invokes": [], "ops": ""}],
            "fields": [{"key": "time", "name": "tm", "type": "java.lang.String", "static": false,
                        "readers": ["tick"], "writers": []}]}]}""")
        // The class key gets a "C:" prefix; tick maps to c, since e's anchor differs, and time
        // maps to d, the field c reads, rather than f.
        assertEquals(
            mapOf("C:com.example.Clock" to "a.b", "tick" to "c", "time" to "d"),
            DexKitEngine.explore(apk, profile),
        )
    }
}
