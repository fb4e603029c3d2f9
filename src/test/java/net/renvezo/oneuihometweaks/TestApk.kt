/*
 * Turns a few declared classes into a dexlib2 dex file and packs it as test.apk. Each method body
 * is a flat list of const-string, invoke-virtual, iget-object and iput-object instructions
 * followed by return-void. That is enough for the given strings, call targets and fields to appear
 * as references in the dex. Declarations are gathered in memory and written out only when write is
 * called.
 */
package net.renvezo.oneuihometweaks

import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.jf.dexlib2.AccessFlags
import org.jf.dexlib2.Opcode
import org.jf.dexlib2.Opcodes
import org.jf.dexlib2.iface.instruction.Instruction
import org.jf.dexlib2.immutable.ImmutableClassDef
import org.jf.dexlib2.immutable.ImmutableDexFile
import org.jf.dexlib2.immutable.ImmutableField
import org.jf.dexlib2.immutable.ImmutableMethod
import org.jf.dexlib2.immutable.ImmutableMethodImplementation
import org.jf.dexlib2.immutable.ImmutableMethodParameter
import org.jf.dexlib2.immutable.instruction.ImmutableInstruction10x
import org.jf.dexlib2.immutable.instruction.ImmutableInstruction21c
import org.jf.dexlib2.immutable.instruction.ImmutableInstruction22c
import org.jf.dexlib2.immutable.instruction.ImmutableInstruction35c
import org.jf.dexlib2.immutable.reference.ImmutableFieldReference
import org.jf.dexlib2.immutable.reference.ImmutableMethodReference
import org.jf.dexlib2.immutable.reference.ImmutableStringReference
import org.jf.dexlib2.writer.io.FileDataStore
import org.jf.dexlib2.writer.pool.DexPool

/**
 * Builds a one-dex APK for the discovery tests. Classes take Java names; members take dex
 * signatures: "name(params)ret", calls "Lcls;->name(params)ret", fields "Lcls;->name:type".
 */
internal class TestApk {
    /**
     * Per-class state gathered before writing: the super type as a descriptor and the fields and
     * methods added so far.
     */
    private class Cls(val superType: String, val methods: MutableList<ImmutableMethod> = mutableListOf(),
                      val fields: MutableList<ImmutableField> = mutableListOf())

    /**
     * Keyed by type descriptor; the linked map keeps classes in the order they were declared when
     * the class list is built, and declaring the same name again replaces the earlier entry and
     * its members.
     */
    private val classes = linkedMapOf<String, Cls>()

    fun cls(name: String, superName: String = "java.lang.Object") = apply { classes[type(name)] = Cls(type(superName)) }

    fun field(cls: String, name: String, type: String, static: Boolean = false) = apply {
        // getValue throws when the class was not declared, so each field and method must follow
        // its class's cls call; the field type is taken as a descriptor unchanged.
        classes.getValue(type(cls)).fields += ImmutableField(type(cls), name, type, flags(static), null, null, null)
    }

    fun method(
        cls: String, signature: String, static: Boolean = false, strings: List<String> = emptyList(),
        calls: List<String> = emptyList(), reads: List<String> = emptyList(), writes: List<String> = emptyList(),
    ) = apply {
        val code = mutableListOf<Instruction>()
        // Every instruction uses register 0, which is why the implementation below declares a
        // single register.
        strings.forEach { code += ImmutableInstruction21c(Opcode.CONST_STRING, 0, ImmutableStringReference(it)) }
        // An invoke-virtual with a register count of 0, so only the method reference ends up in
        // the code.
        calls.forEach { code += ImmutableInstruction35c(Opcode.INVOKE_VIRTUAL, 0, 0, 0, 0, 0, 0, methodRef(it)) }
        reads.forEach { code += ImmutableInstruction22c(Opcode.IGET_OBJECT, 0, 0, fieldRef(it)) }
        writes.forEach { code += ImmutableInstruction22c(Opcode.IPUT_OBJECT, 0, 0, fieldRef(it)) }
        // Every body ends in return-void, whatever return type the signature declares.
        code += ImmutableInstruction10x(Opcode.RETURN_VOID)
        // The method's own signature is parsed like a call, prefixed with its class's descriptor
        // and an arrow.
        val ref = methodRef("${type(cls)}->$signature")
        classes.getValue(type(cls)).methods += ImmutableMethod(
            ref.definingClass, ref.name, ref.parameterTypes.map { ImmutableMethodParameter(it, null, null) },
            ref.returnType, flags(static), null, null, ImmutableMethodImplementation(1, code, null, null),
        )
    }

    fun write(dir: File): File {
        val dex = File(dir, "classes.dex")
        // Uses dexlib2's default opcodes; each class is public, with no interfaces, source file or
        // annotations.
        DexPool.writeTo(FileDataStore(dex), ImmutableDexFile(Opcodes.getDefault(), classes.map { (type, cls) ->
            ImmutableClassDef(type, AccessFlags.PUBLIC.value, cls.superType, null, null, null, cls.fields, cls.methods)
        }))
        val apk = File(dir, "test.apk")
        ZipOutputStream(apk.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("classes.dex"))
            // The dex is read back from disk and stored as the zip's only entry, and classes.dex
            // is also left in dir beside test.apk.
            zip.write(dex.readBytes())
        }
        return apk
    }

    /**
     * Turns a dotted name into a descriptor, for example a.b.C into La/b/C;; only dots are
     * replaced, so a name already in descriptor form would be wrapped a second time.
     */
    private fun type(name: String) = "L${name.replace('.', '/')};"

    /**
     * Every member is public, and static adds the STATIC flag.
     */
    private fun flags(static: Boolean) = AccessFlags.PUBLIC.value or if (static) AccessFlags.STATIC.value else 0

    /**
     * For Lx;->m(ILy;[J)V the regex yields the parameters I, Ly; and [J, each with its leading
     * array brackets, the name is m and the return type is V.
     */
    private fun methodRef(call: String): ImmutableMethodReference {
        val (owner, rest) = call.split("->")
        val params = Regex("\\[*(L[^;]+;|[ZBSCIJFD])").findAll(rest.substringAfter('(').substringBefore(')')).map { it.value }.toList()
        return ImmutableMethodReference(owner, rest.substringBefore('('), params, rest.substringAfter(')'))
    }

    /**
     * For Lx;->f:Ljava/lang/String; the field is named f, and its type is everything after the
     * first colon.
     */
    private fun fieldRef(field: String): ImmutableFieldReference {
        val (owner, rest) = field.split("->")
        return ImmutableFieldReference(owner, rest.substringBefore(':'), rest.substringAfter(':'))
    }
}
