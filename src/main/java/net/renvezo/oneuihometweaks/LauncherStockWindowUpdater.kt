/*
 * Hooks the stock launcher's static top-window updater lambda so that, for one frame, its surface
 * update can be skipped when LauncherDirectClosingFrames says it writes that frame itself. The
 * skipped call is handed back as a deferred replay, which runs the stock updater only if the view,
 * its root and the target set are unchanged. Target checks the lambda's captured arguments
 * (targets, app list, non-app array, midpoint holder) and turns them into a Window that holds the
 * app leash and an optional companion leash. WindowFunction reads the same values from the updater
 * instance stored on the player, and readDuringApply and readOpeningApplier use it to offer these
 * reads outside the hook. Resolution failures are logged and give null.
 */
package net.renvezo.oneuihometweaks

import android.os.Trace
import android.view.SurfaceControl
import android.view.View
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import net.renvezo.oneuihometweaks.compat.DexSymbols
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredField
import net.renvezo.oneuihometweaks.compat.compatibleDeclaredMethod

internal object LauncherStockWindowUpdater {
    /**
     * Snapshot of one updater call's target. midpointWasReported is read once, when the Window is
     * built, and sameOpeningTarget compares all four captured objects by reference.
     */
    class Window(
        val app: SurfaceControl,
        private val midpoint: Field,
        private val diagnostic: Any,
        val companion: SurfaceControl? = null,
        private val targetSet: Any? = null,
    ) {
        val hasCompanion: Boolean get() = companion != null
        val midpointWasReported: Boolean = midpoint.getBoolean(diagnostic)

        /**
         * True only when the midpoint flag has turned from false to true since construction. A
         * Window built after the flag was already true always returns false.
         */
        fun carriesMidpoint(): Boolean = !midpointWasReported && midpoint.getBoolean(diagnostic)

        fun sameOpeningTarget(other: Window): Boolean =
            targetSet === other.targetSet &&
                diagnostic === other.diagnostic &&
                app === other.app &&
                companion === other.companion
    }

    // Reflected view of the stock top-window updater lambda and its captured values.
    private class WindowFunction(player: Class<*>, loader: ClassLoader) {
        /**
         * The player's topWindowUpdater field holds the updater instance whose captured fields are
         * read below.
         */
        private val selected: Field = compatibleDeclaredField(player, "topWindowUpdater").apply {
            isAccessible = true
        }
        private val function = DexSymbols.findClass("com.honeyspace.transition.anim.floating.d", loader)
        private fun field(name: String): Field = compatibleDeclaredField(function, name).apply { isAccessible = true }
        private val branch = field("a")
        val apps = field("b")
        val nonApps = field("c")
        val targets = field("d")
        private val owner = field("e")
        val screen = field("f")
        val applier = field("g")
        val midpoint = field("h")

        /**
         * A failed check throws from the constructor, and the readers catch this as an Exception
         * and return null.
         */
        init {
            check(branch.type == Int::class.javaPrimitiveType && screen.type == View::class.java)
        }

        /**
         * Returns the stored updater only when it is this lambda class, on branch 0, and owned by
         * this player. Otherwise the reason goes to note and the result is null.
         */
        fun selected(player: Any, note: ((String) -> Unit)? = null): Any? {
            val updater = selected.get(player)
            val reason = when {
                updater == null -> "no updater"
                updater.javaClass != function -> "different updater ${updater.javaClass.name.takeLast(60)}"
                branch.getInt(updater) != 0 -> "different updater branch"
                owner.get(updater) !== player -> "foreign updater owner"
                else -> return updater
            }
            note?.invoke(reason)
            return null
        }
    }

    /**
     * surface gives the leash that window() expects for an owner. readOpeningApplier passes one
     * that always returns null, which is harmless because openingWindow never calls it.
     */
    private class Target(player: Class<*>, updater: Method, private val surface: (Any) -> SurfaceControl?) {
        private val readTargets: Method = compatibleDeclaredMethod(player, "getFinalRemoteTargets").apply {
            isAccessible = true
        }
        private val readMode = compatibleDeclaredMethod(readTargets.returnType, "getTargetMode").apply { isAccessible = true }
        private val replaced = compatibleDeclaredMethod(readTargets.returnType, "getReplacedTarget").apply { isAccessible = true }
        private val appeared = compatibleDeclaredMethod(readTargets.returnType, "getAppearedApps").apply { isAccessible = true }
        /**
         * Stays null when outputData or its float getProgress cannot be resolved, and
         * beforeOpeningMidpoint then always returns false.
         */
        private val readProgress = runCatching {
            val data = compatibleDeclaredField(player, "outputData").apply { isAccessible = true }
            val getter = compatibleDeclaredMethod(data.type, "getProgress").apply { isAccessible = true }
            check(getter.returnType == Float::class.javaPrimitiveType);
            { owner: Any -> data.get(owner)?.let { getter.invoke(it) as Float } }
        }.getOrNull()
        private val canScheduleApply = compatibleDeclaredMethod(player, "isValidSurfaceControl", View::class.java).apply {
            isAccessible = true
        }
        private val multiTargets = compatibleDeclaredField(player, "isMultiTargets").apply { isAccessible = true }
        /**
         * The midpoint holder is the type of the updater's seventh parameter. Its element field is
         * the boolean that Window reads.
         */
        private val midpoint = compatibleDeclaredField(updater.parameterTypes[6], "element").apply { isAccessible = true }
        /**
         * The second parameter is an array whose element type is also the type of the entries in
         * the app list, so leash, mode and windowType are read from both.
         */
        private val appType = checkNotNull(updater.parameterTypes[1].componentType)
        private val leash = compatibleDeclaredField(appType, "leash").apply { isAccessible = true }
        private val targetMode = compatibleDeclaredField(appType, "mode").apply { isAccessible = true }
        private val windowType = compatibleDeclaredField(appType, "windowType").apply { isAccessible = true }

        fun sameTargets(owner: Any, targets: Any?) = readTargets.invoke(owner) === targets

        /**
         * True only for a finite progress at or below 0.5. For example, 0.3 gives true, while 0.7
         * or NaN gives false, and a reflective failure also gives false.
         */
        fun beforeOpeningMidpoint(owner: Any): Boolean = try {
            val value = readProgress?.invoke(owner)
            value != null && value.isFinite() && value <= 0.5f
        } catch (_: ReflectiveOperationException) {
            false
        }

        /**
         * Accepts one or two apps. The app whose mode equals the target set's mode is the animated
         * app, and the other app, if present, becomes the companion. For example, modes [1, 2]
         * with target mode 1 give app = first and companion = second. Each rejection reason is
         * passed to note.
         */
        fun openingWindow(
            owner: Any,
            view: View,
            targets: Any?,
            apps: Any?,
            nonApps: Any?,
            diagnostic: Any?,
            note: (String) -> Unit,
        ): Window? {
            fun reject(reason: String): Window? {
                note(reason)
                return null
            }
            if (diagnostic == null || !midpoint.declaringClass.isInstance(diagnostic)) return reject("invalid midpoint")
            if (multiTargets.getBoolean(owner)) return reject("multi window")
            if (targets == null || !sameTargets(owner, targets)) return reject("stale targets")
            // Any non-empty collection here rejects the set. A non-null value that is not a
            // Collection is also treated as a changed target set.
            val removedApps = appeared.invoke(targets)
            if (
                replaced.invoke(targets) != null ||
                (removedApps != null && (removedApps as? Collection<*>)?.isNotEmpty() ?: true)
            ) {
                return reject("changed target set")
            }
            if (hasDivider(nonApps)) return reject("split divider")
            if (canScheduleApply.invoke(owner, view) != true) return reject("invalid writer surface")
            val opening = (apps as? List<*>) ?: return reject("invalid app list")
            if (opening.size !in 1..2) return reject("app count ${opening.size}")
            val animated = readMode.invoke(targets) as Int
            var animatedApp: SurfaceControl? = null
            var animatedCompanion: SurfaceControl? = null
            // forEach is inline, so the return in reject exits openingWindow itself, not just this
            // iteration.
            opening.forEach { app ->
                if (!appType.isInstance(app)) return reject("invalid target")
                val surface = (leash.get(app) as? SurfaceControl)?.takeIf { it.isValid }
                    ?: return reject("invalid app leash")
                if (targetMode.getInt(app) == animated) {
                    if (animatedApp != null) return reject("multiple animated targets")
                    animatedApp = surface
                } else {
                    animatedCompanion = surface
                }
            }
            val app = animatedApp ?: return reject("animated target absent")
            // Guards against the app and companion pointing at one leash, which would make both
            // writes land on a single surface.
            if (animatedCompanion === app) return reject("shared target leash")
            return Window(app, midpoint, diagnostic, animatedCompanion, targets)
        }

        /**
         * Stricter single-app check for the non-opening case. The app's leash must be the very
         * instance surface(owner) returns, and its mode must still match the target set's mode.
         */
        fun window(
            owner: Any,
            view: View,
            targets: Any?,
            apps: Any?,
            nonApps: Any?,
            diagnostic: Any?,
            note: ((String) -> Unit)? = null,
        ): Window? {
            fun reject(reason: String): Window? {
                note?.invoke(reason)
                return null
            }

            if (targets == null || diagnostic == null || !midpoint.declaringClass.isInstance(diagnostic)) {
                return reject("invalid callback")
            }
            if (multiTargets.getBoolean(owner)) return reject("multi window")
            val opening = (apps as? List<*>) ?: return reject("invalid app list")
            val app = opening.singleOrNull() ?: return reject("app count ${opening.size}")
            if (!sameTargets(owner, targets)) return reject("stale targets")
            if (targetMode.getInt(app) != readMode.invoke(targets)) return reject("target mode changed")
            if (hasDivider(nonApps)) return reject("split divider")
            val expected = surface(owner) ?: return reject("unsupported app leash")
            if (leash.get(app) !== expected) return reject("invalid app leash")
            if (canScheduleApply.invoke(owner, view) != true) return reject("invalid writer surface")
            return Window(expected, midpoint, diagnostic)
        }

        // 2034 is the window type of the split-screen dock divider.
        private fun hasDivider(nonApps: Any?): Boolean =
            (nonApps as? Array<*>)?.any { it != null && windowType.getInt(it) == 2034 } == true
    }

    /**
     * Declared as a fun interface so readOpeningApplier can build one from a lambda.
     */
    fun interface OpeningApplierReader {
        fun read(owner: Any, iconRoot: View?, note: (String) -> Unit): OpeningApplier?
    }

    class OpeningApplier(val applier: Any, val window: Window)

    /**
     * Catches Exception from register, logs it and returns null so the caller goes on without the
     * hook.
     */
    fun install(
        player: Class<*>,
        direct: LauncherDirectClosingFrames,
        surface: (Any) -> SurfaceControl?,
        targetless: ((Any, View, () -> Window?, () -> Any?) -> Any?)?,
        omitStockUpdate: Boolean,
        omitOpeningStockUpdate: Boolean,
    ): ModernHook.Handle? = try {
        register(
            player = player,
            direct = direct,
            targetless = targetless,
            omitStockUpdate = omitStockUpdate,
            omitOpeningStockUpdate = omitOpeningStockUpdate,
            surface = surface,
        )
    } catch (exception: Exception) {
        HookEntry.log("LAUNCHER_STOCK_WINDOW_OMISSION_UNAVAILABLE ${exception.javaClass.simpleName}")
        null
    }

    /**
     * Throws if the updater cannot be resolved; install is the catching wrapper.
     */
    internal fun register(
        player: Class<*>,
        direct: LauncherDirectClosingFrames,
        targetless: ((Any, View, () -> Window?, () -> Any?) -> Any?)? = null,
        omitStockUpdate: Boolean = true,
        omitOpeningStockUpdate: Boolean = omitStockUpdate,
        surface: (Any) -> SurfaceControl?,
    ): ModernHook.Handle {
        val updater = findUpdater(player)
        val target = Target(player, updater, surface)
        // The static INSTANCE of the updater's return type is returned in place of running the
        // stock call when the update is omitted.
        val noop = updater.returnType.getField("INSTANCE").get(null)
        return ModernHook.aroundMethod(updater) { chain ->
            val owner = chain.args[3] ?: return@aroundMethod chain.proceed()
            val view = chain.args[4] as? View ?: return@aroundMethod chain.proceed()
            val frame = chain.args[5] ?: return@aroundMethod chain.proceed()
            // Whether an opening is active decides which flag applies, and omission also needs
            // direct.canOmitStockUpdate to agree.
            val activeOpening = direct.openingWindowForOmission()
            val omitThisUpdate =
                (if (activeOpening != null) omitOpeningStockUpdate else omitStockUpdate) &&
                direct.canOmitStockUpdate(owner, frame, view)
            val capturedTargets = chain.args[2]

            fun readWindow(): Window? =
                target.window(owner, view, capturedTargets, chain.args[0], chain.args[1], chain.args[6])

            // When not omitting, the stock call runs either directly or through targetless, which
            // gets a lazy window reader and the proceed call.
            if (!omitThisUpdate) {
                if (targetless == null) return@aroundMethod chain.proceed()
                return@aroundMethod targetless(owner, view, ::readWindow) { chain.proceed() }
            }
            // In the opening case, the captured window must be the same opening target that direct
            // reported, and rejection reasons are discarded.
            val capturedWindow = if (activeOpening != null) {
                target.openingWindow(
                    owner,
                    view,
                    capturedTargets,
                    chain.args[0],
                    chain.args[1],
                    chain.args[6],
                ) {}?.takeIf { activeOpening.sameOpeningTarget(it) }
            } else {
                readWindow()
            }
            // The stock call runs when no window is found, or when the midpoint is not yet
            // reported and this is not an opening before its midpoint. For example, with an
            // opening active, an unreported midpoint and progress 0.3, the update is omitted; at
            // progress 0.7, stock runs.
            if (
                capturedWindow == null ||
                (!capturedWindow.midpointWasReported &&
                    !(activeOpening != null && target.beforeOpeningMidpoint(owner)))
            ) {
                return@aroundMethod chain.proceed()
            }
            val activeOpeningWindow = activeOpening
            // Copies all seven arguments so that the deferred replay can call the static updater
            // with them.
            val arguments = Array(7) { chain.args[it] }
            // The root is captured so that a view reattached under a different root blocks the
            // replay.
            val capturedRoot = view.rootView
            // Replay the stock update later, only if the captured window still matches.
            direct.omitStockUpdate(frame) {
                if (
                    !view.isAttachedToWindow ||
                    view.rootView !== capturedRoot ||
                    !target.sameTargets(owner, capturedTargets)
                ) {
                    return@omitStockUpdate
                }
                if (activeOpeningWindow != null) {
                    val current = target.openingWindow(
                        owner,
                        view,
                        arguments[2],
                        arguments[0],
                        arguments[1],
                        arguments[6],
                    ) {}
                    if (current?.sameOpeningTarget(capturedWindow) == true) {
                        updater.invoke(null, *arguments)
                    }
                } else if (surface(owner) === capturedWindow.app) {
                    updater.invoke(null, *arguments)
                }
            }
            // Writes a zero-length trace section that marks the omitted update.
            if (Trace.isEnabled()) {
                Trace.beginSection(
                    if (activeOpeningWindow == null) {
                        "OneUI detached stock transaction omitted"
                    } else {
                        "OneUI opening duplicate stock transaction omitted"
                    },
                )
                Trace.endSection()
            }
            noop
        }
    }

    /**
     * Returns a reader that takes the player's current updater and validates it with window(). The
     * reader gives null when that updater draws to a different view, and sends rejection reasons
     * to a trace marker.
     */
    fun readDuringApply(player: Class<*>, loader: ClassLoader, surface: (Any) -> SurfaceControl?): ((Any, View) -> Window?)? =
        try {
            val updater = findUpdater(player)
            val target = Target(player, updater, surface)
            val function = WindowFunction(player, loader)
            val read = { owner: Any, view: View ->
                function.selected(owner)?.let { selected ->
                    if (function.screen[selected] !== view) {
                        null
                    } else {
                        target.window(
                            owner,
                            view,
                            function.targets[selected],
                            function.apps[selected],
                            function.nonApps[selected],
                            function.midpoint[selected],
                            ::traceClosingRejection,
                        )
                    }
                }
            }
            read
        } catch (exception: Exception) {
            HookEntry.log("LAUNCHER_TARGETLESS_APP_READER_UNAVAILABLE ${exception.javaClass.simpleName}")
            null
        }

    /**
     * The reader requires the writer view to be attached under iconRoot and to hold an applier of
     * the updater's sixth parameter type. It then validates the opening window and pairs that
     * window with the applier.
     */
    fun readOpeningApplier(player: Class<*>, loader: ClassLoader): OpeningApplierReader? =
        try {
            val updater = findUpdater(player)
            val target = Target(player, updater, surface = { null })
            val function = WindowFunction(player, loader)
            val applierType = updater.parameterTypes[5]
            OpeningApplierReader { owner, iconRoot, note ->
                fun reject(reason: String): OpeningApplier? {
                    note(reason)
                    return null
                }

                val selected = function.selected(owner, note) ?: return@OpeningApplierReader null
                val view = function.screen[selected] as? View ?: return@OpeningApplierReader reject("writer view absent")
                if (!view.isAttachedToWindow) return@OpeningApplierReader reject("writer view detached")
                val root = iconRoot ?: return@OpeningApplierReader reject("icon root absent")
                if (view.rootView !== root) return@OpeningApplierReader reject("writer belongs to another root")
                val applier = function.applier[selected]
                    ?.takeIf(applierType::isInstance)
                    ?: return@OpeningApplierReader reject("writer applier absent")
                val targets = function.targets[selected] ?: return@OpeningApplierReader reject("invalid callback")
                target.openingWindow(
                    owner,
                    view,
                    targets,
                    function.apps[selected],
                    function.nonApps[selected],
                    function.midpoint[selected],
                    note,
                )?.let { OpeningApplier(applier, it) }
            }
        } catch (exception: Exception) {
            HookEntry.log("LAUNCHER_OPEN_APPLIER_READER_UNAVAILABLE ${exception.javaClass.simpleName}")
            null
        }

    /**
     * single throws when zero or several methods match. This surfaces as an Exception in the
     * callers that catch one.
     */
    private fun findUpdater(player: Class<*>) = player.declaredMethods.single {
        it.name == "setupTopWindowUpdater\$lambda\$2\$2" &&
            it.parameterCount == 7 &&
            Modifier.isStatic(it.modifiers) &&
            it.parameterTypes[3] == player &&
            it.parameterTypes[4] == View::class.java
    }.apply { isAccessible = true }

    /**
     * Writes a zero-length section that names the rejection reason.
     */
    private fun traceClosingRejection(reason: String) {
        if (!Trace.isEnabled()) return
        Trace.beginSection("OneUI closing no icon updater $reason")
        Trace.endSection()
    }
}
