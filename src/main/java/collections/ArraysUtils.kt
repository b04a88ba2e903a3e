/*
 * Static array helpers: newNullArray makes a null-filled array of the same runtime element type as
 * reference, and checkToIndex rejects an end index past size.
 */
package collections

internal abstract class ArraysUtils {
    companion object {
        @JvmStatic
        public fun <T> newNullArray(reference: Array<T>, size: Int): Array<T> {
            return java.lang.reflect.Array.newInstance(reference.javaClass.getComponentType(), size) as Array<T>
        }

        @JvmStatic
        public fun checkToIndex(toIndex: Int, size: Int) {
            // toIndex equal to size passes, as an exclusive end bound.
            if (toIndex > size) {
                throw IndexOutOfBoundsException("toIndex ($toIndex) is greater than size ($size).")
            }
        }
    }
}
