/*
 * Sorts HashMap items ascending by their "NUMBER" value, and a missing or null value sorts before
 * any other.
 */
package com.seltaria.dumplingrecipes

import java.util.Comparator
import java.util.HashMap

class AscendingNumberComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues(
            (a as HashMap<*, *>)["NUMBER"] as Comparable<Nothing>?,
            (b as HashMap<*, *>)["NUMBER"] as Comparable<Nothing>?)
    }
}
