package net.renvezo.oneuihometweaks

import net.renvezo.oneuihometweaks.ModernHook.Handle

/** Owns a set of hook handles and the callbacks run when the scope activates or closes. */
class SystemUiHookScope(private val report: (Throwable) -> Unit) {
    private val handles = LinkedHashSet<Handle>()
    private val activations = ArrayList<() -> Unit>()
    private val retirements = ArrayList<() -> Unit>()
    private var activated = false
    private var closed = false

    fun track(handle: Handle): Handle {
        // Once the scope is closed, new handles are unhooked at once instead of kept.
        val inserted = synchronized(this) { !closed && handles.add(handle) }
        if (!inserted) handle.unhook()
        // Unhooks only while still owned, so closing and this handle never unhook twice.
        return Handle {
            val owned = synchronized(this) { handles.remove(handle) }
            if (owned) handle.unhook()
        }
    }

    /**
     * Actions run after the scope activates, or immediately if it already did. They are dropped
     * once the scope is closed.
     */
    fun afterActivation(action: () -> Unit) {
        val runNow = synchronized(this) {
            if (closed) return
            if (activated) true else {
                activations.add(action)
                false
            }
        }
        if (runNow) action()
    }

    fun onRetire(action: () -> Unit) {
        val runNow = synchronized(this) {
            // Retirement actions added after close run immediately.
            if (closed) true else { retirements.add(action); false }
        }
        if (runNow) safely(action)
    }

    fun activate() {
        val pending = synchronized(this) {
            activated = true
            // Copied and cleared under the lock, then run without holding it.
            activations.toList().also { activations.clear() }
        }
        pending.forEach(::safely)
    }

    fun close() {
        val hooks: List<Handle>
        val pending: List<() -> Unit>
        synchronized(this) {
            if (closed) return
            closed = true
            activations.clear()
            // Unhooks in reverse registration order, and all hooks go before the retirement
            // actions.
            hooks = handles.toList().asReversed()
            pending = retirements.toList().asReversed()
            handles.clear()
            retirements.clear()
        }
        hooks.forEach { safely(it::unhook) }
        pending.forEach(::safely)
    }

    private fun safely(action: () -> Unit) {
        // Report failures so one action cannot stop the rest.
        try {
            action()
        } catch (error: Exception) {
            report(error)
        } catch (error: LinkageError) {
            report(error)
        }
    }
}
