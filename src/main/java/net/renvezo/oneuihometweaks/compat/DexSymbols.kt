package net.renvezo.oneuihometweaks.compat

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File
import java.io.FileNotFoundException
import java.lang.reflect.Field
import java.lang.reflect.Member
import java.lang.reflect.Method
import java.util.zip.ZipFile
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Class and member lookups go through DexSymbols; the File, Thread and Package overloads just
 * return the plain name. Each lookup is also callable with the receiver as its first argument, or
 * with the receiver as a type argument.
 */
internal fun Class<*>.compatibleDeclaredMethod(name: String?, vararg params: Class<*>?): Method =
    DexSymbols.declaredMethod(this, name, *params)

@JvmName("compatibleDeclaredMethodOf")
internal fun compatibleDeclaredMethod(owner: Class<*>, name: String?, vararg params: Class<*>?): Method =
    owner.compatibleDeclaredMethod(name, *params)

internal inline fun <reified T> compatibleDeclaredMethod(name: String?, vararg params: Class<*>?): Method =
    T::class.java.compatibleDeclaredMethod(name, *params)

internal fun Class<*>.compatibleMethod(name: String?, vararg params: Class<*>?): Method =
    DexSymbols.publicMethod(this, name, *params)

@JvmName("compatibleMethodOf")
internal fun compatibleMethod(owner: Class<*>, name: String?, vararg params: Class<*>?): Method =
    owner.compatibleMethod(name, *params)

internal inline fun <reified T> compatibleMethod(name: String?, vararg params: Class<*>?): Method =
    T::class.java.compatibleMethod(name, *params)

/** Lookups throw NoSuchMethodException, NoSuchFieldException or ClassNotFoundException. */
@Throws(NoSuchFieldException::class)
internal fun Class<*>.compatibleDeclaredField(name: String?): Field =
    DexSymbols.declaredField(this, name)

@Throws(NoSuchFieldException::class)
@JvmName("compatibleDeclaredFieldOf")
internal fun compatibleDeclaredField(owner: Class<*>, name: String?): Field =
    owner.compatibleDeclaredField(name)

internal inline fun <reified T> compatibleDeclaredField(name: String?): Field =
    T::class.java.compatibleDeclaredField(name)

@Throws(NoSuchFieldException::class)
internal fun Class<*>.compatibleField(name: String?): Field =
    DexSymbols.publicField(this, name)

@Throws(NoSuchFieldException::class)
@JvmName("compatibleFieldOf")
internal fun compatibleField(owner: Class<*>, name: String?): Field =
    owner.compatibleField(name)

internal fun ClassLoader.compatibleClass(name: String?): Class<*>? =
    DexSymbols.findClass(name, false, this)

internal fun Class<*>.compatibleName(): String =
    DexSymbols.logicalName(this)

internal val Class<*>.compatibleName: String
    @JvmName("compatibleNameProperty")
    get() = compatibleName()

@JvmName("compatibleNameOf")
internal fun compatibleName(cls: Class<*>): String =
    cls.compatibleName()

@JvmName("compatibleNameOf")
internal fun compatibleName(member: Member): String =
    member.compatibleName()

internal fun File.compatibleName(): String =
    name

internal fun Thread.compatibleName(): String =
    name

internal fun Package.compatibleName(): String =
    name

internal fun Member.compatibleName(): String =
    DexSymbols.memberName(this)

/**
 * The name layer: code names classes and members as reviewed builds call them (logical names);
 * on other builds the names discovered for this host map them to the real ones.
 *
 * Discovery runs DexKitEngine.explore over the host APK with this SDK's profile for the host
 * package, cached across processes through DexRuntimeCache. Its bindings hold "C:<alias>" for
 * classes and "<alias>#<name>" for members; a name that did not resolve has no value (empty in
 * the mapping).
 */
internal object DexSymbols {
    private const val TAG = "OneUIHomeTweaks"
    /** The profile ships in the module APK; its text hashes to DexKitConfig.PROFILE_HASH. */
    private const val PROFILE = "assets/dexkit-profile.json"
    /** The profile hash is part of the rule, so a new profile never reads an older result. */
    internal const val RULE = "symbols:" + DexKitConfig.PROFILE_HASH
    private val READY: Uri = Uri.parse("content://${DexKitConfig.MODULE_ID}.dexkit/ready")

    private class Mapping(val target: String, val loader: ClassLoader?, val bindings: Map<String, String>) {
        val logical = bindings.filterKeys { it.startsWith("C:") }.entries
            .associate { (alias, real) -> real to alias.removePrefix("C:") }
        val members = bindings.filterKeys { !it.startsWith("C:") }.entries
            .associate { (key, real) -> "${key.substringBefore('#')}#$real" to key.substringAfter('#') }
        val complete = bindings.isNotEmpty() && bindings.values.none(String::isEmpty)
    }

    @Volatile private var host: Context? = null
    @Volatile private var mapping: Mapping? = null
    /** The host's profile names, refused while an unreviewed build has no mapping for them. */
    @Volatile private var unproven: Set<String> = emptySet()
    private val main by lazy { Handler(Looper.getMainLooper()) }
    private val lock = Any()
    private var done = false
    private var running = false
    private var waiting = ArrayList<() -> Unit>()
    private var observer: ContentObserver? = null

    @Throws(ClassNotFoundException::class)
    fun findClass(name: String?, initialize: Boolean = false, loader: ClassLoader? = null): Class<*> {
        if (name == null) throw ClassNotFoundException("null")
        val current = mapping
        if (current == null && name in unproven) throw ClassNotFoundException("$name is not proven on this build")
        return Class.forName(current?.bindings?.get("C:$name") ?: name, initialize, loader)
    }

    @Throws(ClassNotFoundException::class)
    fun findClass(name: String?, loader: ClassLoader?): Class<*> = findClass(name, false, loader)

    private fun member(owner: Class<*>, name: String?): String? =
        name?.let { mapping?.bindings?.get("${logicalName(owner)}#$it") ?: it }

    @Throws(NoSuchMethodException::class)
    fun declaredMethod(owner: Class<*>, name: String?, vararg params: Class<*>?): Method =
        owner.getDeclaredMethod(member(owner, name) ?: throw NoSuchMethodException("${owner.name}.null"), *params)

    @Throws(NoSuchMethodException::class)
    fun publicMethod(owner: Class<*>, name: String?, vararg params: Class<*>?): Method =
        owner.getMethod(member(owner, name) ?: throw NoSuchMethodException("${owner.name}.null"), *params)

    @Throws(NoSuchFieldException::class)
    fun declaredField(owner: Class<*>, name: String?): Field =
        owner.getDeclaredField(member(owner, name) ?: throw NoSuchFieldException("${owner.name}.null"))

    @Throws(NoSuchFieldException::class)
    fun publicField(owner: Class<*>, name: String?): Field =
        owner.getField(member(owner, name) ?: throw NoSuchFieldException("${owner.name}.null"))

    fun logicalName(cls: Class<*>): String =
        mapping?.logical?.get(cls.name) ?: cls.name

    fun memberName(member: Member): String =
        mapping?.members?.get("${logicalName(member.declaringClass)}#${member.name}") ?: member.name

    /**
     * Records the host and configures the discovery cache. The first call also observes the
     * provider, which reports dropped results when a target package changes.
     */
    fun configure(context: Context) {
        host = context
        DexRuntimeCache.configure(context)
        unproven = if (reviewed(context)) emptySet() else DexKitConfig.CLASSES_BY_TARGET[context.packageName].orEmpty().toSet()
        synchronized(lock) {
            if (observer != null) return
            observer = object : ContentObserver(main) {
                // The next preparation asks the provider again; the mapping in use stays.
                override fun onChange(selfChange: Boolean) {
                    synchronized(lock) { if (!running) done = false }
                }
            }.also { context.contentResolver.registerContentObserver(READY, true, it) }
        }
    }

    fun detachObserver() {
        val registered = synchronized(lock) { observer.also { observer = null } } ?: return
        host?.contentResolver?.unregisterContentObserver(registered)
    }

    /**
     * Runs action on the host main thread once the names are usable: at once on a reviewed build
     * unless proof is required, otherwise after discovery, which runs off the main thread. A
     * failed discovery leaves no mapping; the action still runs and finds the target unproven.
     */
    fun whenPrepared(app: Application, requireProof: Boolean, action: () -> Unit) =
        prepare(app, requireProof || !reviewed(app), action)

    /** Runs action once discovery is done; a new code generation discovers again. */
    fun whenDiscovered(context: Context, action: () -> Unit) = prepare(context, true, action)

    private fun prepare(context: Context, discover: Boolean, action: () -> Unit) {
        val target = host ?: context.also(::configure)
        val start = synchronized(lock) {
            if (done || (!discover && !running)) {
                null
            } else {
                waiting += action
                !running.also { running = true }
            }
        }
        when (start) {
            null -> if (Looper.myLooper() == main.looper) action() else main.post(action)
            true -> thread(name = "OneUIHomeTweaksDex", isDaemon = true) {
                val found = try {
                    discover(target)
                } catch (error: Exception) {
                    Log.w(TAG, "DEX_SYMBOLS_UNAVAILABLE ${target.packageName}", error)
                    null
                } catch (error: LinkageError) {
                    Log.w(TAG, "DEX_SYMBOLS_UNAVAILABLE ${target.packageName}", error)
                    null
                }
                main.post {
                    val ready = synchronized(lock) {
                        if (found != null) mapping = found
                        running = false
                        done = true
                        waiting.also { waiting = ArrayList() }
                    }
                    ready.forEach { callback ->
                        runCatching(callback).onFailure { Log.e(TAG, "DEX_SYMBOLS_CALLBACK", it) }
                    }
                }
            }
            false -> Unit
        }
    }

    private fun discover(context: Context): Mapping {
        val apk = context.applicationInfo.sourceDir
        // The profile is the module's own: read before the query, so a missing or bad one is never
        // cached as this APK's result.
        val profile = profile(context.packageName)
        val bindings = DexRuntimeCache.query(apk, RULE) { DexKitEngine.explore(File(apk), profile) }
        return Mapping(context.packageName, context.classLoader, bindings.mapValues { it.value.orEmpty() })
    }

    private fun profile(target: String): JSONObject {
        val sdk = Build.VERSION.SDK_INT
        check(target in DexKitConfig.PROFILE_PACKAGES[sdk].orEmpty()) { "No DexKit profile for $target on SDK $sdk" }
        val module = checkNotNull(DexKitNative.moduleInfo) { "Module APK unknown" }
        val text = ZipFile(module.sourceDir).use { apk ->
            apk.getEntry(PROFILE)?.let { apk.getInputStream(it).reader().readText() }
        } ?: throw FileNotFoundException("$PROFILE is missing from the module APK")
        check(GenerationStore.digest(text) == DexKitConfig.PROFILE_HASH) { "DexKit profile does not match its hash" }
        return JSONObject(text).getJSONObject(sdk.toString()).getJSONObject(target)
    }

    /** A reviewed build: the profile covers the package on this SDK at its installed version. */
    private fun reviewed(context: Context): Boolean {
        val target = context.packageName
        if (target !in DexKitConfig.PROFILE_PACKAGES[Build.VERSION.SDK_INT].orEmpty()) return false
        val version = try {
            context.packageManager.getPackageInfo(target, 0).longVersionCode
        } catch (_: PackageManager.NameNotFoundException) {
            return false
        }
        return version in DexKitConfig.KNOWN_VERSIONS[target].orEmpty()
    }

    /** Non-blocking: a reviewed build, or a mapping already discovered for this package. */
    fun canInstallNow(context: Context): Boolean =
        reviewed(context) || mapping?.target == context.packageName

    /** True only when the whole profile resolved for the target that loader loads. */
    fun provenTarget(loader: ClassLoader?): Boolean =
        mapping?.let { loader != null && loader === it.loader && it.complete } == true

    fun cancelPendingPreparation() {
        synchronized(lock) { waiting.clear() }
    }
}
