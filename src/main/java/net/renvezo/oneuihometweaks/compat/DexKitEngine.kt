/*
 * Resolves the real class, method and field names in an APK for a JSON profile of declared
 * classes, and returns them keyed by "C:" plus the class alias and by each member's profile key,
 * with null where no single match was found. explore hashes the APK first. On a hash listed in the
 * profile it takes the declared names as they stand. Otherwise it tries, in turn, a typed lookup
 * through fields, checks against the declared class shape, string anchors, up to three rounds of
 * method evidence and up to three rounds of framework-subclass search. Classes claimed by several
 * aliases are then dropped, methods are matched next, and fields come last because their reader
 * and writer evidence comes from the resolved methods.
 */
package net.renvezo.oneuihometweaks.compat

import java.io.File
import java.io.FileInputStream
import java.lang.reflect.Modifier
import java.security.MessageDigest
import org.json.JSONObject
import org.luckypray.dexkit.DexKitBridge
import org.luckypray.dexkit.result.ClassData
import org.luckypray.dexkit.result.MethodData

object DexKitEngine {

    /**
     * Returns an insertion-ordered map, so entries follow the profile's class order. Classes come
     * first, then all methods, then all fields.
     */
    fun explore(apk: File, profile: JSONObject): Map<String, String?> {
        // Called before DexKitBridge.create below.
        DexKitNative.load()

        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(apk).use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each digest byte becomes two lowercase hex digits, so a SHA-256 hash gives a
        // 64-character string that is compared with the profile's "sha256" and "additionalSha256"
        // strings.
        val apkSha256 = digest.digest().joinToString("") { "%02x".format(it) }
        val alternateApks = profile.optJSONArray("additionalSha256")
        // The profile was built against this exact APK, so its names can be trusted directly.
        val exactReviewedApk = apkSha256 == profile.getString("sha256") ||
            (0 until (alternateApks?.length() ?: 0)).any { alternateApks?.getString(it) == apkSha256 }

        // The bridge is closed by use when explore returns, so ClassData and MethodData results
        // are only read inside this block.
        DexKitBridge.create(apk.path).use { bridge ->
            bridge.setThreadNum(2)
            val result = linkedMapOf<String, String?>()
            val classesJson = profile.getJSONArray("classes")

            // Look classes up by their declared names, then resolve the ones typed through a field of another class.
            val typedReference = if (exactReviewedApk) emptyMap<String, ClassData?>() else buildMap {
                for (i in 0 until classesJson.length()) {
                    val declaration = classesJson.getJSONObject(i)
                    // The first pass fills every alias with a lookup by its declared name, so the
                    // second pass can read owners from the same map through this[...].
                    put(declaration.getString("name"), bridge.getClassData(declaration.getString("name")))
                }
                for (i in 0 until classesJson.length()) {
                    val declaration = classesJson.getJSONObject(i)
                    val source = declaration.optJSONObject("typeSource") ?: continue
                    // The owner must already be present. Its entry may itself have been replaced
                    // earlier in this pass if that owner has its own typeSource, so the profile's
                    // class order decides which owner data is read.
                    val field = this[source.getString("owner")]?.fields?.singleOrNull {
                        it.name == source.getString("field") && !Modifier.isStatic(it.modifiers)
                    }
                    // This overwrites the name-based lookup. A missing owner, a missing field or
                    // more than one non-static field with that name stores null.
                    put(declaration.getString("name"), field?.typeName?.let(bridge::getClassData))
                }
            }
            // The lookup counts as a full reference only if every class resolved to a distinct class with the declared shape.
            val typedReferenceMatches = typedReference.isNotEmpty() && (
                typedReference.values.mapNotNull { it?.name }.toSet().size == typedReference.size &&
                    (0 until classesJson.length()).all { i ->
                        val declaration = classesJson.getJSONObject(i)
                        // namedType turns alias types in the declaration into the names found in
                        // typedReference before the shape comparison.
                        matchesNamedClass(declaration, typedReference[declaration.getString("name")]) { namedType(typedReference, it) }
                    }
                )
            val typedFullReference = exactReviewedApk || typedReferenceMatches

            val classes = LinkedHashMap<String, ClassData?>()
            val namedByFamilyAndEvidence = linkedSetOf<String>()
            // Exact comparison with one fixed package string. Any other package, or a missing
            // "package" key, never takes the second branch below.
            val namedLauncherTargets = profile.optString("package") == "com.sec.android.app.launcher"
            for (i in 0 until classesJson.length()) {
                val declaration = classesJson.getJSONObject(i)
                val alias = declaration.getString("name")
                val anchors = declaration.strings("anchors")
                // Branches are tried in order. A full reference wins, then a class whose typed
                // lookup kept its own alias as its name and passes both checks, then a search
                // needing at least two string anchors. findClass must return exactly one class, or
                // the alias stays null.
                val discovered = when {
                    typedFullReference -> typedReference[alias] ?: bridge.getClassData(alias)
                    namedLauncherTargets && typedReference[alias]?.name == alias && hasNamedEvidence(declaration, alias) &&
                        matchesNamedClass(declaration, typedReference[alias]) { it } -> {
                        // Remembered so the method and field steps below can match these members
                        // by their declared names.
                        namedByFamilyAndEvidence += alias
                        typedReference[alias]
                    }
                    anchors.size >= 2 -> bridge.findClass { matcher { usingStrings(anchors) } }.singleOrNull()
                    else -> null
                }
                classes[alias] = discovered
                result["C:$alias"] = discovered?.name
            }

            // Accept unresolved classes kept under their name when at least two stable methods match uniquely.
            if (!typedFullReference) repeat(3) {
                for (i in 0 until classesJson.length()) {
                    val declaration = classesJson.getJSONObject(i)
                    val alias = declaration.getString("name")
                    // Only aliases under "com." qualify, and only if the simple name before any
                    // '$' passes stableName. For "com.x.Outer$Inner" that name is "Outer".
                    if (classes[alias] != null || !alias.startsWith("com.") || !stableName(alias.substringAfterLast('.').substringBefore('$'))) continue
                    val candidate = bridge.getClassData(alias) ?: continue
                    val methods = declaration.getJSONArray("methods")
                    var matchedEvidence = 0
                    for (m in 0 until methods.length()) {
                        val method = methods.getJSONObject(m)
                        val methodName = method.getString("name")
                        if (!stableName(methodName)) continue
                        // Alias types are replaced by found class names, and unresolved aliases
                        // pass through unchanged.
                        val params = method.strings("params").map { mappedType(classes, it) }
                        val matches = candidate.methods.count {
                            it.name == methodName && it.paramTypeNames == params &&
                                it.returnTypeName == mappedType(classes, method.getString("returns")) &&
                                Modifier.isStatic(it.modifiers) == method.getBoolean("static")
                        }
                        // A method counts only when exactly one member matches. Overloads that
                        // collide on name, parameters, return type and static flag add nothing.
                        if (matches == 1) matchedEvidence++
                    }
                    if (matchedEvidence >= 2) {
                        classes[alias] = candidate
                        result["C:$alias"] = candidate.name
                    }
                }
            }

            // Find unresolved framework subclasses through the fields of already resolved owners.
            if (!typedFullReference) repeat(3) {
                for (i in 0 until classesJson.length()) {
                    val declaration = classesJson.getJSONObject(i)
                    val alias = declaration.getString("name")
                    if (classes[alias] != null) continue
                    val superType = declaration.optString("super")
                    // Only declarations whose superclass is an android. or java. type are searched
                    // here. An empty "super" string skips the alias.
                    if (!superType.startsWith("android.") && !superType.startsWith("java.")) continue
                    val referenced = linkedMapOf<String, ClassData>()
                    for (k in 0 until classesJson.length()) {
                        val owner = classesJson.getJSONObject(k)
                        val discoveredOwner = classes[owner.getString("name")] ?: continue
                        val fields = owner.getJSONArray("fields")
                        // Owners are limited to resolved classes whose declaration has a field
                        // typed by this alias.
                        val referencesTarget = (0 until fields.length()).any { fields.getJSONObject(it).getString("type") == alias }
                        if (!referencesTarget) continue
                        val declarationFields = declaration.getJSONArray("fields")
                        val referencedTypes = (0 until declarationFields.length()).map { declarationFields.getJSONObject(it).getString("type") }
                        // Counts each external field type. For example, two android.view.View
                        // fields and one java.lang.String field require a candidate with at least
                        // two View and one String fields.
                        val requiredExternal = referencedTypes.filter { it.startsWith("android.") || it.startsWith("java.") }.groupingBy { it }.eachCount()
                        for (field in discoveredOwner.fields) {
                            val candidate = bridge.getClassData(field.typeName) ?: continue
                            if (candidate.superClass?.name != superType) continue
                            val candidateExternal = candidate.fields.map { it.typeName }.groupingBy { it }.eachCount()
                            // A declaration with no android. or java. field types is never
                            // compatible, so it cannot be placed by this search.
                            val compatible = requiredExternal.isNotEmpty() && requiredExternal.all {
                                (candidateExternal[it.key] ?: 0) >= it.value
                            }
                            // Keying by class name merges the same candidate reached through
                            // several owners or fields.
                            if (compatible) referenced[candidate.name] = candidate
                        }
                    }
                    // More than one distinct candidate leaves the alias unresolved, and a later
                    // pass may try again.
                    val discovered = referenced.values.singleOrNull()
                    if (discovered != null) {
                        classes[alias] = discovered
                        result["C:$alias"] = discovered.name
                    }
                }
            }

            // A class claimed by more than one alias is ambiguous, so drop all of those claims.
            val classOwnership = classes.filterValues { it != null }.entries.groupBy { it.value!!.name }
            for (claimants in classOwnership.values) {
                if (claimants.size > 1) for (claimant in claimants) {
                    val alias = claimant.key
                    classes[alias] = null
                    namedByFamilyAndEvidence -= alias
                    result["C:$alias"] = null
                }
            }

            val methods = LinkedHashMap<String, MethodData>()
            for (i in 0 until classesJson.length()) {
                val declaration = classesJson.getJSONObject(i)
                val alias = declaration.getString("name")
                val owner = classes[alias]
                val namedOwner = typedFullReference || alias in namedByFamilyAndEvidence
                val methodsJson = declaration.getJSONArray("methods")
                for (m in 0 until methodsJson.length()) {
                    val method = methodsJson.getJSONObject(m)
                    val signature = method.getString("key")
                    val params = method.strings("params").map { mappedType(classes, it) }
                    val returns = mappedType(classes, method.getString("returns"))
                    val name = method.getString("name")
                    val anchors = method.strings("anchors")
                    val calls = method.strings("invokes")
                    val op = method.getString("ops")
                    // A null owner gives an empty list, so each of its methods is stored as null.
                    val matches = owner?.methods?.filter {
                        it.paramTypeNames == params && it.returnTypeName == returns &&
                            Modifier.isStatic(it.modifiers) == method.getBoolean("static") && when {
                            namedOwner -> it.name == name
                            anchors.isNotEmpty() -> it.usingStrings.containsAll(anchors)
                            stableName(name) -> it.name == name
                            // opcodeHash returns an empty string for methods with fewer than eight
                            // opcodes, so such methods never equal a non-empty profile digest.
                            op.isNotEmpty() && calls.isNotEmpty() -> opcodeHash(it) == op && it.invokes.map { call -> call.descriptor }.containsAll(calls)
                            else -> false
                        }
                    }.orEmpty()
                    result[signature] = matches.singleOrNull()?.name
                    // Only unique matches go into methods, and the field step reads them there, so
                    // this loop must run before the field loop.
                    matches.singleOrNull()?.let { methods[signature] = it }
                }
            }

            for (i in 0 until classesJson.length()) {
                val declaration = classesJson.getJSONObject(i)
                val alias = declaration.getString("name")
                val owner = classes[alias]
                val namedOwner = typedFullReference || alias in namedByFamilyAndEvidence
                val fields = declaration.getJSONArray("fields")
                for (f in 0 until fields.length()) {
                    val field = fields.getJSONObject(f)
                    val id = field.getString("key")
                    val name = field.getString("name")
                    val type = mappedType(classes, field.getString("type"))
                    // Keys of methods that found no single match are dropped here, and that
                    // weakens the evidence set.
                    val readers = field.strings("readers").mapNotNull { methods[it]?.descriptor }.toSet()
                    val writers = field.strings("writers").mapNotNull { methods[it]?.descriptor }.toSet()
                    val matches = owner?.fields?.filter {
                        it.typeName == type && Modifier.isStatic(it.modifiers) == field.getBoolean("static") && when {
                            namedOwner -> it.name == name
                            // Falls back to reader and writer evidence. A field with neither
                            // resolved readers nor resolved writers can only match by name.
                            stableName(name) -> it.name == name
                            else -> (readers.isNotEmpty() || writers.isNotEmpty()) &&
                                it.readers.map { reader -> reader.descriptor }.containsAll(readers) &&
                                it.writers.map { writer -> writer.descriptor }.containsAll(writers)
                        }
                    }.orEmpty()
                    // As with methods, zero or several matches store null.
                    result[id] = matches.singleOrNull()?.name
                }
            }
            return result
        }
    }

    /**
     * Joins the method's opcodes with commas and digests the text through GenerationStore. The
     * result is compared with a profile method's "ops" string.
     */
    fun opcodeHash(method: MethodData): String {
        if (method.opCodes.size < 8) return ""
        return GenerationStore.digest(method.opCodes.joinToString(","))
    }

    // A name that survived obfuscation: long enough, has lowercase letters and isn't like "a12".
    private fun stableName(name: String): Boolean {
        // Examples: "a12" fails on length, "ABCD" fails for having no lowercase letter, "b123"
        // fails the regex, and "getIcon" passes.
        if (name.length < 4) return false
        if (name.none { it.isLowerCase() }) return false
        return !name.matches(Regex("[a-zA-Z]\\d+"))
    }

    /**
     * Strips "[]" suffixes recursively and reattaches them. For example, "Foo[][]" becomes the
     * found name of Foo plus "[][]", while unknown types such as "int" are returned unchanged.
     */
    private fun namedType(classes: Map<String, ClassData?>, type: String): String = when {
        type.endsWith("[]") -> namedType(classes, type.removeSuffix("[]")) + "[]"
        else -> classes[type]?.name ?: type
    }

    /**
     * Same mapping as namedType. It is used wherever the working classes map translates profile
     * types.
     */
    private fun mappedType(classes: Map<String, ClassData?>, type: String): String = when {
        type.endsWith("[]") -> mappedType(classes, type.removeSuffix("[]")) + "[]"
        else -> classes[type]?.name ?: type
    }

    /**
     * These names count as no evidence in hasNamedEvidence even when they pass stableName.
     */
    private val objectMethods = setOf("equals", "hashCode", "toString", "clone", "finalize")

    /**
     * True only for a "com." or "androidx." class whose simple name after the last '.' and '$'
     * passes stableName, and that declares at least two distinct stable member names, counting
     * methods before fields.
     */
    private fun hasNamedEvidence(seed: JSONObject, name: String): Boolean {
        if (!name.startsWith("com.") && !name.startsWith("androidx.")) return false
        if (!stableName(name.substringAfterLast('.').substringAfterLast('$'))) return false
        val members = linkedSetOf<String>()
        for (section in listOf("methods", "fields")) {
            val array = seed.getJSONArray(section)
            for (i in 0 until array.length()) {
                val member = array.getJSONObject(i).getString("name")
                if (member in objectMethods || !stableName(member)) continue
                members += member
                if (members.size == 2) return true
            }
        }
        return false
    }

    /**
     * Every declared method and field must match exactly one candidate member. Extra members on
     * the candidate are allowed.
     */
    private fun matchesNamedClass(seed: JSONObject, candidate: ClassData?, mapType: (String) -> String): Boolean {
        if (candidate == null) return false
        // The superclass check is skipped when the candidate reports no superclass.
        candidate.superClass?.name?.let { superType ->
            if (superType != mapType(seed.optString("super"))) return false
        }
        val methods = seed.getJSONArray("methods")
        val fields = seed.getJSONArray("fields")
        for (i in 0 until methods.length()) {
            val method = methods.getJSONObject(i)
            val params = method.strings("params").map(mapType)
            val matches = candidate.methods.count {
                it.name == method.getString("name") && it.paramTypeNames == params &&
                    it.returnTypeName == mapType(method.getString("returns")) &&
                    java.lang.reflect.Modifier.isStatic(it.modifiers) == method.getBoolean("static")
            }
            if (matches != 1) return false
        }
        for (i in 0 until fields.length()) {
            val field = fields.getJSONObject(i)
            val matches = candidate.fields.count {
                it.name == field.getString("name") && it.typeName == mapType(field.getString("type")) &&
                    java.lang.reflect.Modifier.isStatic(it.modifiers) == field.getBoolean("static")
            }
            if (matches != 1) return false
        }
        return true
    }

    /**
     * getJSONArray throws when the key is missing, so every declaration must carry each list this
     * file reads, even when empty.
     */
    fun JSONObject.strings(key: String): List<String> {
        val array = getJSONArray(key)
        return List(array.length(), array::getString)
    }
}
