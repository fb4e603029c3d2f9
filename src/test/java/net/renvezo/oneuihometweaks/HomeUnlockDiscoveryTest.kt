package net.renvezo.oneuihometweaks

import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.luckypray.dexkit.DexKitBridge

class HomeUnlockDiscoveryTest {
    @get:Rule val temp = TemporaryFolder()

    private val listener = "com.example.Listener"
    private val root = "Lcom/example/Listener;->root:Landroid/view/View;"
    private val startAnimator = "Landroid/animation/ValueAnimator;->start()V"
    private val newListener = "Lcom/example/Listener;-><init>(Landroid/view/View;)V"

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

    private fun resolve(apk: java.io.File) = DexKitBridge.create(apk.path).use { HomeUnlockDiscovery.resolve(it) }

    @Test
    fun directStartMethodNamesControllerStartListenerAndRoot() {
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

    @Test
    fun lambdaStartNeedsJankFieldAndAmbiguityGivesNothing() {
        val lambda: TestApk.() -> Unit = {
            cls("com.example.Spring").method("com.example.Spring", "invoke(Ljava/lang/Object;)Ljava/lang/Object;",
                strings = listOf("rootView is null", "playSpringAnimation"), calls = listOf(startAnimator, newListener))
            method(listener, "onAnimationStart(Landroid/animation/Animator;Z)V", strings = listOf("onAnimationStart"),
                reads = listOf("Lcom/honeyspace/common/performance/JankWrapper\$CUJ;->UNLOCK_ENTRANCE_ANIMATION:I", root))
        }
        assertEquals(
            mapOf("controller" to "com.example.Controller", "start" to null, "listener" to listener, "root" to "root"),
            resolve(apk(listOf("com.example.Controller"), lambda)),
        )
        assertEquals(emptyMap<String, String?>(), resolve(apk(listOf("com.example.Controller", "com.example.Other"), lambda)))
    }
}
