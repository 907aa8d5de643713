/*
 * Builds the wrapped value on first access under a lock; close() releases it at most once and does
 * nothing if it was never built.
 */
package com.syrinor.hrcamnative.ui.scan

import java.util.concurrent.atomic.AtomicBoolean

class LazyResource<T>(
    factory: () -> T,
    private val closer: (T) -> Unit,
) : AutoCloseable {
    private val delegate = lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED, initializer = factory)
    private val closed = AtomicBoolean(false)

    val value: T
        get() = delegate.value

    override fun close() {
        if (delegate.isInitialized() && closed.compareAndSet(false, true)) {
            closer(delegate.value)
        }
    }
}
