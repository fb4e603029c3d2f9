// Stand-in for DexKit's result types (org.luckypray.dexkit.result, DexKit 2.0). DexKit is served
// only as an Android AAR whose native library can't load on a Linux JVM; these read the class,
// method and field data from the dex files the stand-in DexKitBridge loaded with dexlib2.
package org.luckypray.dexkit.result

import org.jf.dexlib2.dexbacked.DexBackedClassDef
import org.jf.dexlib2.dexbacked.DexBackedMethod
import org.jf.dexlib2.iface.instruction.ReferenceInstruction
import org.jf.dexlib2.iface.reference.FieldReference
import org.jf.dexlib2.iface.reference.MethodReference
import org.jf.dexlib2.iface.reference.Reference
import org.jf.dexlib2.iface.reference.StringReference
import org.luckypray.dexkit.DexKitBridge
import org.luckypray.dexkit.descriptor
import org.luckypray.dexkit.typeDescriptor
import org.luckypray.dexkit.typeName

class ClassDataList(items: List<ClassData>) : ArrayList<ClassData>(items)

class MethodDataList(items: List<MethodData>) : ArrayList<MethodData>(items)

/** A class; [def] is null for a class the APK doesn't define (a framework supertype). */
class ClassData internal constructor(
    private val bridge: DexKitBridge,
    val name: String,
    private val def: DexBackedClassDef?,
) {
    val superClass: ClassData?
        get() = def?.superclass?.let { bridge.getClassData(typeName(it)) ?: ClassData(bridge, typeName(it), null) }

    val methods: List<MethodData> get() = def?.methods?.map { MethodData(bridge, it) }.orEmpty()

    val fields: List<FieldData> get() = def?.fields?.map { FieldData(bridge, it) }.orEmpty()
}

/** A method; framework methods (only seen as invokes) have no body, strings or modifiers. */
class MethodData internal constructor(private val bridge: DexKitBridge, private val ref: MethodReference) {
    private val method: DexBackedMethod? by lazy { ref as? DexBackedMethod ?: bridge.definition(ref) }

    private val instructions get() = method?.implementation?.instructions?.toList().orEmpty()

    private val references: List<Reference>
        get() = instructions.mapNotNull { (it as? ReferenceInstruction)?.reference }

    val name: String get() = ref.name

    val declaredClassName: String get() = typeName(ref.definingClass)

    val className: String get() = declaredClassName

    val declaredClass: ClassData? get() = bridge.getClassData(declaredClassName)

    val paramTypeNames: List<String> get() = ref.parameterTypes.map { typeName(it.toString()) }

    val returnTypeName: String get() = typeName(ref.returnType)

    val modifiers: Int get() = method?.accessFlags ?: 0

    val descriptor: String get() = descriptor(ref)

    val usingStrings: List<String> get() = references.filterIsInstance<StringReference>().map { it.string }

    /** Each invoked method once, in first-call order. */
    val invokes: List<MethodData>
        get() = references.filterIsInstance<MethodReference>().distinctBy { descriptor(it) }.map { MethodData(bridge, it) }

    /** One entry per field access. */
    val usingFields: List<UsingFieldData>
        get() = references.filterIsInstance<FieldReference>().map { UsingFieldData(FieldData(bridge, it)) }

    /** Dalvik opcode values of the body, payloads left out. */
    val opCodes: List<Int>
        get() = method?.let { m -> instructions.mapNotNull { m.dexFile.opcodes.getOpcodeValue(it.opcode)?.toInt() }.filter { it <= 0xff } }.orEmpty()
}

class FieldData internal constructor(private val bridge: DexKitBridge, private val ref: FieldReference) {
    val name: String get() = ref.name

    val typeName: String get() = typeName(ref.type)

    val declaredClassName: String get() = typeName(ref.definingClass)

    val descriptor: String get() = descriptor(ref)

    val modifiers: Int
        get() = bridge.classDef(ref.definingClass)?.fields?.firstOrNull { descriptor(it) == descriptor }?.accessFlags ?: 0

    val readers: List<MethodData> get() = bridge.readers(ref)

    val writers: List<MethodData> get() = bridge.writers(ref)
}

class UsingFieldData internal constructor(val field: FieldData)
