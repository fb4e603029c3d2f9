/*
 * Records every place in an object graph that holds one object, and can later put another object
 * back into those places. find walks breadth-first from the root for at most five levels and 4,000
 * visited objects. It records each field or object-array element that holds the replacement by
 * identity. The walk only descends into object arrays, ArrayList and CopyOnWriteArrayList
 * instances, and objects whose class comes from the host loader. restore writes the original back
 * into each recorded place that still holds the replacement, then clears the list, so a second
 * call does nothing.
 */
package net.renvezo.oneuihometweaks

import java.lang.ref.WeakReference
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.IdentityHashMap

class StockReferenceSwap private constructor(
    private val replacement: Any,
    private val original: Any,
) {
    /**
     * A null field marks an array element at index; field slots use index -1.
     */
    private class Slot(
        holder: Any,
        val field: Field?,
        val index: Int,
    ) {
        /**
         * Held weakly so that recording a holder does not keep it alive; restore skips holders
         * that have been collected.
         */
        val holder = WeakReference(holder)

    }

    private val slots = mutableListOf<Slot>()

    fun restore() {
        for (slot in slots) {
            val holder = slot.holder.get() ?: continue
            try {
                // A slot is written only while it still holds the replacement, so a value changed
                // since find is left alone.
                slot.field?.let { field ->
                    if (field.get(holder) === replacement) field.set(holder, original)
                } ?: run {
                    val array = holder as Array<Any?>
                    if (slot.index < array.size && array[slot.index] === replacement) {
                        array[slot.index] = original
                    }
                }
            } catch (error: ReflectiveOperationException) {
                // A failed slot is logged and the loop goes on to the rest.
                HookEntry.log("STOCK_REFERENCE_RESTORE_FAILED ${error.javaClass.simpleName}")
            } catch (error: RuntimeException) {
                HookEntry.log("STOCK_REFERENCE_RESTORE_FAILED ${error.javaClass.simpleName}")
            }
        }
        slots.clear()
    }

    companion object {
        private const val MAX_DEPTH = 5
        private const val MAX_VISITS = 4_000

        fun find(
            root: Any,
            replacement: Any,
            original: Any,
            hostLoader: ClassLoader?,
        ): StockReferenceSwap {
            val result = StockReferenceSwap(replacement, original)
            // Identity keys make cycles and shared objects get scanned once, even when equals is
            // overridden.
            val seen = IdentityHashMap<Any, Unit>()
            var frontier = listOf(root)
            var visits = 0
            // Each pass scans one level: pass 1 scans the root, pass 5 scans objects four steps
            // away, and the objects collected by pass 5 are dropped.
            repeat(MAX_DEPTH) {
                val next = mutableListOf<Any>()
                for (current in frontier) {
                    // The root counts as visit 1; from visit 4,001 on, every further object is
                    // skipped for the rest of the walk.
                    if (seen.put(current, Unit) != null || ++visits > MAX_VISITS) continue
                    if (current is Array<*>) {
                        current.forEachIndexed { index, value ->
                            when {
                                value === replacement -> result.slots += Slot(current, null, index)
                                value != null && traversable(value, hostLoader) -> next += value
                            }
                        }
                    } else {
                        var type: Class<*>? = current.javaClass
                        // Walking up the superclasses also covers inherited private fields.
                        while (type != null && type != Any::class.java) {
                            for (field in type.declaredFields) {
                                // Static and primitive fields are skipped.
                                if (Modifier.isStatic(field.modifiers) || field.type.isPrimitive) continue
                                val value = try {
                                    field.isAccessible = true
                                    field.get(current)
                                } catch (ignored: ReflectiveOperationException) {
                                    null
                                } catch (ignored: RuntimeException) {
                                    null
                                } ?: continue
                                when {
                                    value === replacement -> result.slots += Slot(current, field, -1)
                                    traversable(value, hostLoader) -> next += value
                                }
                            }
                            type = type.superclass
                        }
                    }
                }
                frontier = next
            }
            return result
        }

        private fun traversable(value: Any, hostLoader: ClassLoader?): Boolean {
            // Primitive arrays cannot hold the replacement, so they are never entered.
            if (value is Array<*>) return !value.javaClass.componentType.isPrimitive
            val type = value.javaClass
            // The prefix test also matches nested classes whose names start with these list class
            // names.
            return type.name.startsWith("java.util.ArrayList") ||
                type.name.startsWith("java.util.concurrent.CopyOnWriteArrayList") ||
                hostLoader != null && type.classLoader === hostLoader
        }
    }
}
