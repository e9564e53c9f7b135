package com.eltavex.tv.ui

import com.eltavex.tv.data.Channel

class HomeScreenHomeScreenInvokeLambdaLambdaLambdaInlinedItemsDefaultClosure3x4x1x3x6x5x4x2(
    private val key: (Channel) -> Any,
    private val items: List<Channel>,
) : (Int) -> Any
{
    override fun invoke(index: Int): Any
    {
        return key(items[index])
    }
}
