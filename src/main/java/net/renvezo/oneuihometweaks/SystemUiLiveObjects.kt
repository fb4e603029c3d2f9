/*
 * Keeps weak references to objects, either in named groups or in single named slots, so they can
 * be found without being kept alive. exportState flattens both into triples of name, slot flag and
 * WeakReference. importState re-registers the entries whose referents still exist.
 */
package net.renvezo.oneuihometweaks

import java.lang.ref.WeakReference
import java.util.WeakHashMap

object SystemUiLiveObjects {
    private val groups = HashMap<String, WeakHashMap<Any, Unit>>()

    @Synchronized
    fun track(group: String, value: Any) {
        groups.getOrPut(group, ::WeakHashMap)[value] = Unit
    }

    @Synchronized
    fun snapshot(group: String): List<Any> = groups[group]?.keys?.toList().orEmpty()

    private val latest = HashMap<String, WeakReference<Any>>()

    @Synchronized
    fun remember(slot: String, value: Any) {
        latest[slot] = WeakReference(value)
    }

    @Synchronized
    fun find(slot: String): Any? = latest[slot]?.get()

    @Synchronized
    fun exportState(): Array<Any?> {
        val encoded = ArrayList<Any?>()
        groups.forEach { (group, values) ->
            for (value in values.keys) encoded.add(arrayOf(group, false, WeakReference(value)))
        }
        latest.forEach { (slot, value) -> encoded.add(arrayOf(slot, true, value)) }
        return encoded.toTypedArray()
    }

    fun importState(snapshot: Any?) {
        for (entry in snapshot as? Array<*> ?: return) {
            val fields = entry as? Array<*> ?: continue
            val name = fields.getOrNull(0) as? String ?: continue
            val slot = fields.getOrNull(1) as? Boolean ?: continue
            // Entries whose referent was collected are skipped.
            val value = (fields.getOrNull(2) as? WeakReference<*>)?.get() ?: continue
            if (slot) remember(name, value) else track(name, value)
        }
    }
}
