package collections

internal abstract class SingletonMaps {
    companion object {
        // The only entry of m, as a read-only map. m must hold exactly one entry.
        @JvmStatic
        public fun <K, V> toSingletonMap(m: Map<out K, V>): Map<K, V> {
            val entry = m.entries.iterator().next()
            return java.util.Collections.singletonMap(entry.key, entry.value)
        }

        @JvmStatic
        public fun <K, V> singletonMapOf(pair: Pair<K, V>): Map<K, V> {
            return java.util.Collections.singletonMap(pair.first, pair.second)
        }
    }
}
