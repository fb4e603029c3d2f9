/*
 * Retimes and reshapes the keyguard's app-unlock animation. install checks the device and host
 * build, then installHooks resolves the controller's method and fields by reflection and hooks two
 * points: AnimatorSet.start, which rescales and re-curves the controller's canned animator, and
 * playAppUnlockAnimation, which records the running controller in a ThreadLocal. The start hook
 * acts only while that record is set, so it must be nested inside the play call. UnlockSettings
 * keeps an enabled flag that is read from a content provider on a serial background executor and
 * forced to false once the hook generation retires.
 */
package net.renvezo.oneuihometweaks

import android.animation.AnimatorSet
import android.animation.TimeInterpolator
import android.animation.ValueAnimator
import android.app.Application
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredMethod

object AppUnlockMotion {
    fun install(app: Application, loader: ClassLoader) {
        if (!HomeUnlockMotion.supportsDevice()) return
        try {
            val currentVersion =
                app.packageManager.getPackageInfo(app.packageName, 0).longVersionCode
            // Hooks are only installed on the single supported host build.
            if (currentVersion != 37L) return
            installHooks(app, loader)
            HookEntry.log("APP_UNLOCK_MOTION_READY")
        } catch (error: Exception) {
            HookEntry.log("APP_UNLOCK_MOTION_UNAVAILABLE ${error.javaClass.simpleName}")
        } catch (error: LinkageError) {
            HookEntry.log("APP_UNLOCK_MOTION_UNAVAILABLE ${error.javaClass.simpleName}")
        }
    }

    private fun installHooks(app: Application, loader: ClassLoader) {
        val legacyClass = ModernHook.findClass(
            "com.android.systemui.keyguard.KeyguardSecLegacyUnlockAnimationControllerImpl",
            loader,
        )
        val play = legacyClass.compatibleDeclaredMethod("playAppUnlockAnimation")
        val cannedField = legacyClass.getDeclaredField("cannedAnimatorSet")
            .apply { isAccessible = true }
        val startDelayField = legacyClass.getDeclaredField("animStartDelay")
            .apply { isAccessible = true }
        val animatorStart = AnimatorSet::class.java.getDeclaredMethod("start")

        // These checks fail fast if the reflected members differ in shape from what the hooks read
        // and write.
        check(play.returnType == Void.TYPE)
        check(cannedField.type == AnimatorSet::class.java)
        check(startDelayField.type == java.lang.Long.TYPE)

        // Holds the controller whose play call is running on this thread. An empty value makes the
        // start hook pass through.
        val activeController = ThreadLocal<Any>()
        val settings = UnlockSettings(app)
        val appScene = AppUnlockScene.install(legacyClass, loader, app)
        val durationHandle = ModernHook.aroundMethod(animatorStart) { chain ->
            val controller = activeController.get() ?: return@aroundMethod chain.proceed()
            val animator = chain.thisObject as AnimatorSet
            // Only the controller's own canned set is touched, compared by identity, so other
            // AnimatorSets started during the call keep their timing.
            if (cannedField.get(controller) !== animator || animator.duration <= 0L) {
                return@aroundMethod chain.proceed()
            }
            val originalDuration =
                if (startDelayField.getLong(controller) > 0L) 250L else 350L
            val generation = UnlockLogicRuntime.capture()
            val target = generation.duration(3, 100L..700L)
            // The duration is scaled by target over stock. For example, 250 ms with a delay and a
            // target of 500 gives 250 × 500 / 250 = 500 ms. A result that rounds to 0 becomes 1.
            animator.duration = (animator.duration.toDouble() * target / originalDuration)
                .toLong()
                .coerceAtLeast(1L)
            animator.interpolator = TimeInterpolator { input ->
                val snapshot = generation.preferred
                try {
                    return@TimeInterpolator snapshot.appOpacity(input).validFraction()
                } catch (throwable: RuntimeException) {
                    // A failure in the fallback is rethrown. A failure in the preferred snapshot
                    // rejects the generation and switches to the fallback from then on.
                    if (snapshot === generation.fallback) throw throwable
                    UnlockLogicRuntime.reject(generation, throwable)
                } catch (throwable: LinkageError) {
                    if (snapshot === generation.fallback) throw throwable
                    UnlockLogicRuntime.reject(generation, throwable)
                }
                generation.preferred = generation.fallback
                generation.fallback.appOpacity(input).validFraction()
            }
            // If the scene fails to start, the error is only logged and the animation still runs.
            if (appScene != null) {
                try {
                    appScene.begin(controller, animator, generation)
                } catch (error: Exception) {
                    HookEntry.log(
                        "APP_UNLOCK_SCENE_NOT_STARTED ${error.javaClass.simpleName}",
                    )
                }
            }
            chain.proceed()
        }
        var factoryHandle: ModernHook.Handle? = null
        try {
            // Deoptimizing must succeed before play is hooked. Otherwise the catch below unhooks
            // the start hook and rethrows.
            check(ModernHook.deoptimize(play))
            factoryHandle = ModernHook.aroundMethod(play) { chain ->
                if (!settings.enabled || !ValueAnimator.areAnimatorsEnabled()) {
                    return@aroundMethod chain.proceed()
                }
                val previous = activeController.get()
                activeController.set(chain.thisObject)
                try {
                    chain.proceed()
                } finally {
                    // The previous value is restored so that nested calls unwind correctly, and
                    // the slot is cleared when nothing was set before.
                    if (previous == null) activeController.remove() else activeController.set(previous)
                }
            }
            settings.observe()
            LauncherLockscreenExit.install(legacyClass, loader) { settings.enabled }
        } catch (error: Throwable) {
            factoryHandle?.unhook()
            durationHandle.unhook()
            throw error
        }
    }

    /**
     * Fields are volatile because read writes them on the executor while the hooks read them on
     * animation threads.
     */
    private class UnlockSettings(private val app: Application) {
        @Volatile var enabled = false
            private set

        @Volatile var retired = false

        fun observe() {
            val uri = requireNotNull(ConfigProvider.URI)
            val executor = BackgroundExecutors.serial("OneUiUnlockConfig")
            val handler = Handler(Looper.getMainLooper())
            val observer = object : ContentObserver(handler) {
                override fun onChange(selfChange: Boolean) {
                    // Changes arrive on the main looper, so the query is passed to the executor.
                    // After retirement nothing is queued.
                    if (!retired) executor.execute(::read)
                }
            }
            ModernHook.onGenerationRetired {
                retired = true
                enabled = false
                runCatching { app.contentResolver.unregisterContentObserver(observer) }
                executor.shutdown()
            }
            // Registration and the first read wait until the generation activates. Until then
            // enabled stays false.
            ModernHook.afterGenerationActivation {
                app.contentResolver.registerContentObserver(uri, false, observer)
                executor.execute(::read)
            }
        }

        fun read() {
            if (retired) return
            val result = runCatching {
                val cursor = app.contentResolver.query(
                    requireNotNull(ConfigProvider.URI),
                    null,
                    null,
                    null,
                    null,
                )
                cursor?.use {
                    // All three columns must be nonzero. A null or empty cursor, a missing column
                    // or any exception gives false.
                    it.moveToFirst() &&
                        it.getInt(it.getColumnIndexOrThrow("enabled")) != 0 &&
                        it.getInt(it.getColumnIndexOrThrow("systemui_enabled")) != 0 &&
                        it.getInt(it.getColumnIndexOrThrow("home_unlock_motion")) != 0
                } ?: false
            }.getOrDefault(false)
            // Retirement is checked again because it may happen while the query runs, and it must
            // not be undone by a late result.
            if (!retired) enabled = result
        }
    }
}
