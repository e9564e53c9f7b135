package com.eltavex.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.eltavex.tv.data.Channel
import com.eltavex.tv.data.Programme

class GuideScreenGuideScreenLambdaLambdaLambdaLambdaInlinedItemsIndexedDefaultClosure36x35x34x33x3(
    private val items: List<Programme>,
    private val currentChannel: Channel,
    private val now: Long,
    private val onPlayLive: (Channel) -> Unit,
    private val onPlayFrom: (Channel, Programme) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit
{
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val item = items[index]
        ProgrammeRow(
            currentChannel,
            item,
            now,
            onPlayLive,
            onPlayFrom
        )
    }
}
