/*
 * Keeps a recents animation from being finished by command once its gesture heads to the recents
 * screen, and holds it until an event should end it. install resolves each needed field and method
 * by reflection with type checks, then hooks them. The start hook (begin) records a Session keyed
 * both by the animation manager and by its gesture, and forces the gesture's hold flag on. When
 * the gesture later asks to finish while going to recents with the hold still set, the session
 * becomes held and is bound to the recents root view through the live surface. From then on,
 * touches on that root are rebased and checked for navigation swipes, while back keys, task
 * switches, launches, lifecycle changes, screen-off and disabling all lead to release, which
 * restores each hold flag and finishes each manager.
 */
package net.renvezo.oneuihometweaks

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Point
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.os.Message
import android.os.Process
import android.os.SystemClock
import android.view.InputEvent
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.WindowInsets
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.util.WeakHashMap
import net.renvezo.oneuihometweaks.compat.DexSymbols
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredField
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredMethod
import net.renvezo.oneuihometweaks.compat.compatibleField
import net.renvezo.oneuihometweaks.compat.compatibleMethod

/**
 * Hook bodies placed through hook() and the dispatch hook return early when not on the main
 * looper, so on those paths the session maps and flags below are only touched from the main
 * thread.
 */
class RecentsLiveTileHooks {
    /**
     * Body run by hook() once its enabled, failure, thrown-exception and thread checks pass; an
     * exception from it disables the whole feature.
     */
    private fun interface Action {
        fun run(p: ModernHook.Param)
    }

    /**
     * State for one recents animation manager from begin until release or invalidation;
     * originalHold is the gesture's hold flag before begin forced it true, and it is written back
     * when the session ends.
     */
    private class Session(
        val manager: Any,
        val gesture: Any,
        val originalHold: Boolean,
    ) {
        /**
         * Task id passed to start; begin requires it to equal the top running task's id, and it is
         * handed to the surface on bind.
         */
        var taskId = 0
        /**
         * Set once the gesture's finish request arrives while going to recents with the hold still
         * on; most release paths only react to held sessions.
         */
        var held = false
        /**
         * Uptime in milliseconds when held became true; task-stack messages stamped earlier are
         * ignored, so a move-to-front queued before the hold cannot release it.
         */
        var heldAt = 0L
        /**
         * Root view of the recents target; touches, back keys, launches and activity events are
         * matched to the session by identity against it.
         */
        var boundRoot: View? = null
        /**
         * Created in activateSurface only when a usable navigation region exists; while null,
         * touches get no navigation decision.
         */
        var navigation: RecentsNavigationGesture? = null
        /**
         * Key injector copied from mainKeyInjector when the surface is activated; the navigation
         * after-hook sends keys through it.
         */
        var navigationInjector: Any? = null
    }

    private lateinit var callbacks: Field
    private lateinit var action: Field
    private lateinit var managerDisplay: Field
    private lateinit var gestureDisplay: Field
    private lateinit var willGo: Field
    private lateinit var topSource: Field
    private lateinit var topTask: Method
    private lateinit var taskConfig: Method
    private lateinit var windowMode: Method
    private lateinit var activityType: Method
    private lateinit var desktop: Method
    private lateinit var gestureDesktop: Method
    private lateinit var nativeHold: Field
    private lateinit var setHold: Method
    private lateinit var finish: Method
    private lateinit var systemController: Method
    private lateinit var recentTarget: Method
    /**
     * Created in install with a fallback callback; bound for a held session and cleared by every
     * end or release.
     */
    private var surface: RecentsLiveSurface? = null
    private val focus = RecentsFocusClient()
    /**
     * Focus lease per animation manager; each removal is passed to focus.end so a finished
     * manager's lease is ended, and remove yields null when none exists.
     */
    private val focusOwners = WeakHashMap<Any, RecentsFocusClient.Lease>()
    /**
     * Mode after RecentsFocusPolicy.mode; 0 means begin takes no lease.
     */
    private var focusMode = 0
    private lateinit var appPlayer: Field
    private lateinit var taskViewType: Class<*>
    private lateinit var taskId: Method
    private lateinit var taskScene: Method
    private lateinit var recentsType: Class<*>
    private lateinit var inputProxy: Field
    private lateinit var proxyRecents: Field
    private lateinit var proxyHome: Field
    private lateinit var proxySize: Field
    private lateinit var handlerType: Class<*>
    private lateinit var handlerDisplay: Method
    private lateinit var handlerKeyInjector: Method
    private lateinit var injectKey: Method
    private lateinit var gestureType: Class<*>
    /**
     * Captured from the display-0 input handler on a touch-down; activateSurface falls back when
     * it is still null.
     */
    private var mainKeyInjector: Any? = null
    /**
     * Last resumed recents activity, cleared when it pauses or is destroyed; back handling and
     * task-change checks compare against it.
     */
    private var foregroundRecents: Activity? = null
    /**
     * Sessions keyed by animation manager; hooks whose receiver is the manager look their session
     * up here.
     */
    private val sessions = WeakHashMap<Any, Session>()
    /**
     * The same Session objects keyed by gesture, so the requestFinish hooks, whose receiver is the
     * gesture, can find their session.
     */
    private val gestures = WeakHashMap<Any, Session>()
    private val hooks = mutableListOf<ModernHook.Handle>()
    private var context: Context? = null
    private var application: Application? = null
    /**
     * Volatile, so a change from setEnabled or uninstall is seen by hook bodies without further
     * locking.
     */
    private @Volatile var enabled = false
    /**
     * Set by a throwing hook action and never cleared here, which keeps setEnabled from turning
     * the feature back on.
     */
    private @Volatile var failed = false
    /**
     * Simple class name of the failure; once set, setDiagnostic stores error:<name> whatever value
     * it is given.
     */
    private var error: String? = null
    /**
     * Blocks nested release calls while release is finishing managers through hooked methods.
     */
    private var releasing = false
    /**
     * Called after each change of the diagnostic text; a no-op until setStateListener replaces it.
     */
    private var stateChanged: Runnable = Runnable {}

    /**
     * One of off, ready, gesture, held, unavailable, unavailable:<reason> or error:<name>.
     */
    fun diagnostic(): String = _diagnostic
    private var _diagnostic = "unavailable"

    /**
     * A null context throws here before the focus client is reached.
     */
    fun connectFocus(context: Context?) {
        focus.connect(context!!)
    }

    /**
     * Switching modes ends every current lease, as each was taken under the old mode; a value that
     * normalises to the current mode changes nothing.
     */
    fun setFocusMode(mode: Int) {
        val value = RecentsFocusPolicy.mode(mode)
        if (focusMode == value) return
        for (owner in ArrayList(focusOwners.values)) focus.end(owner)
        focusOwners.clear()
        focusMode = value
    }

    fun focusDiagnostic(): String = focus.diagnostic()

    fun setStateListener(callback: Runnable) {
        stateChanged = callback
    }

    /**
     * Example: with error set to IllegalStateException, setDiagnostic("ready") stores
     * error:IllegalStateException; the listener fires only when the stored text actually changes.
     */
    private fun setDiagnostic(value: String) {
        val next = error?.let { "error:$it" } ?: value
        if (next == _diagnostic) return
        _diagnostic = next
        stateChanged.run()
    }

    /**
     * All lookups run before any hook is placed, so a renamed or retyped member throws from field,
     * method or check with nothing hooked yet. The collected methods go to DexEvidence before
     * hooking. Once hooking starts, any throwable uninstalls everything placed so far and is
     * rethrown, wrapped in IllegalStateException when it is not an Exception.
     */
    fun install(app: Context, apk: String, loader: ClassLoader) {
        check(HookCompatibility.isCurrentSupported()) { "Live tile requires renewed OS validation" }
        val recentsManager = type(loader, "com.honeyspace.gesture.recentsanimation.RecentsAnimationManager")
        gestureType = type(loader, "com.honeyspace.gesture.session.AnimationSession")
        callbacks = field(recentsManager, "onStartCallbacks", List::class.java)
        action = field(gestureType, "recentsAnimationAction", type(loader, "com.honeyspace.gesture.recentsanimation.RecentsAnimationAction"))
        managerDisplay = field(recentsManager, "displayId", Integer.TYPE)
        gestureDisplay = field(gestureType, "displayId", Integer.TYPE)
        val topTaskUseCase = type(loader, "com.honeyspace.gesture.usecase.TopTaskUseCase")
        topSource = field(recentsManager, "topTaskUseCase", topTaskUseCase)
        // The OS level picks the top-task method name and whether it and
        // requestFinishRecentAnimation take an extra parameter; the same plan drives both lookups
        // and the call in begin.
        val plan = HookCompatibility.recentsCalls(Build.VERSION.SDK_INT)
        topTask = method(topTaskUseCase, plan.topTaskMethod(), ActivityManager.RunningTaskInfo::class.java,
            *if (plan.topTaskTakesDisplay()) arrayOf<Class<*>>(Integer.TYPE) else emptyArray())
        val windowConfig = type(loader, "android.app.WindowConfiguration")
        val infoReflection = type(loader, "com.honeyspace.common.reflection.TaskInfoReflectionKt")
        taskConfig = method(infoReflection, "getWindowConfiguration", windowConfig, type(loader, "android.app.TaskInfo"))
        windowMode = method(windowConfig, "getWindowingMode", Integer.TYPE)
        activityType = method(windowConfig, "getActivityType", Integer.TYPE)
        desktop = method(recentsManager, "isInDexDisplay", java.lang.Boolean.TYPE)
        gestureDesktop = method(gestureType, "isInDexDisplay", java.lang.Boolean.TYPE)
        nativeHold = field(gestureType, "dontFinishByCommand", java.lang.Boolean.TYPE)
        willGo = field(gestureType, "willGoToRecents", java.lang.Boolean.TYPE)
        setHold = method(gestureType, "setDontFinishByCommand", Void.TYPE, java.lang.Boolean.TYPE)
        finish = method(recentsManager, "finish", Void.TYPE)
        val controllerType = type(loader, "com.honeyspace.sdk.HoneySystemController")
        systemController = method(recentsManager, "getSystemController", controllerType)
        // This helper does not check the return type, so it is checked separately on the next
        // line.
        recentTarget = compatibleMethod(controllerType, "getCurrentRecentTarget")
        check(recentTarget.returnType == View::class.java) { "Recent target changed" }
        val proxyType = type(loader, "com.honeyspace.gesture.inputconsumer.InputConsumerProxy")
        inputProxy = field(recentsManager, "inputConsumerProxy", proxyType)
        proxyRecents = field(proxyType, "sendRecents", java.lang.Boolean.TYPE)
        proxyHome = field(proxyType, "sendLauncher", java.lang.Boolean.TYPE)
        proxySize = field(proxyType, "displaySize", Point::class.java)
        handlerType = type(loader, "com.honeyspace.gesture.GestureInputHandler")
        handlerDisplay = method(handlerType, "getDisplayId", Integer.TYPE)
        val inputHandle = method(handlerType, "inputHandle", Void.TYPE, Integer.TYPE, MotionEvent::class.java)
        val keyInjectorType = type(loader, "com.honeyspace.gesture.keyinject.KeyInjector")
        handlerKeyInjector = method(handlerType, "getKeyInjector", keyInjectorType)
        injectKey = method(keyInjectorType, "injectKey", Void.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE)
        val sendToInputProxy = method(proxyType, "sendToInputProxy", java.lang.Boolean.TYPE,
            InputEvent::class.java)
        appPlayer = field(recentsManager, "appPlayer", type(loader, "com.honeyspace.transition.anim.floating.Player"))
        taskViewType = type(loader, "com.honeyspace.ui.honeypots.tasklist.presentation.TaskView")
        taskId = compatibleMethod(taskViewType, "getFirstTaskId")
        taskScene = compatibleMethod(taskViewType, "getTaskSceneView")
        // The recents view class is taken from the getter's return type; its dispatchTouchEvent is
        // hooked below to see touches on the held recents screen.
        val recentsViewType = compatibleMethod(taskViewType, "getRecentsView").returnType
        val dispatch = compatibleDeclaredMethod(recentsViewType, "dispatchTouchEvent", MotionEvent::class.java)
        dispatch.isAccessible = true
        val start = method(recentsManager, "start", Void.TYPE,
            Integer.TYPE, Point::class.java, java.lang.Boolean.TYPE, java.lang.Boolean.TYPE, java.lang.Boolean.TYPE)
        val needCall = method(recentsManager, "needRecentsActivityCall", java.lang.Boolean.TYPE, java.lang.Boolean.TYPE)
        val requestFinish = method(gestureType, "requestFinishRecentAnimation", Void.TYPE,
            *if (plan.finishTakesToHome()) arrayOf<Class<*>>(java.lang.Boolean.TYPE) else emptyArray())
        val finishController = method(recentsManager, "finishController", Void.TYPE,
            java.lang.Boolean.TYPE, java.lang.Boolean.TYPE)
        val launchTaskHelper = type(loader, "com.honeyspace.gesture.utils.LaunchTaskHelper")
        val launchTask = method(launchTaskHelper, "launchTask", List::class.java, type(loader, "com.honeyspace.sdk.transition.ShellTransition\$TaskInfo"))
        val invalidate = method(recentsManager, "invalidate", Void.TYPE)
        val shellTransitionManager = type(loader, "com.honeyspace.transition.ShellTransitionManager")
        val shellTransitionInfo = type(loader, "com.honeyspace.sdk.transition.ShellTransition\$Info")
        val activityLaunchOptions = method(shellTransitionManager, "getActivityLaunchOptions",
            type(loader, "com.honeyspace.transition.utils.ActivityOptionsWrapper"),
            shellTransitionInfo, type(loader, "com.honeyspace.transition.ShellAnimationRunner"))
        val targetView = compatibleMethod(shellTransitionInfo, "getTargetView")
        val launchOptions = method(shellTransitionManager, "getLaunchOptions",
            type(loader, "com.honeyspace.transition.utils.ActivityOptionsWrapper"),
            shellTransitionInfo, java.lang.Boolean.TYPE, java.lang.Boolean.TYPE, type(loader, "kotlin.jvm.functions.Function0"))
        val recentsActivityType = type(loader, "com.android.quickstep.RecentsActivity")
        val back = compatibleMethod(recentsActivityType, "onBackPressed")
        check(back.returnType == Void.TYPE) { "Back contract changed" }
        recentsType = recentsActivityType
        val taskListenersType = type(loader, "com.android.systemui.shared.system.TaskStackChangeListeners\$Impl")
        val handleTaskMessage = method(taskListenersType, "handleMessage", java.lang.Boolean.TYPE, Message::class.java)
        // Static message code read once from the listener class and compared with each handled
        // message's what.
        val movedToFront = field(taskListenersType, "ON_TASK_MOVED_TO_FRONT", Integer.TYPE).getInt(null)
        val displayId = compatibleField(ActivityManager.RunningTaskInfo::class.java, "displayId")
        // Every method hooked below except dispatch is in this list, together with setHold, which
        // is only invoked.
        val methods = listOf(
            start,
            needCall,
            requestFinish,
            invalidate,
            setHold,
            finish,
            finishController,
            launchTask,
            activityLaunchOptions,
            launchOptions,
            sendToInputProxy,
            handleTaskMessage,
            inputHandle,
        )
        DexEvidence.deoptimizeRecentsLiveCalls(apk, loader, methods)
        try {
            // The callback makes a surface-side problem end every session and leave an unavailable
            // diagnostic.
            surface = RecentsLiveSurface(loader) { fallback("unsupported live surface") }
            // Remembers the key injector of the handler whose display is 0 when a display-0
            // touch-down arrives; later sessions copy it in activateSurface.
            hook(inputHandle, false) { p ->
                if (p.args[0] as Int? == 0 &&
                    (p.args[1] as MotionEvent).actionMasked == MotionEvent.ACTION_DOWN &&
                    handlerDisplay.invoke(p.thisObject) as Int? == 0
                ) {
                    mainKeyInjector = handlerKeyInjector.invoke(p.thisObject)
                }
            }
            // A task moved to front on display 0 releases when a session held at or before the
            // message time and the moved task is not the foreground recents task; one release ends
            // every session, so the loop stops at the first match.
            hook(handleTaskMessage, false) { p ->
                val message = p.args[0] as Message
                val task = message.obj as? ActivityManager.RunningTaskInfo ?: return@hook
                if (message.what != movedToFront || displayId.getInt(task) != 0) return@hook
                for (session in ArrayList(sessions.values)) {
                    val activity = foregroundRecents
                    if (session.held &&
                        message.getWhen() >= session.heldAt &&
                        activity != null &&
                        task.taskId != activity.taskId
                    ) {
                        release("foreground task changed")
                        return@hook
                    }
                }
            }
            // While a session is held, this proxy belongs to its manager and the recents window is
            // its bound root, back key events are swallowed by returning true. Only a finished,
            // non-cancelled up event acts, in a posted runnable that checks the session is still
            // current and the same recents activity is in front, then releases and calls the
            // activity's back handler.
            hook(sendToInputProxy, false) { p ->
                val event = p.args[0] as? KeyEvent ?: return@hook
                if (event.keyCode != KeyEvent.KEYCODE_BACK) return@hook
                val activity = foregroundRecents ?: return@hook
                for (session in ArrayList(sessions.values)) {
                    if (
                        session.held &&
                        inputProxy.get(session.manager) === p.thisObject &&
                        activity.window.decorView === session.boundRoot
                    ) {
                        p.setResult(true)
                        if (event.action == KeyEvent.ACTION_UP && !event.isCanceled) {
                            session.boundRoot!!.post {
                                if (
                                    sessions[session.manager] === session &&
                                    foregroundRecents === activity
                                ) {
                                    release("back key")
                                    try {
                                        back.invoke(activity)
                                    } catch (t: Throwable) {
                                        HookEntry.log("RECENTS_LIVE_BACK_ERROR $t")
                                    }
                                }
                            }
                        }
                        return@hook
                    }
                }
            }
            // begin runs before start, so the session and forced hold flag exist before start's
            // own work runs.
            hook(start, false) { p -> begin(p) }
            // A failed start must not keep its focus lease
            hooks += ModernHook.hookMethod(start, object : ModernHook.Callback() {
                override fun afterHookedMethod(p: ModernHook.Param) {
                    if (p.hasThrowable()) focus.end(focusOwners.remove(p.thisObject))
                }
            })
            // Only the first held session whose bound root is this view's root handles the event,
            // and the method returns after it whether or not anything changed.
            hooks += ModernHook.hookMethod(dispatch, object : ModernHook.Callback() {
                override fun beforeHookedMethod(p: ModernHook.Param) {
                    if (!enabled || failed || Looper.myLooper() != Looper.getMainLooper()) return
                    val view = p.thisObject as View
                    for (session in ArrayList(sessions.values)) {
                        if (!session.held || view.rootView !== session.boundRoot) continue
                        try {
                            val raw = p.args[0] as MotionEvent
                            // rebase returns a new event in local coordinates or null; a new event
                            // replaces the argument and is recycled in afterHookedMethod through
                            // the liveRawEvent extra.
                            var rebase = RecentsLocalMotion.rebase(view, raw)
                            val input = rebase ?: raw
                            val decision = navigation(session, view, input)
                            if (decision.consume()) p.result = true
                            // A command that was not consumed still cancels the gesture for the
                            // view: the rebased event, or a copy of the raw one, is turned into
                            // ACTION_CANCEL before replacing the argument.
                            if (decision.command() != 0) {
                                if (!decision.consume()) {
                                    val cancel = rebase ?: MotionEvent.obtain(raw)
                                    cancel.action = MotionEvent.ACTION_CANCEL
                                    rebase = cancel
                                }
                                // Session and key are carried to afterHookedMethod so the key is
                                // acted on after dispatch completes.
                                p.setObjectExtra("liveNavigationHome", session)
                                p.setObjectExtra("liveNavigationKey", decision.command())
                            }
                            rebase?.let {
                                p.setObjectExtra("liveRawEvent", it)
                                p.args[0] = it
                                if (it.actionMasked == MotionEvent.ACTION_DOWN) {
                                    HookEntry.log(
                                        "RECENTS_LIVE_INPUT_REBASED local=${it.x},${it.y} raw=${it.rawX},${it.rawY}",
                                    )
                                }
                            }
                        } catch (t: Throwable) {
                            // A failure while rebasing or deciding ends the hold instead of
                            // disabling the feature, since this catch is not the one in hook().
                            HookEntry.log("RECENTS_LIVE_INPUT_ERROR $t")
                            release("input axes changed")
                        }
                        return
                    }
                }

                // Posting lets the dispatch unwind before release; the runnable re-checks that the
                // session is still current and held, as release may have run in between. Home goes
                // through the session's injector; back goes to the recents activity when one is in
                // front and is injected otherwise.
                override fun afterHookedMethod(p: ModernHook.Param) {
                    (p.getObjectExtra("liveNavigationHome") as? Session)?.let {
                        if (sessions[it.manager] === it && it.held) it.boundRoot!!.post {
                            if (sessions[it.manager] !== it || !it.held) return@post
                            val injector = it.navigationInjector
                            val key = p.getObjectExtra("liveNavigationKey") as Int
                            val activity = foregroundRecents
                            release(
                                if (key == KeyEvent.KEYCODE_HOME)
                                    "native navigation home" else "native navigation back",
                            )
                            try {
                                if (key == KeyEvent.KEYCODE_BACK && activity != null) {
                                    back.invoke(activity)
                                } else injectKey.invoke(injector, key, Process.myUid() / 100_000, 0)
                            } catch (t: Throwable) {
                                HookEntry.log("RECENTS_LIVE_NAVIGATION_ERROR $t")
                            }
                        }
                    }
                    (p.getObjectExtra("liveRawEvent") as? MotionEvent)?.recycle()
                }

                private fun inspectSession(owner: RecentsLiveTileHooks, session: Session) {
                    if (owner.sessions[session.manager] !== session) return
                    try {
                        owner.inspect(session)
                    } catch (t: Throwable) {
                        HookEntry.log("RECENTS_LIVE_INSPECT_ERROR $t")
                    }
                }
            })
            // For a manager with a session, a result is forced to true whenever the argument is
            // not true.
            hook(needCall, true) { p ->
                if (sessions.containsKey(p.thisObject) && p.args[0] != true) p.result = true
            }
            // Before the finish request: when the gesture is not going to recents, its manager's
            // lease ends now, since no hold will follow.
            hook(requestFinish, false) { p ->
                val session = gestures[p.thisObject] ?: return@hook
                if (!willGo.getBoolean(session.gesture)) focus.end(focusOwners.remove(session.manager))
            }
            // Any finish of the manager ends its lease.
            hook(finish, false) { p ->
                focus.end(focusOwners.remove(p.thisObject))
            }
            hook(finishController, false) { p ->
                focus.end(focusOwners.remove(p.thisObject))
            }
            // Launching a task ends every lease, not only one manager's.
            hook(launchTask, false) {
                for (lease in ArrayList(focusOwners.values)) focus.end(lease)
                focusOwners.clear()
            }
            // After the finish request, the session becomes held only when the gesture still goes
            // to recents and its hold flag is still set; a repeated request on a held session
            // changes nothing.
            hook(requestFinish, true) { p ->
                val session = gestures[p.thisObject] ?: return@hook
                if (willGo.getBoolean(session.gesture) &&
                    nativeHold.getBoolean(session.gesture)
                ) {
                    if (!session.held) {
                        setDiagnostic("held")
                        session.held = true
                        session.heldAt = SystemClock.uptimeMillis()
                        // Taken from the controller's current recent target; activateSurface reads
                        // it again and stores it after a successful bind.
                        session.boundRoot = recentTarget.invoke(systemController.invoke(session.manager)) as View?
                        HookEntry.log("RECENTS_LIVE_HELD native controller retained")
                        activateSurface(session)
                    }
                }
            }
            // A launch from recents releases only when the launch's target view sits under a held
            // session's bound root.
            hook(launchOptions, false) { p ->
                releaseForLaunch(targetView, p.args[0], "recents app launch")
            }
            hook(activityLaunchOptions, false) { p ->
                releaseForLaunch(targetView, p.args[0], "recents task launch")
            }
            // The lease ends before the host's invalidate runs; the after-hook then drops the
            // session and restores its hold flag.
            hook(invalidate, false) { p -> focus.end(focusOwners.remove(p.thisObject)) }
            hook(invalidate, true) { p -> end(sessions.remove(p.thisObject)) }
            context = app
            // Lifecycle callbacks need the Application; any other context aborts install and
            // unhooks everything.
            val lateApplication = app as? Application
                ?: throw IllegalStateException("Attached Application required")
            application = lateApplication
            lateApplication.registerActivityLifecycleCallbacks(lifecycle)
            // Screen-off broadcasts end every session; the receiver is registered as not exported.
            app.registerReceiver(
                screenOff,
                IntentFilter(Intent.ACTION_SCREEN_OFF),
                Context.RECEIVER_NOT_EXPORTED,
            )
            setDiagnostic("off")
            HookEntry.log("RECENTS_LIVE_READY native orientation lifecycle 0.11")
        } catch (t: Throwable) {
            uninstall()
            throw if (t is Exception) t else IllegalStateException(t)
        }
    }

    /**
     * A null target view returns at once; otherwise the first held session sharing the target's
     * root view triggers a release that ends all sessions.
     */
    private fun releaseForLaunch(targetView: Method, target: Any?, reason: String) {
        val root = targetView.invoke(target) as View? ?: return
        val activeRoot = root.rootView
        for (session in ArrayList(sessions.values)) {
            if (session.held && session.boundRoot != null && activeRoot === session.boundRoot) {
                release(reason)
                return
            }
        }
    }

    /**
     * With a root, the navigation strip must be positive and under a tenth of the root height: a
     * 2400-pixel root accepts 1 to 239 pixels, and 240 or more falls back. The detector gets the
     * root size, the left and right system-gesture insets, the strip height and the touch slop; a
     * constructor IllegalArgumentException or a missing key injector also falls back. Binding is
     * tried even when root is null, and boundRoot is stored only after it succeeds.
     */
    private fun activateSurface(session: Session) {
        val root = recentTarget.invoke(systemController.invoke(session.manager)) as View?
        if (root != null) {
            val navigation = navigationBottom(root)
            if (navigation <= 0 || navigation >= root.height * 0.1f) {
                fallback("native navigation region unavailable")
                return
            }
            val insets = root.rootWindowInsets
                .getInsetsIgnoringVisibility(WindowInsets.Type.systemGestures())
            HookEntry.log("RECENTS_LIVE_NAVIGATION_REGIONS $insets bottom=$navigation")
            try {
                session.navigation = RecentsNavigationGesture(
                    root.width,
                    root.height,
                    insets.left,
                    insets.right,
                    navigation,
                    ViewConfiguration.get(root.context).scaledTouchSlop,
                )
            } catch (_: IllegalArgumentException) {
                fallback("native back region unavailable")
                return
            }
            session.navigationInjector = mainKeyInjector
            if (session.navigationInjector == null) {
                fallback("native home navigation unavailable")
                return
            }
        }
        if (!surface!!.bind(session.manager, root, session.taskId)) {
            fallback("unsupported live binding")
            return
        }
        session.boundRoot = root
    }

    /**
     * Without a detector this returns NONE. Otherwise the point is mapped into screen space with
     * the view's global matrix; for example a touch at local (10, 20) in a view offset by (0,
     * 2200) reaches the detector as (10, 2220).
     */
    private fun navigation(
        session: Session,
        view: View,
        event: MotionEvent,
    ): RecentsNavigationGesture.Decision {
        if (session.navigation == null) return RecentsNavigationGesture.NONE
        val point = floatArrayOf(event.x, event.y)
        with(Matrix()) {
            view.transformMatrixToGlobal(this)
            mapPoints(point)
        }
        return session.navigation!!.event(
            event.downTime,
            event.actionMasked,
            event.pointerCount,
            point[0],
            point[1],
        )
    }

    /**
     * Matches the activity's decor view against each held session's bound root; the first match
     * releases every session.
     */
    private fun releaseActivity(activity: Activity, reason: String) {
        val root = activity.window?.decorView ?: return
        for (session in ArrayList(sessions.values)) {
            if (session.held && session.boundRoot === root) {
                release(reason)
                return
            }
        }
    }

    /**
     * Tracks only a plain start: gesture navigation on, start arguments 2 to 4 not true, manager
     * on display 0 with isInDexDisplay false, no existing session, and argument 0 equal to the top
     * task's id. That task must be on display 0, belong to this process's user, and have windowing
     * mode 1 and activity type 1; any other case returns without a session.
     */
    private fun begin(p: ModernHook.Param) {
        val source = context!!
        if (!NavigationPolicy.gestures(source) ||
            p.args[2] == true || p.args[3] == true || p.args[4] == true ||
            managerDisplay.getInt(p.thisObject) != 0 ||
            true == desktop.invoke(p.thisObject) ||
            sessions.containsKey(p.thisObject)
        ) return
        val top = topSource.get(p.thisObject)
        val task = (if (topTask.parameterCount == 0)
            topTask.invoke(top)
        else topTask.invoke(top, managerDisplay.getInt(p.thisObject))) ?: return
        val topId = compatibleField(task.javaClass, "taskId").getInt(task)
        if (p.args[0] as Int? != topId ||
            compatibleField(task.javaClass, "displayId").getInt(task) != 0 ||
            compatibleField(task.javaClass, "userId").getInt(task) != Process.myUid() / 100_000
        ) return
        val config = taskConfig.invoke(null, task) ?: return
        if (windowMode.invoke(config) as Int? != 1 || activityType.invoke(config) as Int? != 1) return
        // The gesture is found by scanning every instance field of each start callback for a
        // gestureType value whose action field points back at this manager; two different matches
        // throw, which disables the feature through hook().
        val items = callbacks.get(p.thisObject) as MutableList<*>
        var gesture: Any? = null
        for (item in items) {
            for (property in item!!.javaClass.declaredFields) {
                if (Modifier.isStatic(property.modifiers)) continue
                property.isAccessible = true
                val value = property.get(item) ?: continue
                if (!gestureType.isInstance(value) || action.get(value) !== p.thisObject) continue
                check(gesture == null || gesture === value) { "Ambiguous live gesture owner" }
                gesture = value
            }
        }
        if (gesture == null ||
            0 != gestureDisplay.getInt(gesture) ||
            true == gestureDesktop.invoke(gesture)
        ) return
        // The gesture's hold flag is saved before being forced true, so end and release can
        // restore it.
        val session = Session(p.thisObject!!, gesture, nativeHold.getBoolean(gesture))
        session.taskId = p.args[0] as Int
        // A lease is taken only in a non-zero focus mode, and stored only when focus.begin returns
        // one.
        if (focusMode != 0) {
            focus.begin(session.taskId, focusMode)?.let { focusOwners[p.thisObject] = it }
        }
        sessions[p.thisObject] = session
        gestures[gesture] = session
        setHold.invoke(gesture, true)
        setDiagnostic("gesture")
        HookEntry.log("RECENTS_LIVE_BEGIN native transient recents")
    }

    private fun inspect(session: Session) {
        val proxy = inputProxy.get(session.manager)
        val root = recentTarget.invoke(systemController.invoke(session.manager)) as View?
        HookEntry.log(
            "RECENTS_LIVE_STATE recentsInput=${proxyRecents.getBoolean(proxy)} " +
                "homeInput=${proxyHome.getBoolean(proxy)} " +
                "inputSize=${proxySize.get(proxy)} " +
                "player=${appPlayer.get(session.manager) != null} " +
                "root=${root?.let { "${it.width}x${it.height}" }}",
        )
        root?.let { inspectCards(it, 0) }
    }

    private fun inspectCards(view: View, depth: Int) {
        if (depth > 32) return
        if (taskViewType.isInstance(view)) {
            val scene = taskScene.invoke(view) as View?
            val place = IntArray(2)
            scene?.getLocationOnScreen(place)
            var snapshot = ""
            if (scene != null) {
                val data = compatibleMethod(scene.javaClass, "getTaskSceneData")
                    .invoke(scene) as MutableList<*>
                for (item in data) {
                    val bitmap = compatibleMethod(item!!.javaClass, "getThumbnail").invoke(item) as? Bitmap
                    snapshot += " snapshot=${bitmap?.let { "${it.width}x${it.height}" } ?: "none"}" +
                        " rotation=${compatibleMethod(item.javaClass, "getRotation").invoke(item)}" +
                        " real=${compatibleMethod(item.javaClass, "isRealSnapshot").invoke(item)}" +
                        " locked=${compatibleMethod(item.javaClass, "getAppLocked").invoke(item)}"
                }
                snapshot += " contextRotation=${scene.context.display.rotation}" +
                    " rootRotation=${scene.rootView.display.rotation}"
            }
            HookEntry.log(
                "RECENTS_LIVE_CARD id=${taskId.invoke(view)} visible=${view.visibility} " +
                    "alpha=${view.alpha} scene=${scene?.let { "${place[0]},${place[1]} ${it.width}x${it.height}" }}" +
                    snapshot,
            )
            return
        }
        if (view is ViewGroup) for (index in 0 until view.childCount) {
            inspectCards(view.getChildAt(index), depth + 1)
        }
    }

    /**
     * Called after invalidate with the session already removed from sessions; it ends the lease,
     * clears the surface, drops the gesture mapping and restores the hold flag, but unlike release
     * does not call finish.
     */
    private fun end(session: Session?) {
        session ?: return
        focus.end(focusOwners.remove(session.manager))
        surface?.clear()
        gestures.remove(session.gesture)
        setHold.invoke(session.gesture, session.originalHold)
        setDiagnostic(if (enabled) "ready" else "off")
        HookEntry.log("RECENTS_LIVE_END native invalidation")
    }

    /**
     * Ends every session at once, whatever the reason. Leases go first, then the surface, then
     * each gesture's hold flag is restored and its manager finished, and a failure on one session
     * is logged while the rest continue. releasing blocks nested calls during finish and is reset
     * in finally. With no sessions it only refreshes the diagnostic.
     */
    private fun release(reason: String) {
        if (releasing) return
        if (sessions.isEmpty()) {
            setDiagnostic(if (enabled) "ready" else "off")
            return
        }
        for (lease in ArrayList(focusOwners.values)) focus.end(lease)
        focusOwners.clear()
        releasing = true
        surface?.clear()
        try {
            for (session in ArrayList(sessions.values)) {
                try {
                    setHold.invoke(session.gesture, session.originalHold)
                    finish.invoke(session.manager)
                } catch (t: Throwable) {
                    HookEntry.log("RECENTS_LIVE_RELEASE_ERROR $t")
                }
            }
            sessions.clear()
            gestures.clear()
            setDiagnostic(if (enabled) "ready" else "off")
            HookEntry.log("RECENTS_LIVE_RELEASE $reason")
        } finally {
            releasing = false
        }
    }

    /**
     * The unavailable text is set after release has set ready or off, so the reason stays visible
     * unless an error is recorded.
     */
    private fun fallback(reason: String) {
        release(reason)
        setDiagnostic("unavailable:$reason")
    }

    /**
     * With nothing hooked the feature stays off and unavailable. After a failure it cannot be
     * enabled again; disabling releases any hold, and enabling with no sessions reports ready.
     */
    fun setEnabled(value: Boolean) {
        if (hooks.isEmpty()) {
            enabled = false
            setDiagnostic("unavailable")
            return
        }
        val next = value && !failed
        if (next == enabled) return
        enabled = next
        if (!enabled) {
            release("disabled")
        } else if (sessions.isEmpty()) {
            setDiagnostic("ready")
        }
    }

    /**
     * True only with no sessions, no release in progress and no recents activity in front.
     */
    internal fun idleForHotReload() = sessions.isEmpty() && !releasing && foregroundRecents == null

    /**
     * enabled is cleared first so release reports off and hook bodies stop acting; release runs
     * before unhooking so held gestures get their hold flag back and managers are finished.
     * runCatching keeps a failing unhook or unregister from stopping the remaining cleanup.
     */
    fun uninstall() {
        enabled = false
        release("uninstall")
        for (hook in hooks) runCatching { hook.unhook() }
        hooks.clear()
        surface?.let {
            it.uninstall()
            surface = null
        }
        context?.let { runCatching { it.unregisterReceiver(screenOff) } }
        context = null
        application?.let { it.unregisterActivityLifecycleCallbacks(lifecycle); application = null }
        foregroundRecents = null
        mainKeyInjector = null
    }

    /**
     * Runs action before or after the method according to after, skipping it when disabled,
     * failed, when the original threw, or off the main looper. A throwing action marks the feature
     * failed, records the error name and uninstalls every hook.
     */
    private fun hook(method: Method, after: Boolean, action: Action) {
        hooks += ModernHook.hookMethod(method, object : ModernHook.Callback() {
            override fun beforeHookedMethod(p: ModernHook.Param) {
                if (!after) run(p)
            }

            override fun afterHookedMethod(p: ModernHook.Param) {
                if (after) run(p)
            }

            fun run(p: ModernHook.Param) {
                if (!enabled || failed || p.hasThrowable() || Looper.myLooper() != Looper.getMainLooper()) return
                try {
                    action.run(p)
                } catch (t: Throwable) {
                    failed = true
                    error = t.javaClass.simpleName
                    uninstall()
                    setDiagnostic("error:${t.javaClass.simpleName}")
                    HookEntry.log("RECENTS_LIVE_DISABLED $t")
                }
            }
        })
    }

    /**
     * Resuming a recents activity records it as foreground; resuming anything else releases when a
     * session is held. Pause, stop and destroy release when the activity's window is a held
     * session's bound root.
     */
    private val lifecycle = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityResumed(activity: Activity) {
            if (recentsType.isInstance(activity)) foregroundRecents = activity
            if (!recentsType.isInstance(activity) && sessions.values.any { it.held }) {
                release("other activity resumed")
            }
        }

        override fun onActivityPaused(activity: Activity) {
            releaseActivity(activity, "recents paused")
            if (foregroundRecents === activity) foregroundRecents = null
        }

        override fun onActivityStopped(activity: Activity) {
            releaseActivity(activity, "recents stopped")
        }

        override fun onActivityDestroyed(activity: Activity) {
            releaseActivity(activity, "recents destroyed")
            if (foregroundRecents === activity) foregroundRecents = null
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

        override fun onActivityStarted(activity: Activity) {}

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    }

    /**
     * Turning the screen off ends any hold.
     */
    private val screenOff = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            if (Intent.ACTION_SCREEN_OFF == intent.action) release("screen off")
        }
    }

    companion object {
        @JvmStatic
        private fun type(l: ClassLoader, n: String) = DexSymbols.findClass(n, false, l)

        /**
         * Fails install with the field name when the declared type differs, then makes the field
         * accessible.
         */
        @JvmStatic
        private fun field(c: Class<*>, n: String, t: Class<*>): Field =
            compatibleDeclaredField(c, n).also { check(it.type == t) { "Live field changed: $n" } }.apply { isAccessible = true }

        /**
         * Parameter types select the overload; a different return type fails install with the
         * method name, and the method is made accessible.
         */
        @JvmStatic
        private fun method(c: Class<*>, n: String, t: Class<*>, vararg p: Class<*>): Method =
            compatibleDeclaredMethod(c, n, *p).also { check(it.returnType == t) { "Live method changed: $n" } }.apply { isAccessible = true }

        /**
         * Bottom inset of the navigation bars and mandatory gesture areas combined, visible or
         * not; 0 when the root has no insets attached, which activateSurface treats as
         * unavailable.
         */
        @JvmStatic
        private fun navigationBottom(root: View): Int {
            return root.rootWindowInsets?.getInsetsIgnoringVisibility(
                WindowInsets.Type.navigationBars() or WindowInsets.Type.mandatorySystemGestures(),
            )?.bottom ?: 0
        }
    }
}
