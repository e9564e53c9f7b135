package com.eltavex.tv.ui

class DayOffsetItemContentType(private val items: List<Int>)
    : (Int) -> Any?
{
    override fun invoke(index: Int): Any?
    {
        // Items carry no content type; the index is still looked up.
        items[index]
        return null
    }
}
