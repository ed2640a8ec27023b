/*
 * Hands the newest frame from a producer thread to a consumer thread under a single lock, dropping
 * any older pending frame. close wakes waiting takers and makes later offers drop their value at
 * once.
 */
package net.valnolin.moto.streaming

/** One-slot handoff: a newer value replaces the pending one, which is passed to onDrop. */
class LatestFrameSlot<T : Any>(private val onDrop: (T) -> Unit = {}) {
    private val lock = Object()
    private var value: T? = null
    private var closed = false

    // Returns true only when a pending value was replaced; after close the new value is dropped
    // and false is returned.
    fun offer(next: T): Boolean = synchronized(lock) {
        if (closed) {
            onDrop(next)
            false
        } else {
            val previous = value
            value = next
            if (previous != null) onDrop(previous)
            lock.notifyAll()
            previous != null
        }
    }

    fun take(): T? = synchronized(lock) {
        // The loop guards against spurious wakeups; an interrupt restores the flag and returns
        // null.
        while (value == null && !closed) {
            try {
                lock.wait()
            } catch (exception: InterruptedException) {
                Thread.currentThread().interrupt()
                return null
            }
        }
        if (closed) return null
        val current = value
        value = null
        current
    }

    fun clear(): Boolean = synchronized(lock) {
        val previous = value
        if (previous != null) onDrop(previous)
        value = null
        previous != null
    }

    fun close() {
        synchronized(lock) {
            if (closed) return
            closed = true
            value?.let(onDrop)
            value = null
            lock.notifyAll()
        }
    }
}
