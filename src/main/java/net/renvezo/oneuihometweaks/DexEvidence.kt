package net.renvezo.oneuihometweaks

import java.io.File
import java.lang.invoke.MethodType
import java.lang.reflect.Executable
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import net.renvezo.oneuihometweaks.compat.DexKitConfig
import net.renvezo.oneuihometweaks.compat.DexRuntimeCache
import net.renvezo.oneuihometweaks.compat.GenerationStore
import org.jf.dexlib2.DexFileFactory
import org.jf.dexlib2.iface.instruction.ReferenceInstruction
import org.jf.dexlib2.iface.reference.MethodReference

/**
 * Call-site evidence read from an APK's dex with dexlib2. ART may inline a hooked method into its
 * callers, so the callers found here are resolved through the host's class loader and
 * deoptimized, and the hooks fire on every path. Each scan is cached per APK under its rule in
 * DexKitConfig.FEATURE_PREFIXES; missing evidence, an unresolvable caller or a refused
 * deoptimization throws, so the feature stays off.
 */
internal object DexEvidence {
    /** Set once the launcher's workspace scroll contract has been verified in its APK. */
    @Volatile
    var workspaceVerified = false

    // The page hooks' methods, declared on the recycler class itself.
    private val SCROLL_CONTRACT = setOf("notifyScrollX(III)V", "onAttachedToWindow()V", "onEndPageScrolling()V")

    private val SETTINGS_READS = setOf(
        "Landroid/provider/Settings\$System;->getString(Landroid/content/ContentResolver;Ljava/lang/String;)Ljava/lang/String;",
        "Landroid/provider/Settings\$System;->getStringForUser(Landroid/content/ContentResolver;Ljava/lang/String;I)Ljava/lang/String;",
    )
    private val OBSERVER_CALLS = setOf(
        "Landroid/content/ContentResolver;->registerContentObserver(Landroid/net/Uri;ZLandroid/database/ContentObserver;)V",
        "Landroid/content/ContentResolver;->registerContentObserver(Landroid/net/Uri;ZLandroid/database/ContentObserver;I)V",
        "Landroid/content/ContentResolver;->unregisterContentObserver(Landroid/database/ContentObserver;)V",
    )

    private val DEX_ENTRY = Regex("classes\\d*\\.dex")

    /** Throws unless [className] is defined in [apk] with the scroll methods the page hooks use. */
    fun verifyScrollContract(apk: String, className: String) {
        DexRuntimeCache.query(apk, "scroll-v2:$className") { _ ->
            val owner = "L${className.replace('.', '/')};"
            val declared = methods(apk).filter { it.definingClass == owner && !Modifier.isStatic(it.accessFlags) }
                .map { "${it.name}(${it.parameterTypes.joinToString("")})${it.returnType}" }.toSet()
            val missing = SCROLL_CONTRACT - declared
            check(missing.isEmpty()) { "Scroll contract absent in $className: $missing" }
            mapOf("class" to className)
        }
    }

    /** Deoptimizes the launcher's callers of the dark-font setting reads and observer calls. */
    fun verifyAndDeoptimize(apk: String, loader: ClassLoader?) {
        val found = DexRuntimeCache.query(apk, "settings-observer-v2") { _ ->
            val reads = callers(apk) { call, _ -> descriptor(call) in SETTINGS_READS }
            val observers = callers(apk) { call, _ -> descriptor(call) in OBSERVER_CALLS }
            check(reads.isNotEmpty() && observers.isNotEmpty()) { "Settings read or observer call site absent" }
            listed((reads + observers).distinct().sorted(), required = false)
        }
        deoptimize(found, loader)
    }

    fun deoptimizeRecentsLiveCalls(apk: String, loader: ClassLoader, methods: List<Method>) {
        deoptimize(callersOf(apk, "recents-live-v2:", methods, required = true), loader)
    }

    /** Returns how many callers of [expected] in [apk] were deoptimized; none is no error. */
    fun deoptimizeLayoutCalls(apk: String, loader: ClassLoader?, expected: List<Method>): Int =
        deoptimize(callersOf(apk, DexKitConfig.LAYOUT_RULE, expected, required = false), loader)

    /** SystemUI's volume util calls, and the blur colour-curve presets set for a view. */
    fun deoptimizeVolumeCalls(apk: String, loader: ClassLoader) {
        val found = DexRuntimeCache.query(apk, "volume-v2") { _ ->
            listed(required = true, callers = callers(apk) { call, caller ->
                DexCallsitePolicy.isVolumeCall(call) ||
                    VolumeStarDexContract.isBlurCall(call.definingClass, call.name) { caller.parameterTypes }
            })
        }
        deoptimize(found, loader)
    }

    fun deoptimizeDiyWidgetPlacement(apk: String, loader: ClassLoader) {
        val found = DexRuntimeCache.query(apk, "diy-widget-placement-v2") { _ ->
            listed(callers(apk) { call, _ -> DexCallsitePolicy.isDiyPositionCall(call) }, required = true)
        }
        deoptimize(found, loader)
    }

    /**
     * The "callers" entries of [anchors] ("<class>#<method>") as declared executables, every
     * overload of the name, constructors for "<init>". A static initializer can't be reached by
     * reflection and has run before any hook, so it is left out.
     */
    fun members(anchors: Map<String, String?>, loader: ClassLoader?): List<Executable> =
        DexRuntimeCache.list(anchors, "callers").filterNot { it.endsWith("#<clinit>") }.flatMap { entry ->
            val owner = Class.forName(entry.substringBefore('#'), false, loader)
            val name = entry.substringAfter('#')
            val found = if (name == "<init>") owner.declaredConstructors.toList() else owner.declaredMethods.filter { it.name == name }
            check(found.isNotEmpty()) { "Caller $entry not found" }
            found
        }

    private fun deoptimize(found: Map<String, String?>, loader: ClassLoader?): Int {
        val executables = members(found, loader)
        executables.forEach { check(ModernHook.deoptimize(it)) { "Failed to deoptimize $it" } }
        return executables.size
    }

    private fun callersOf(apk: String, rule: String, expected: List<Method>, required: Boolean): Map<String, String?> {
        val wanted = expected.map { method ->
            "L${method.declaringClass.name.replace('.', '/')};->${method.name}" +
                MethodType.methodType(method.returnType, method.parameterTypes).toMethodDescriptorString()
        }.toSet()
        return DexRuntimeCache.query(apk, rule + GenerationStore.digest(wanted.sorted().joinToString(","))) { _ ->
            listed(callers(apk) { call, _ -> descriptor(call) in wanted }, required)
        }
    }

    /** "<class>#<method>" of each method in [apk] with a call [matches] accepts, sorted. */
    private fun callers(apk: String, matches: (MethodReference, org.jf.dexlib2.iface.Method) -> Boolean): List<String> =
        methods(apk).filter { caller -> caller.name != "<clinit>" && calls(caller).any { matches(it, caller) } }
            .map { "${it.definingClass.substring(1, it.definingClass.length - 1).replace('/', '.')}#${it.name}" }
            .distinct().sorted().toList()

    /** [callers] as the cached "callers" list; [required]: at least one. */
    private fun listed(callers: List<String>, required: Boolean): Map<String, String> {
        check(!required || callers.isNotEmpty()) { "No call site evidence" }
        return LinkedHashMap<String, String>().also { DexRuntimeCache.putList(it, "callers", callers) }
    }

    private fun methods(apk: String): Sequence<org.jf.dexlib2.iface.Method> {
        val container = DexFileFactory.loadDexContainer(File(apk), null)
        return container.dexEntryNames.asSequence().filter { DEX_ENTRY.matches(it) }
            .flatMap { container.getEntry(it)!!.dexFile.classes }.flatMap { it.methods }
    }

    private fun calls(method: org.jf.dexlib2.iface.Method): Sequence<MethodReference> =
        (method.implementation?.instructions?.asSequence() ?: emptySequence())
            .mapNotNull { (it as? ReferenceInstruction)?.reference as? MethodReference }

    private fun descriptor(call: MethodReference) =
        "${call.definingClass}->${call.name}(${call.parameterTypes.joinToString("")})${call.returnType}"
}
