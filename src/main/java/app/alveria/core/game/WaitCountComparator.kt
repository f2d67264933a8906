/*
 * Sorts map entries by their Int value, largest first, with null values after all numbers; a
 * non-entry or non-Int value throws.
 */
package app.alveria.core.game

/** Orders map entries by their value, largest first. */
class WaitCountComparator : Comparator<Any?> {

    override fun compare(o1: Any?, o2: Any?): Int {
        val value = (o2 as Map.Entry<*, *>).value as Int?
        val value2 = (o1 as Map.Entry<*, *>).value as Int?
        return if (value == null) {
            if (value2 == null) 0 else -1
        } else if (value2 == null) 1 else value.compareTo(value2)
    }
}
