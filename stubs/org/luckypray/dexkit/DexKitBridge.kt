// Stand-in for DexKit's DexKitBridge (org.luckypray:dexkit 2.0). DexKit is served only as an
// Android AAR whose native library can't load on a Linux JVM, so this replacement reads the APK's
// classes*.dex with dexlib2 and matches in Kotlin: only the members the module calls.
package org.luckypray.dexkit

import java.io.Closeable
import java.io.File
import org.jf.dexlib2.DexFileFactory
import org.jf.dexlib2.dexbacked.DexBackedClassDef
import org.jf.dexlib2.dexbacked.DexBackedMethod
import org.jf.dexlib2.iface.instruction.ReferenceInstruction
import org.jf.dexlib2.iface.reference.FieldReference
import org.jf.dexlib2.iface.reference.MethodReference
import org.luckypray.dexkit.query.FindClass
import org.luckypray.dexkit.query.FindMethod
import org.luckypray.dexkit.result.ClassData
import org.luckypray.dexkit.result.ClassDataList
import org.luckypray.dexkit.result.MethodData
import org.luckypray.dexkit.result.MethodDataList

class DexKitBridge private constructor(apkPath: String) : Closeable {
    // Keyed by type descriptor; as in ART, the first of classes.dex, classes2.dex, … defining a
    // class wins.
    private var defined: Map<String, DexBackedClassDef>? = DexFileFactory.loadDexContainer(File(apkPath), null).let { apk ->
        val entries = apk.dexEntryNames.filter { DEX_ENTRY.matches(it) }
            .sortedBy { DEX_ENTRY.find(it)!!.groupValues[1].ifEmpty { "1" }.toInt() }
        val classes = LinkedHashMap<String, DexBackedClassDef>()
        for (entry in entries) for (def in apk.getEntry(entry)!!.dexFile.classes) classes.putIfAbsent(def.type, def)
        classes
    }

    // Field descriptor -> (methods that read it, methods that write it), built on first use.
    private val fieldAccess by lazy {
        val access = HashMap<String, Pair<MutableSet<String>, MutableSet<String>>>()
        for (method in methods()) for (instruction in method.implementation?.instructions ?: emptyList()) {
            val field = (instruction as? ReferenceInstruction)?.reference as? FieldReference ?: continue
            val (readers, writers) = access.getOrPut(descriptor(field)) { linkedSetOf<String>() to linkedSetOf() }
            // iget/sget set a register, iput/sput don't.
            (if (instruction.opcode.setsRegister()) readers else writers) += descriptor(method)
        }
        access
    }

    private var threads = 1

    private fun classes() = checkNotNull(defined) { "DexKitBridge closed" }

    internal fun methods(): Sequence<DexBackedMethod> = classes().values.asSequence().flatMap { it.methods }

    internal fun classDef(descriptor: String): DexBackedClassDef? = classes()[descriptor]

    /** The method defined in these dex files under [reference], else null (a framework method). */
    internal fun definition(reference: MethodReference): DexBackedMethod? =
        classDef(reference.definingClass)?.methods?.firstOrNull { descriptor(it) == descriptor(reference) }

    internal fun readers(field: FieldReference): List<MethodData> = accessors(field) { it.first }

    internal fun writers(field: FieldReference): List<MethodData> = accessors(field) { it.second }

    private fun accessors(field: FieldReference, side: (Pair<Set<String>, Set<String>>) -> Set<String>): List<MethodData> {
        val wanted = fieldAccess[descriptor(field)]?.let(side).orEmpty()
        return methods().filter { descriptor(it) in wanted }.map { MethodData(this, it) }.toList()
    }

    /** Matching runs on the calling thread; the count is kept as the real bridge takes it. */
    fun setThreadNum(num: Int) {
        threads = num
    }

    /** The class defined in the APK under its Java binary name (`a.b.C$D`), else null. */
    fun getClassData(className: String): ClassData? =
        classDef(typeDescriptor(className))?.let { ClassData(this, typeName(it.type), it) }

    fun findClass(init: FindClass.() -> Unit): ClassDataList {
        val query = FindClass().apply(init)
        return ClassDataList(classes().values.map { ClassData(this, typeName(it.type), it) }.filter(query::matches))
    }

    fun findMethod(init: FindMethod.() -> Unit): MethodDataList {
        val query = FindMethod().apply(init)
        return MethodDataList(methods().map { MethodData(this, it) }.filter(query::matches).toList())
    }

    override fun close() {
        defined = null
    }

    companion object {
        private val DEX_ENTRY = Regex("classes(\\d*)\\.dex")

        @JvmStatic
        fun create(apkPath: String): DexKitBridge = DexKitBridge(apkPath)
    }
}

private val PRIMITIVES = mapOf(
    'V' to "void", 'Z' to "boolean", 'B' to "byte", 'S' to "short", 'C' to "char",
    'I' to "int", 'J' to "long", 'F' to "float", 'D' to "double",
)

/** `[Ljava/lang/String;` -> `java.lang.String[]`, `J` -> `long`. */
internal fun typeName(descriptor: String): String = when {
    descriptor.startsWith("[") -> typeName(descriptor.substring(1)) + "[]"
    descriptor.startsWith("L") -> descriptor.substring(1, descriptor.length - 1).replace('/', '.')
    else -> PRIMITIVES.getValue(descriptor.single())
}

/** `a.b.C$D` -> `La/b/C$D;` (class names only, as getClassData takes). */
internal fun typeDescriptor(className: String): String = "L${className.replace('.', '/')};"

/** DexKit's form: `Lcls;->name(params)ret`. */
internal fun descriptor(method: MethodReference): String =
    "${method.definingClass}->${method.name}(${method.parameterTypes.joinToString("")})${method.returnType}"

/** DexKit's form: `Lcls;->name:type`. */
internal fun descriptor(field: FieldReference): String = "${field.definingClass}->${field.name}:${field.type}"
