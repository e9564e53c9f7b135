package com.eltavex.tv.ui

import com.eltavex.tv.data.Programme

class ProgrammeItemContentType(private val items: List<Programme>) : Function1<Int, Any?>
{
    override fun invoke(index: Int): Any?
    {
        // Items carry no content type; the index is still looked up.
        items[index]
        return null
    }
}
