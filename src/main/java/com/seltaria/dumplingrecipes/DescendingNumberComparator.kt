/*
 * Sorts HashMap items descending by "NUMBER" by swapping the arguments, so missing or null values
 * come last.
 */
package com.seltaria.dumplingrecipes

import java.util.Comparator
import java.util.HashMap

class DescendingNumberComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues(
            (b as HashMap<*, *>)["NUMBER"] as Comparable<Nothing>?,
            (a as HashMap<*, *>)["NUMBER"] as Comparable<Nothing>?)
    }
}
