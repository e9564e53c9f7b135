package com.eltavex.tv.ui

import com.eltavex.tv.data.Channel

class HomeScreenHomeScreenInvokeLambdaLambdaLambdaInlinedItemsDefaultClosure3x4x1x3x6x5x4x3(
    private val contentType: (Channel) -> Any?,
    private val items: List<Channel>,
) : (Int) -> Any?
{
    override fun invoke(index: Int): Any?
    {
        return contentType(items[index])
    }
}
