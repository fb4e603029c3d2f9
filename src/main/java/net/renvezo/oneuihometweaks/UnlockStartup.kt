/*
 * Runs ready once, either immediately if already unlocked or when a subscribed callback first sees
 * the unlocked state, and then unsubscribes.
 */
package net.renvezo.oneuihometweaks

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

class UnlockStartup(
    private val isUnlocked: () -> Boolean,
    private val subscribe: (() -> Unit) -> (() -> Unit),
) {
    fun run(ready: () -> Unit) {
        if (isUnlocked()) return ready()
        val ran = AtomicBoolean()
        val disposed = AtomicBoolean()
        val unsubscribe = AtomicReference<(() -> Unit)?>(null)
        fun check() {
            if (isUnlocked() && ran.compareAndSet(false, true)) {
                unsubscribe.get()?.let { if (disposed.compareAndSet(false, true)) it() }
                ready()
            }
        }
        unsubscribe.set(subscribe(::check))
        // If check already ran during subscribe, unsubscribe now. Otherwise check again to catch
        // an unlock between the first test and the subscription.
        if (ran.get()) unsubscribe.get()?.let { if (disposed.compareAndSet(false, true)) it() } else check()
    }
}
