package com.eltavex.tv.ui

import com.eltavex.tv.data.Channel

// The row's content type: channels carry none.
object NoChannelContentType : (Channel) -> Any? {
    override fun invoke(item: Channel): Any? = null
}
