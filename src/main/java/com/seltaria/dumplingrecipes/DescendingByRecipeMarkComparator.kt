/*
 * Orders recipes by mark, highest first, by swapping the operands of compareValues.
 */
package com.seltaria.dumplingrecipes

import java.util.Comparator

class DescendingByRecipeMarkComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        return compareValues((o2 as Recipe).mark, (o1 as Recipe).mark)
    }
}
