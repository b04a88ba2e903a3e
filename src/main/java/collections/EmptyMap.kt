package collections

import java.io.Serializable

/**
 * The read-only empty map, shared as INSTANCE. Reads are handed on to the stdlib's empty map.
 */
internal class EmptyMap private constructor() : Map<Any?, Nothing> by kotlin.collections.emptyMap(), Serializable {
    override fun equals(other: Any?): Boolean = other is Map<*, *> && other.isEmpty()
    override fun hashCode(): Int = 0
    override fun toString(): String = "{}"

    // Deserialising gives back the shared instance.
    private fun readResolve(): Any = INSTANCE

    companion object {
        @JvmField
        val INSTANCE = EmptyMap()
    }
}
