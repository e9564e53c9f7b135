/*
 * Returns key's result for an index and its Int from items.
 */
package com.eltavex.tv.ui

class DayOffsetItemKey(
    private val key: (Int, Int) -> Any,
    private val items: List<Int>,
) : (Int) -> Any
{
    override fun invoke(index: Int): Any
    {
        return key(index, items[index])
    }
}
