package com.eltavex.tv.ui

import com.eltavex.tv.data.Channel

// The row's content type: channels carry none.
object HomeScreenHomeScreenInvokeLambdaLambdaLambdaInlinedItemsDefaultClosure3x4x1x3x6x5x4x1 : (Channel) -> Any? {
    override fun invoke(item: Channel): Any? = null
}
