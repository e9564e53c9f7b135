/*
 * Turns a per-channel key function into one taking a list index, applied to the channel at
 * items[index].
 */
package com.eltavex.tv.ui

import com.eltavex.tv.data.Channel

class ChannelItemKey(
    private val key: (Channel) -> Any,
    private val items: List<Channel>,
) : (Int) -> Any
{
    override fun invoke(index: Int): Any
    {
        return key(items[index])
    }
}
