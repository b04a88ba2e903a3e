/*
 * Plain JVM tests, with no Android runtime, for MapsUtils.toMap, Maps.mapCapacity and
 * ArraysUtils.checkToIndex. The toMap checks cover empty, single and duplicate-key input and the
 * key order of the result.
 */
package collections

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class CollectionsTest {
    @Test
    fun toMapGivesEmptySingleAndPresizedMaps() {
        assertEquals(emptyMap<String, Int>(), MapsUtils.toMap(emptyList<Pair<String, Int>>()))

        val one = MapsUtils.toMap(listOf("a" to 1))
        assertEquals(mapOf("a" to 1), one)
        // The one-pair map is read-only.
        @Suppress("UNCHECKED_CAST")
        assertThrows(UnsupportedOperationException::class.java) { (one as MutableMap<String, Int>)["b"] = 2 }

        // A later pair with the same key replaces the value; the key keeps its first place.
        val three = MapsUtils.toMap(listOf("a" to 1, "b" to 2, "a" to 3))
        assertEquals(mapOf("a" to 3, "b" to 2), three)
        assertEquals(listOf("a", "b"), three.keys.toList())
    }

    @Test
    fun toMapOfPlainIterableIsCompacted() {
        // Wrapped as a bare Iterable, not a Collection, so toMap cannot read a size first; the
        // duplicate key still keeps its last value.
        val pairs = Iterable { listOf("a" to 1, "a" to 2).iterator() }
        assertEquals(mapOf("a" to 2), MapsUtils.toMap(pairs))
        assertEquals(MapsUtils.emptyMap<String, Int>(), MapsUtils.toMap(Iterable { emptyList<Pair<String, Int>>().iterator() }))
    }

    @Test
    fun mapCapacityAvoidsRehash() {
        // With HashMap's default 0.75 load factor, 12 entries need 16 slots and 17 is expected;
        // the largest Int gives Int.MAX_VALUE rather than an overflow.
        assertEquals(1, Maps.mapCapacity(0))
        assertEquals(3, Maps.mapCapacity(2))
        assertEquals(17, Maps.mapCapacity(12))
        assertEquals(Int.MAX_VALUE, Maps.mapCapacity(Int.MAX_VALUE))
    }

    @Test
    fun checkToIndexRejectsEndPastSize() {
        // toIndex equal to size passes, since the end is exclusive; one past it throws with the
        // message checked below.
        ArraysUtils.checkToIndex(4, 4)
        val e = assertThrows(IndexOutOfBoundsException::class.java) { ArraysUtils.checkToIndex(5, 4) }
        assertEquals("toIndex (5) is greater than size (4).", e.message)
    }
}
