package com.dalrono.signal.map

/**
 * A list whose rows are loaded once, on first access, from [init].
 */
internal class LazyRows<T>(init: () -> List<T>) : AbstractList<T>() {
    /**
     * With PUBLICATION, racing first reads may each run init, but all of them see one stored
     * result.
     */
    private val v by lazy(LazyThreadSafetyMode.PUBLICATION, init)
    /**
     * Asking for size forces the load.
     */
    override val size: Int get() = v.size
    override fun get(index: Int): T = v[index]
    // Reference identity only, so comparing or hashing never forces the load.
    override fun hashCode(): Int = System.identityHashCode(this)
    override fun equals(other: Any?): Boolean = this === other
}
