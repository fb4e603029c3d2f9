/*
 * Hooks a launcher's folder and screen-manager methods through reflection to change how an open
 * folder closes on a Home request or after an app launch. install picks class and member names
 * from FolderContracts for the running SDK, resolves them with DexSymbols, checks their return
 * types, and only then installs the hooks; if anything fails, it removes every hook already
 * placed. Two thread-local values pass state between hooks: homeCloseRequested is set by the
 * key-policy and launcher onNewIntent hooks, and preparedHomeClose is set when a timed close
 * animation is prepared. The gotoScreen hook reads both to either drop the jump home or replace it
 * with an animated one. configure switches behaviour, and any error inside a hook sets failed,
 * after which the hooks stop acting.
 */
package net.renvezo.oneuihometweaks

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Looper
import android.view.View
import java.lang.reflect.Method
import kotlin.jvm.JvmStatic
import net.renvezo.oneuihometweaks.ModernHook.Callback
import net.renvezo.oneuihometweaks.ModernHook.Handle
import net.renvezo.oneuihometweaks.ModernHook.Param
import net.renvezo.oneuihometweaks.ModernHook.deoptimize
import net.renvezo.oneuihometweaks.ModernHook.hookMethod
import net.renvezo.oneuihometweaks.compat.DexSymbols
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredField
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredMethod
import net.renvezo.oneuihometweaks.compat.compatibleField
import net.renvezo.oneuihometweaks.compat.compatibleMethod
import net.renvezo.oneuihometweaks.compat.compatibleName

class FolderHooks {
    /**
     * Handles of installed hooks, kept so a failed install can undo the ones already placed.
     */
    private val hooks = mutableListOf<Handle>()
    /**
     * Counters shown by diagnostic and trace; they only change after active() has confirmed the
     * main looper.
     */
    private var geometryRefreshes = 0L
    private var animatedHomeCloses = 0L
    private var preservedHomeCloses = 0L
    /**
     * Read through active() on every hooked call and written by configure.
     */
    @Volatile private var enabled = false
    /**
     * When true, folder closes after a launch are left alone and Home closes are reworked; when
     * false, the close-target hook sends the manager to a normal screen instead.
     */
    @Volatile private var returnToFolder = true
    /**
     * Set around this class's own gotoScreen and animated calls so the close-target and gotoScreen
     * hooks ignore them instead of re-entering.
     */
    private var ownRequest = false
    /**
     * Set by disable and never cleared, so one error stops the hooks until the process restarts.
     */
    private var failed = false
    /**
     * True only while a key-policy or launcher onNewIntent call counts as a Home request; both
     * hooks restore the previous value afterwards, so nested calls unwind correctly.
     */
    private val homeCloseRequested = ThreadLocal.withInitial { false }
    /**
     * Holds the manager whose close animation was prepared with a positive duration during a Home
     * request.
     */
    private val preparedHomeClose = ThreadLocal<Any?>()
    private lateinit var isOpen: Method
    private lateinit var currentState: Method
    private lateinit var goTo: Method
    private lateinit var animate: Method
    /**
     * Singleton state objects, compared by identity in the hooks.
     */
    private lateinit var homeNormal: Any
    private lateinit var appsNormal: Any
    private var diagnostic = "unavailable"

    fun install(loader: ClassLoader) {
        // Class and member names that differ between SDK levels come from this contract object.
        val contracts = FolderContracts.forSdk(Build.VERSION.SDK_INT)
        val manager = DexSymbols.findClass(contracts.manager(), false, loader)
        val animator = DexSymbols.findClass(contracts.animator(), false, loader)
        val honeyState = DexSymbols.findClass("com.honeyspace.sdk.HoneyState", false, loader)
        val closeKey = DexSymbols.findClass("com.honeyspace.sdk.transition.CloseTarget\$Key", false, loader)
        val launcher = DexSymbols.findClass("com.sec.android.app.launcher.Launcher", false, loader)
        homeNormal = singleton(loader, "HomeScreen\$Normal")
        appsNormal = singleton(loader, "AppScreen\$Normal")
        currentState = compatibleMethod(manager, "getCurrentHoneyScreenState")
        goTo = compatibleDeclaredMethod(manager, "gotoScreen", honeyState)
        isOpen = compatibleMethod(manager, "isOpenFolderMode")
        animate = compatibleDeclaredMethod(
            manager,
            "gotoScreenWithAnimation",
            honeyState,
            java.lang.Float.TYPE,
            java.lang.Boolean.TYPE,
            java.lang.Boolean.TYPE,
            java.lang.Boolean.TYPE,
            java.lang.Boolean.TYPE,
            java.lang.Boolean.TYPE,
            java.lang.Long.TYPE,
            java.lang.Float.TYPE,
        )
        val target = compatibleDeclaredMethod(manager, "findCloseAnimationTarget", closeKey)
        val prepare = compatibleDeclaredMethod(
            animator,
            contracts.prepare(),
            java.lang.Long.TYPE,
            java.lang.Boolean.TYPE,
        )
        val resetGeometry = compatibleDeclaredMethod(animator, contracts.resetGeometry())
        val viewModelField = compatibleDeclaredField(animator, contracts.viewModelField())
        val viewModelType = checkNotNull(viewModelField.type)
        val managerGetter = compatibleMethod(viewModelType, contracts.managerGetter())
        val launcherOnNewIntent = compatibleDeclaredMethod(launcher, "onNewIntent", Intent::class.java)
        val keyPolicyOwner = contracts.homeKeyPolicyOwner()
        // Optional; when the contract names no owner, only the launcher onNewIntent hook can mark
        // a Home request.
        val keyPolicy = keyPolicyOwner?.let {
            compatibleDeclaredMethod(DexSymbols.findClass(it, false, loader), "handleKeyPolicy", Intent::class.java)
        }
        val rootView = keyPolicy?.let { compatibleMethod(it.declaringClass, "getRootView") }
        // Non-null exactly when keyPolicy is, which the checkNotNull before hooking relies on.
        val windowOnNewIntent = keyPolicy?.declaringClass?.let {
            compatibleDeclaredMethod(
                it,
                "onNewIntent",
                Intent::class.java,
            )
        }
        keyPolicy?.let {
            check(
                it.returnType == java.lang.Boolean.TYPE &&
                    View::class.java.isAssignableFrom(checkNotNull(rootView).returnType),
            ) { "Folder Home key policy contract changed" }
        }
        // Both checks throw before any hook is placed, so a changed contract leaves the launcher
        // untouched.
        check(
            Activity::class.java.isAssignableFrom(launcher) &&
                isOpen.returnType == java.lang.Boolean.TYPE &&
                prepare.returnType == java.lang.Void.TYPE &&
                resetGeometry.returnType == java.lang.Void.TYPE &&
                DexSymbols.findClass("com.honeyspace.sdk.HoneyScreenManager", false, loader)
                    .isAssignableFrom(managerGetter.returnType),
        ) { "Folder contract changed" }
        // Opened up because the hooks call these members reflectively on launcher objects.
        viewModelField.isAccessible = true
        managerGetter.isAccessible = true
        resetGeometry.isAccessible = true
        try {
            if (keyPolicy != null) {
                deoptimize(checkNotNull(windowOnNewIntent))
                // Marks a Home key press on a visible home window for the duration of the key policy call.
                hooks += hookMethod(keyPolicy, object : Callback() {
                    override fun beforeHookedMethod(param: Param) {
                        // Saves the current thread-local values in the call's extras so
                        // afterHookedMethod can restore them, then clears the prepared close so a
                        // new Home press starts fresh.
                        param.setObjectExtra("previousFolderHomeScope", homeCloseRequested.get())
                        param.setObjectExtra("previousPreparedHomeClose", preparedHomeClose.get())
                        preparedHomeClose.remove()
                        if (!active()) return
                        try {
                            val intent = param.args[0] as? Intent
                            val root = checkNotNull(rootView).invoke(param.thisObject) as? View
                            // The fourth argument is true if the intent has an action or at least
                            // one category; for example, a Home-key intent with action MAIN whose
                            // root view is shown and focused passes true for all four.
                            homeCloseRequested.set(
                                FolderHomePolicy.isVisibleHomeRequest(
                                    intent?.getBooleanExtra("android.intent.extra.FROM_HOME_KEY", false) == true,
                                    root != null && root.isShown && root.windowVisibility == View.VISIBLE,
                                    root != null && root.hasWindowFocus(),
                                    intent?.action != null || !intent?.categories.isNullOrEmpty(),
                                ),
                            )
                        } catch (t: Throwable) {
                            disable(t)
                        }
                    }

                    override fun afterHookedMethod(param: Param) {
                        // Runs even when the before step returned early, restoring the values
                        // saved before it.
                        homeCloseRequested.set(param.getObjectExtra("previousFolderHomeScope") == true)
                        preparedHomeClose.set(param.getObjectExtra("previousPreparedHomeClose"))
                    }
                })
            }
            // Leaves the open folder for the normal screen after an app launch when folders are not kept.
            hooks += hookMethod(target, object : Callback() {
                override fun beforeHookedMethod(param: Param) {
                    if (!active() || ownRequest) return
                    try {
                        // Does nothing unless a folder is open and folders are not being kept.
                        if (isOpen.invoke(param.thisObject) != true || returnToFolder) return
                        // A current state whose class name contains ".AppScreen$" returns to the
                        // apps screen; any other state returns to the home screen.
                        val screen = if (
                            compatibleName(currentState.invoke(param.thisObject)!!.javaClass).contains(".AppScreen\$")
                        ) {
                            appsNormal
                        } else {
                            homeNormal
                        }
                        ownRequest = true
                        try {
                            goTo.invoke(param.thisObject, screen)
                        } finally {
                            ownRequest = false
                        }
                        diagnostic = "home after folder launch"
                    } catch (t: Throwable) {
                        disable(t)
                    }
                }
            })
            // Refreshes the close geometry before the native folder close animation is prepared.
            hooks += hookMethod(prepare, object : Callback() {
                override fun beforeHookedMethod(param: Param) {
                    // args[0] is the animation duration in a long and args[1] a flag; calls with
                    // the flag set are left as they are.
                    if (!active() || !returnToFolder || param.args[1] == true) return
                    try {
                        val manager = managerGetter.invoke(viewModelField.get(param.thisObject)) ?: return
                        // Records the manager only for a Home request with a positive duration; a
                        // duration of 0 leaves preparedHomeClose unset.
                        if (
                            homeCloseRequested.get() == true &&
                            param.args[0] as Long > 0L
                        ) {
                            preparedHomeClose.set(manager)
                        }
                        // Runs for every qualifying prepare, whether or not a Home close was
                        // recorded.
                        resetGeometry.invoke(param.thisObject)
                        geometryRefreshes += 1
                        diagnostic = "native close geometry refreshed"
                        trace("geometry", "duration=${param.args[0]}")
                    } catch (t: Throwable) {
                        disable(t)
                    }
                }
            })
            hooks += hookMethod(launcherOnNewIntent, object : Callback() {
                override fun beforeHookedMethod(param: Param) {
                    // Marks a Home request only when hooks are active, the launcher has window
                    // focus, and the intent is ACTION_MAIN with CATEGORY_HOME.
                    val intent = param.args[0] as Intent?
                    param.setObjectExtra("folderHomeFocused", homeCloseRequested.get())
                    homeCloseRequested.set(
                        active() &&
                            (param.thisObject as Activity).hasWindowFocus() &&
                            intent != null &&
                            Intent.ACTION_MAIN == intent.action &&
                            intent.hasCategory(Intent.CATEGORY_HOME),
                    )
                }

                override fun afterHookedMethod(param: Param) {
                    // Restores the value saved before the call.
                    homeCloseRequested.set(param.getObjectExtra("folderHomeFocused") == true)
                }
            })
            // Replaces an instant jump home during a Home request with the animated folder close.
            hooks += hookMethod(goTo, object : Callback() {
                override fun beforeHookedMethod(param: Param) {
                    if (!active() || !returnToFolder || ownRequest) return
                    // Only a Home request aimed at the exact homeNormal instance is reworked.
                    if (homeCloseRequested.get() != true || param.args[0] !== homeNormal) return
                    try {
                        // The policy receives the recorded manager, this manager, and whether the
                        // state is already homeNormal; when it agrees, null is returned in place
                        // of the jump and the prepared native close keeps running.
                        if (FolderHomePolicy.preservesPreparedClose(
                                preparedHomeClose.get(),
                                param.thisObject,
                                currentState.invoke(param.thisObject) === homeNormal,
                            )
                        ) {
                            param.setResult(null)
                            preservedHomeCloses += 1
                            diagnostic = "native folder close preserved"
                            trace("preserved_home", "nativeCloseAlreadyPrepared=true")
                            return
                        }
                        // With no folder open, the original gotoScreen runs unchanged.
                        if (isOpen.invoke(param.thisObject) != true) return
                        ownRequest = true
                        try {
                            // Animated move to homeNormal with a 350 ms duration, the value
                            // reported by the trace line below.
                            animate.invoke(
                                param.thisObject,
                                homeNormal,
                                0.0f,
                                true,
                                true,
                                false,
                                false,
                                true,
                                350L,
                                -1.0f,
                            )
                        } finally {
                            ownRequest = false
                        }
                        // Returns null in place of the instant jump, since the animated call has
                        // already moved the screen.
                        param.setResult(null)
                        animatedHomeCloses += 1
                        diagnostic = "native animated home gesture"
                        trace("focused_home", "nativeDuration=350")
                    } catch (t: Throwable) {
                        disable(t)
                    }
                }
            })
            diagnostic = "ready"
            HookEntry.log("FOLDER_HOOKS_READY sdk=${Build.VERSION.SDK_INT}")
        } catch (error: Throwable) {
            // Undoes partial installation, so either every hook is in place or none is.
            hooks.forEach(Handle::unhook)
            hooks.clear()
            // Exceptions are rethrown as they are, while Errors are wrapped in an
            // IllegalStateException.
            throw if (error is Exception) error else IllegalStateException(error)
        }
    }

    /**
     * Takes effect on the next hooked call, since every hook reads these flags through active().
     */
    fun configure(active: Boolean, keepFolder: Boolean) {
        enabled = active
        returnToFolder = keepFolder
    }

    /**
     * Failure takes precedence over off; otherwise it reports the last event and the counters, for
     * example "ready; geometry=2; home=1; preserved=0".
     */
    fun diagnostic(): String {
        if (failed) return "stopped after error"
        if (!enabled) return "off"
        return "$diagnostic; geometry=$geometryRefreshes; " +
            "home=$animatedHomeCloses; preserved=$preservedHomeCloses"
    }

    /**
     * Hooked calls on any thread but the main one are ignored, so the counters and ownRequest are
     * only touched there.
     */
    private fun active(): Boolean =
        enabled && !failed && Looper.myLooper() == Looper.getMainLooper()

    /**
     * Only logs and sets the flag; installed hooks stay in place but do nothing afterwards.
     */
    private fun disable(error: Throwable) {
        failed = true
        HookEntry.log("FOLDER_DISABLED $error")
    }

    private fun trace(event: String, detail: String) {
        HookEntry.log(
            "FOLDER_CLOSE event=$event $detail geometry=$geometryRefreshes " +
                "home=$animatedHomeCloses",
        )
    }

    companion object {
        @JvmStatic
        private fun singleton(loader: ClassLoader, name: String): Any =
            compatibleField(DexSymbols.findClass("com.honeyspace.sdk.$name", false, loader), "INSTANCE").get(null)
    }
}
