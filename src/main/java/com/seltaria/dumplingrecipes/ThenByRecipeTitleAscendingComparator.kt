/*
 * Wraps another comparator and, only where it returns 0, breaks the tie by title in ascending
 * String order; other results pass through unchanged.
 */
package com.seltaria.dumplingrecipes

import java.util.Comparator

class ThenByRecipeTitleAscendingComparator<T>(private val compareObj: Comparator<T>) : Comparator<T> {

    override fun compare(o1: T, o2: T): Int {
        val res = compareObj.compare(o1, o2)

        return if (res == 0) {
            compareValues((o1 as Recipe).title, (o2 as Recipe).title)
        } else {
            res
        }
    }
}
