/*
 * Hides the navigation bar while the launcher's recents activity is in front and lets system
 * gestures start even though the bar is hidden, then puts back the bar request the app itself made
 * once the policy no longer applies. install checks the needed method signatures by reflection,
 * then hooks a gesture guard, InsetsController show/hide, and the recents lifecycle and focus
 * callbacks. Most of these paths, plus setEnabled and settings changes through refresh, end in
 * apply, which asks shouldHide and either hides the bar or calls restore. A State per controller,
 * kept in a weak map, remembers the visibility and behavior the app asked for. Any exception in
 * apply sets failed, removes every hook and restores all tracked controllers.
 */
package net.renvezo.oneuihometweaks

import android.app.Activity
import android.app.Application
import android.app.KeyguardManager
import android.content.res.Configuration
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.WindowInsets
import android.view.WindowInsetsController
import java.lang.ref.WeakReference
import java.lang.reflect.Method
import java.util.WeakHashMap
import kotlin.jvm.JvmStatic
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredMethod

class RecentsBar {
    @Volatile private var enabled = false
    /**
     * Set only in apply's catch and never cleared, so after one failure setEnabled can no longer
     * turn the feature on.
     */
    @Volatile private var failed = false
    private var recentsClass: Class<*>? = null
    private var requestedTypes: Method? = null
    /**
     * Keys are weak so dropped controllers can be collected; each State holds its activity only
     * weakly too.
     */
    private val states = WeakHashMap<WindowInsetsController, State>()
    private val hooks = mutableListOf<ModernHook.Handle>()
    // Set while this class issues its own show/hide calls, so the insets hooks ignore them.
    private val ownRequest = ThreadLocal.withInitial { false }
    /**
     * Holds "unavailable" until install finishes, then one of "off", "ready", "hidden",
     * "buttons-skipped", "system" or "error:<exception class>".
     */
    private var diagnostic = "unavailable"
    /**
     * The focused recents activity whose bar this class hid; the guard hook acts only for it, and
     * it is cleared on focus loss, disable, restore and failure.
     */
    @Volatile private var gestureOwner = WeakReference<Activity>(null)

    fun install(app: Application, loader: ClassLoader) {
        val rt = ModernHook.findClass("com.android.quickstep.RecentsActivity", loader)
        recentsClass = rt
        val wicClass = ModernHook.findClass("android.view.InsetsController", null)
        val requested = WindowInsetsController::class.java
            .compatibleDeclaredMethod("getRequestedVisibleTypes")
        requestedTypes = requested
        requested.isAccessible = true
        // Runs before any hook is placed, so a changed signature fails install with nothing to
        // undo.
        check(Activity::class.java.isAssignableFrom(rt) &&
            WindowInsetsController::class.java.isAssignableFrom(wicClass) &&
            requested.returnType == Int::class.javaPrimitiveType &&
            wicClass.compatibleDeclaredMethod("show", Int::class.javaPrimitiveType).returnType == Void.TYPE &&
            wicClass.compatibleDeclaredMethod("hide", Int::class.javaPrimitiveType).returnType == Void.TYPE) {
            "Recents insets contract changed"
        }

        // Hooks placed before a failure are removed here; exceptions are rethrown as they are,
        // while other throwables are wrapped in IllegalStateException.
        try {
            val guardClass = ModernHook.findClass("com.honeyspace.gesture.usecase.SystemGestureUseCase", loader)
            val alreadyRevealedClass = ModernHook.findClass("com.honeyspace.gesture.inputconsumer.RecentsAnimationState", loader)
            val guard = guardClass.compatibleDeclaredMethod("isAllowGestureIgnoringBarVisibility")
            check(guard.returnType == Boolean::class.javaPrimitiveType) {
                "Gesture visibility contract changed"
            }
            // The callers must run interpreted so that the hooked guard result is observed.
            val callers = listOf(
                guardClass.compatibleDeclaredMethod(
                    "canStartSystemGesture",
                    Boolean::class.javaPrimitiveType,
                ),
                guardClass.compatibleDeclaredMethod("canStartWithNavHidden"),
                alreadyRevealedClass.compatibleDeclaredMethod("canStartSystemGesture"),
                alreadyRevealedClass.compatibleDeclaredMethod("canStartWithNavHidden"),
            )
            // all() stops at the first caller that cannot be deoptimized.
            check(callers.all(ModernHook::deoptimize)) {
                "Cannot deoptimize gesture visibility caller"
            }
            hooks += ModernHook.hookMethod(guard, object : ModernHook.Callback() {
                override fun afterHookedMethod(p: ModernHook.Param) {
                    // Only turns a false answer into true and never the reverse; a call that threw
                    // is left alone.
                    if (p.hasThrowable() || p.result == true || failed) return
                    val activity = gestureOwner.get() ?: return
                    if (!activity.isDestroyed && activity.hasWindowFocus() && shouldHide(activity) &&
                        activity.getSystemService(KeyguardManager::class.java)?.isKeyguardLocked == false
                    ) p.result = true
                }
            })
            // Track the app's own navigation bar requests and keep the bar hidden while active.
            for (show in booleanArrayOf(true, false)) hooks += ModernHook.findAndHookMethod(
                wicClass,
                if (show) "show" else "hide",
                Int::class.javaPrimitiveType,
                object : ModernHook.Callback() {
                    override fun beforeHookedMethod(p: ModernHook.Param) {
                        // Calls made by apply or restore, and calls off the main thread, pass
                        // through untouched.
                        if (failed || ownRequest.get() || Looper.myLooper() != Looper.getMainLooper()) return
                        // Only controllers that apply has already tracked are changed.
                        val state = states[p.thisObject as WindowInsetsController] ?: return
                        // A call whose mask lacks the navigation bit, such as hide(statusBars()),
                        // changes nothing.
                        if (p.args[0] as Int and WindowInsets.Type.navigationBars() == 0) return
                        // Records what the app asked for even when the request is then altered, so
                        // restore can replay it.
                        state.nativeVisible = show
                        val activity = state.activity.get()
                        if (show && state.active && activity != null && shouldHide(activity)) {
                            // Removes only the navigation bit; show(systemBars()) still shows the
                            // status bar but leaves the navigation bar hidden.
                            p.args[0] = p.args[0] as Int and WindowInsets.Type.navigationBars().inv()
                        }
                    }
                },
            )
            hooks += ModernHook.findAndHookMethod(rt, "onResume", object : ModernHook.Callback() {
                override fun afterHookedMethod(p: ModernHook.Param) {
                    if (!p.hasThrowable()) apply(p.thisObject as Activity)
                }
            })
            hooks += ModernHook.findAndHookMethod(
                Activity::class.java,
                "onWindowFocusChanged",
                Boolean::class.javaPrimitiveType,
                object : ModernHook.Callback() {
                    override fun afterHookedMethod(p: ModernHook.Param) {
                        // The hook sits on Activity itself, so every activity reaches it; the
                        // isInstance test limits it to recents.
                        if (p.hasThrowable() || !recentsClass!!.isInstance(p.thisObject)) return
                        if (p.args[0] as Boolean) apply(p.thisObject as Activity)
                        else if (gestureOwner.get() === p.thisObject) gestureOwner = WeakReference(null)
                    }
                },
            )
            hooks += ModernHook.findAndHookMethod(
                rt,
                "onConfigurationChanged",
                Configuration::class.java,
                object : ModernHook.Callback() {
                    override fun afterHookedMethod(p: ModernHook.Param) {
                        if (!p.hasThrowable()) apply(p.thisObject as Activity)
                    }
                },
            )

            val handler = Handler(Looper.getMainLooper())
            val observer = object : ContentObserver(handler) {
                override fun onChange(self: Boolean, uri: Uri?) {
                    refresh()
                }
            }
            // Unregisters the observer when this hook generation is retired, so a replaced
            // instance stops reacting to settings.
            ModernHook.onGenerationRetired {
                app.contentResolver.unregisterContentObserver(observer)
            }
            app.contentResolver.registerContentObserver(
                Settings.Secure.getUriFor("navigation_mode"), false, observer,
            )
            app.contentResolver.registerContentObserver(
                Settings.Global.getUriFor("navigation_bar_gesture_hint"), false, observer,
            )
            // Reported only once every hook and observer is in place.
            diagnostic = "off"
            HookEntry.log("RECENTS_BAR_HOOK_READY window-local gesture bar policy")
        } catch (throwable: Throwable) {
            hooks.forEach { it.unhook() }
            hooks.clear()
            if (throwable is Exception) throw throwable
            throw IllegalStateException(throwable)
        }
    }

    fun setEnabled(value: Boolean) {
        // Stays false unless install finished (hooks not empty) and nothing has failed.
        enabled = value && !failed && hooks.isNotEmpty()
        if (!enabled) gestureOwner = WeakReference(null)
        // After a failure the "error:" text is kept instead of being overwritten.
        if (!failed && hooks.isNotEmpty()) diagnostic = if (enabled) "ready" else "off"
        refresh()
    }

    fun diagnostic() = diagnostic

    private fun refresh() {
        // Copies the values first, because apply can remove and insert entries while the loop
        // runs.
        ArrayList(states.values).forEach { state ->
            state.activity.get()?.takeIf { !it.isDestroyed }?.let(::apply)
        }
    }

    /**
     * The last argument is true only for a single full-screen window on the default display.
     */
    private fun shouldHide(a: Activity): Boolean = NavigationPolicy.hide(
        enabled, mode(a),
        Settings.Global.getInt(a.contentResolver, "navigation_bar_gesture_hint", -1),
        !a.isInMultiWindowMode && !a.isInPictureInPictureMode &&
            a.display?.displayId == android.view.Display.DEFAULT_DISPLAY,
    )

    private fun apply(a: Activity) {
        if (failed || a.isDestroyed || !recentsClass!!.isInstance(a)) return
        try {
            val controller = a.window.insetsController ?: return
            var state = states[controller]
            if (state == null) {
                // The activity may have got a new controller; move its state over.
                val owned = states.entries.firstOrNull { it.value.activity.get() === a }
                state = owned?.value
                owned?.let { states.remove(it.key) }
                if (state != null) states[controller] = state
            }

            if (!shouldHide(a)) {
                if (state?.active == true) restore(controller, state)
                // Modes 0 and 1 are reported as "buttons-skipped"; any other mode, including -1,
                // is reported as "system".
                if (enabled) diagnostic =
                    if (mode(a) == 0 || mode(a) == 1) "buttons-skipped" else "system"
                return
            }

            // On first hide, the app's current request is taken from the requested-types mask: nav
            // bit set means visible.
            if (state == null) state = State(
                a,
                (requestedTypes!!.invoke(controller) as Int and
                    WindowInsets.Type.navigationBars()) != 0,
                controller.systemBarsBehavior,
            ).also { states[controller] = it }
            // The original behavior is captured only when the state turns active, so later apply
            // calls do not store the swipe behavior this class set.
            if (!state.active) {
                state.nativeBehavior = controller.systemBarsBehavior
                state.active = true
                HookEntry.log("RECENTS_BAR hide; nativeVisible=${state.nativeVisible}")
            }
            // Marks these calls as our own so the show/hide hook does not record them as the app's
            // request.
            ownRequest.set(true)
            try {
                controller.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                controller.hide(WindowInsets.Type.navigationBars())
            } finally {
                ownRequest.remove()
            }
            diagnostic = "hidden"
            // The guard hook only lets gestures through for an activity that has focus.
            if (a.hasWindowFocus()) gestureOwner = WeakReference(a)
        } catch (throwable: Throwable) {
            failed = true
            enabled = false
            gestureOwner = WeakReference(null)
            diagnostic = "error:${throwable.javaClass.simpleName}"
            hooks.forEach { runCatching { it.unhook() } }
            hooks.clear()
            // Each restore runs inside runCatching, so one failing controller does not stop the
            // rest.
            ArrayList(states.entries).forEach { runCatching { restore(it.key, it.value) } }
            HookEntry.log("RECENTS_BAR_DISABLED $throwable")
        }
    }

    private fun restore(controller: WindowInsetsController, state: State) {
        // Makes restore a no-op for inactive states, so repeated calls are harmless.
        if (!state.active) return
        state.active = false
        val activity = state.activity.get()
        if (gestureOwner.get() === activity) gestureOwner = WeakReference(null)
        ownRequest.set(true)
        try {
            controller.systemBarsBehavior = state.nativeBehavior
            // With the activity already collected, the bar is hidden rather than shown.
            val visible = activity != null && NavigationPolicy.restoreVisible(
                state.nativeVisible,
                mode(activity),
                Settings.Global.getInt(
                    activity.contentResolver,
                    "navigation_bar_gesture_hint",
                    -1,
                ),
            )
            if (visible) {
                controller.show(WindowInsets.Type.navigationBars())
            } else {
                controller.hide(WindowInsets.Type.navigationBars())
            }
        } finally {
            ownRequest.remove()
        }
        HookEntry.log("RECENTS_BAR restored native request")
    }

    companion object {
        @JvmStatic
        private fun mode(a: Activity): Int {
            val res = a.resources
            // getIdentifier returns 0 when the resource is missing, which is reported as mode -1.
            val id = res.getIdentifier("config_navBarInteractionMode", "integer", "android")
            return if (id == 0) -1 else res.getInteger(id)
        }
    }

    /**
     * active is true while this class holds the bar hidden; nativeVisible and nativeBehavior hold
     * the app's own request for restore.
     */
    private class State(a: Activity, visible: Boolean, behavior: Int) {
        val activity = WeakReference(a)
        var active = false
        var nativeVisible = visible
        var nativeBehavior = behavior
    }
}
