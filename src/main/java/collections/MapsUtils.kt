/*
 * Builds read-only maps from pairs in the smallest fitting form: an empty map, a single-entry map,
 * or an insertion-ordered LinkedHashMap. toMap sizes the hash map up front when the input is a
 * Collection; otherwise it fills a growing map and shrinks the result through compactMap, which
 * returns maps of two or more entries unchanged.
 */
package collections

internal abstract class MapsUtils : SingletonMaps() {
    companion object {
        @JvmStatic
        public fun <K, V> emptyMap(): Map<K, V> {
            return EmptyMap.INSTANCE as Map<K, V>
        }

        // Empty and single-entry maps are replaced by compact read-only ones.
        @JvmStatic
        public fun <K, V> compactMap(m: Map<K, V>): Map<K, V> {
            when (m.size) {
                0 -> {
                    return kotlin.collections.emptyMap()
                }
                1 -> {
                    return SingletonMaps.toSingletonMap(m)
                }
                else -> {
                    return m
                }
            }
        }

        @JvmStatic
        public fun <K, V> putPairs(m: MutableMap<in K, in V>, pairs: Iterable<Pair<K, V>>) {
            for (element in pairs) {
                // A later pair with an existing key overwrites the earlier value, so duplicates
                // keep the last one.
                m.put(element.first, element.second)
            }
        }

        @JvmStatic
        public fun <K, V> toMap(pairs: Iterable<Pair<K, V>>): Map<K, V> {
            if (pairs is Collection<Pair<K, V>>) {
                val tempCollection = pairs
                // Sized by pair count, not distinct keys: two pairs with one key give a one-entry
                // LinkedHashMap here, not a single-entry map.
                return when (tempCollection.size) {
                    0 -> kotlin.collections.emptyMap()
                    1 -> SingletonMaps.singletonMapOf(
                        if (pairs is List<Pair<K, V>>) pairs[0] else pairs.iterator().next()
                    )
                    else -> MapsUtils.toMapInto(pairs, LinkedHashMap<K, V>(Maps.mapCapacity(tempCollection.size)))
                }
            }
            // For a plain Iterable the size is unknown, so three pairs sharing one key become one
            // entry, which compactMap then turns into a single-entry map.
            return MapsUtils.compactMap(MapsUtils.toMapInto(pairs, LinkedHashMap<K, V>()))
        }

        @JvmStatic
        public fun <K, V, M : MutableMap<in K, in V>> toMapInto(pairs: Iterable<Pair<K, V>>, destination: M): M {
            MapsUtils.putPairs(destination, pairs)
            return destination
        }
    }
}
