package net.renvezo.oneuihometweaks.compat

import java.io.File
import java.lang.reflect.Field
import java.lang.reflect.Member
import java.lang.reflect.Method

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

internal fun ClassLoader.compatibleClass(name: String?): Class<*> =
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
 */
internal object DexSymbols {
    @Volatile private var classes: Map<String, String> = emptyMap()
    @Volatile private var members: Map<String, String> = emptyMap()

    @Throws(ClassNotFoundException::class)
    fun findClass(name: String?, initialize: Boolean = false, classLoader: ClassLoader? = null): Class<*> {
        if (name == null) throw ClassNotFoundException("null")
        return Class.forName(classes[name] ?: name, initialize, classLoader)
    }

    @Throws(ClassNotFoundException::class)
    fun findClass(name: String?, classLoader: ClassLoader?): Class<*> = findClass(name, false, classLoader)

    private fun member(owner: Class<*>, name: String?): String? =
        name?.let { members["${logicalName(owner)}#$it"] ?: it }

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
        classes.entries.firstOrNull { it.value == cls.name }?.key ?: cls.name

    fun memberName(member: Member): String {
        val prefix = "${logicalName(member.declaringClass)}#"
        return members.entries.firstOrNull { it.key.startsWith(prefix) && it.value == member.name }
            ?.key?.removePrefix(prefix) ?: member.name
    }

    @Volatile private var host: android.content.Context? = null

    fun configure(context: android.content.Context) {
        host = context
    }

    fun whenPrepared(app: android.app.Application, requireProof: Boolean, action: () -> Unit) {
        action()
    }

    fun whenDiscovered(context: android.content.Context, action: () -> Unit) {
        action()
    }

    fun cancelPendingPreparation() {}

    fun canInstallNow(context: android.content.Context): Boolean = true

    fun provenTarget(loader: ClassLoader?): Boolean = false

    fun detachObserver() {}
}
