package collections

internal abstract class Maps {
    companion object {
        // The capacity a LinkedHashMap (load factor 0.75) needs to hold n entries without
        // rehashing. Past 2^30 entries the table cannot grow further.
        @JvmStatic
        public fun mapCapacity(n: Int): Int {
            if (n < 3) {
                return n + 1
            }
            if (n < (1 shl 30)) {
                return (n / 0.75f + 1.0f).toInt()
            }
            return Int.MAX_VALUE
        }
    }
}
