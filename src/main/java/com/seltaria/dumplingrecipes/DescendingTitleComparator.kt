/*
 * Sorts HashMap items descending by "TITLE" by swapping the arguments, so missing or null values
 * sort last.
 */
package com.seltaria.dumplingrecipes

import java.util.Comparator
import java.util.HashMap

class DescendingTitleComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
            return compareValues(
                (b as HashMap<*, *>)["TITLE"] as Comparable<Nothing>?,
                (a as HashMap<*, *>)["TITLE"] as Comparable<Nothing>?)
    }
}
