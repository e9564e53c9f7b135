/*
 * Returns key's result for an index and its Programme; an out-of-range index throws.
 */
package com.eltavex.tv.ui

import com.eltavex.tv.data.Programme

class ProgrammeItemKey(
    private val key: (Int, Programme) -> Any,
    private val items: List<Programme>,
) : (Int) -> Any
{
    override fun invoke(index: Int): Any
    {
        return key(index, items[index])
    }
}
