/*
 * Tracks the active hook scope and a per-thread bound scope. dispatch runs a hook only while its
 * scope is active, and it holds the read lock so the scope cannot be swapped mid-call. tryRetireIf
 * and trySwitch take the write lock with tryLock and give up instead of waiting.
 */
package net.renvezo.oneuihometweaks

import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read

/** Holds the active hook scope and routes hooked calls to it while it stays active. */
object SystemUiHookScopes {
    /**
     * Read without the lock for a fast path, then checked again under the read lock.
     */
    @Volatile internal var active: SystemUiHookScope? = null
    internal val lock = ReentrantReadWriteLock()
    internal val binding = ThreadLocal<SystemUiHookScope>()
    fun bound(): SystemUiHookScope? = binding.get()

    fun <T> bind(scope: SystemUiHookScope, action: () -> T): T {
        val previous = binding.get()
        if (previous === scope) return action()
        binding.set(scope)
        return try {
            action()
        } finally {
            // Removes the entry when nothing was bound before, so the thread does not keep the
            // scope.
            if (previous == null) binding.remove() else binding.set(previous)
        }
    }

    fun dispatch(scope: SystemUiHookScope, stock: () -> Any?, hook: () -> Any?): Any? {
        if (active !== scope) return stock()
        // Already running inside this scope on this thread.
        if (bound() === scope) return hook()
        // While any thread is inside a hook, including this one, write-lock tryLock fails and
        // retirement returns false.
        lock.read {
            if (active === scope) {
                val previous = binding.get()
                if (previous === scope) return hook()
                binding.set(scope)
                try {
                    return hook()
                } finally {
                    if (previous == null) binding.remove() else binding.set(previous)
                }
            }
        }
        return stock()
    }

    fun tryRetire(save: () -> Unit): Boolean = tryRetireIf { save(); true }

    fun tryRetireIf(save: () -> Boolean): Boolean {
        // Gives up immediately if the lock is contended, including from inside a hooked call on
        // this thread.
        if (!lock.writeLock().tryLock()) return false
        var retired: SystemUiHookScope? = null
        try {
            val scope = active ?: return false
            // A false save leaves the active scope untouched.
            if (!save()) return false
            active = null
            retired = scope
            return true
        } finally {
            lock.writeLock().unlock()
            // Closing after unlock runs unhooks and retire callbacks without the write lock held.
            retired?.close()
        }
    }

    fun trySwitch(next: SystemUiHookScope, retire: (SystemUiHookScope?) -> Unit): Boolean {
        if (!lock.writeLock().tryLock()) return false
        val previous: SystemUiHookScope?
        try {
            previous = active
            active = next
        } finally {
            lock.writeLock().unlock()
        }
        // Retire the previous scope outside the write lock.
        retire(previous)
        // Activate the new scope with it bound to this thread.
        val boundPrevious = binding.get()
        // Activation callbacks always run with the new scope bound to this thread.
        if (boundPrevious === next) {
            next.activate()
        } else {
            binding.set(next)
            try {
                next.activate()
            } finally {
                if (boundPrevious == null) binding.remove() else binding.set(boundPrevious)
            }
        }
        return true
    }
}
