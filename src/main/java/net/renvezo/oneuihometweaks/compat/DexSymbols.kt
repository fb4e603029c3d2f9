package net.renvezo.oneuihometweaks.compat

import java.io.File
import java.lang.reflect.Field
import java.lang.reflect.Member
import java.lang.reflect.Method

/**
 * Class and member lookups go through DexSymbols; the File, Thread and Package overloads just
 * return the plain name.
 */
internal fun Class<*>.compatibleDeclaredMethod(name: String?, vararg params: Class<*>): Method? =
    DexSymbols.declaredMethod(this, name, *params)

internal fun Class<*>.compatibleMethod(name: String?, vararg params: Class<*>): Method? =
    DexSymbols.publicMethod(this, name, *params)

/**
 * Field lookups are declared to throw NoSuchFieldException; method and class lookups may return
 * null instead.
 */
@Throws(NoSuchFieldException::class)
internal fun Class<*>.compatibleDeclaredField(name: String?): Field =
    DexSymbols.declaredField(this, name)

@Throws(NoSuchFieldException::class)
internal fun Class<*>.compatibleField(name: String?): Field =
    DexSymbols.publicField(this, name)

internal fun ClassLoader.compatibleClass(name: String?): Class<*>? =
    DexSymbols.findClass(name, false, this)

internal fun Class<*>.compatibleName(): String =
    DexSymbols.logicalName(this)

internal fun File.compatibleName(): String =
    name

internal fun Thread.compatibleName(): String =
    name

internal fun Package.compatibleName(): String =
    name

internal fun Member.compatibleName(): String =
    DexSymbols.memberName(this)
