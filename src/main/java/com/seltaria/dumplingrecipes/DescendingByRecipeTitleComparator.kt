/*
 * Orders recipes by title in reverse String order, so "Strawberry" precedes "Apple".
 */
package com.seltaria.dumplingrecipes

import java.util.Comparator

class DescendingByRecipeTitleComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        return compareValues((o2 as Recipe).title, (o1 as Recipe).title)
    }
}
