/*
 * Turns a per-channel content-type function into one taking a list index, applied to the channel
 * at items[index].
 */
package com.eltavex.tv.ui

import com.eltavex.tv.data.Channel

class ChannelItemContentType(
    private val contentType: (Channel) -> Any?,
    private val items: List<Channel>,
) : (Int) -> Any?
{
    override fun invoke(index: Int): Any?
    {
        return contentType(items[index])
    }
}
