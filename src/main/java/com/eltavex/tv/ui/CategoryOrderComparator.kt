/*
 * Orders categories by ascending ordinal, so sorted maps list them in that order.
 */
package com.eltavex.tv.ui

import com.eltavex.tv.data.Category

class CategoryOrderComparator : Comparator<Category> {
    override fun compare(first: Category, second: Category): Int {
        return compareValues(first.ordinal, second.ordinal)
    }
}
