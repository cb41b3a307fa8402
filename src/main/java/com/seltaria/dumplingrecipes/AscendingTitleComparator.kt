/*
 * Sorts HashMap items ascending by their "TITLE" value, and a missing or null value sorts before
 * any other.
 */
package com.seltaria.dumplingrecipes

import java.util.Comparator
import java.util.HashMap

class AscendingTitleComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues(
            (a as HashMap<*, *>)["TITLE"] as Comparable<Nothing>?,
            (b as HashMap<*, *>)["TITLE"] as Comparable<Nothing>?)
    }
}
