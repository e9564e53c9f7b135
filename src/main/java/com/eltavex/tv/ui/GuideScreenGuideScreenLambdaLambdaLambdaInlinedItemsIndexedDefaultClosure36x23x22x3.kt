package com.eltavex.tv.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface

import com.eltavex.tv.data.Channel
import com.eltavex.tv.data.Programme

class GuideScreenGuideScreenLambdaLambdaLambdaInlinedItemsIndexedDefaultClosure36x23x22x3(
    private val items: List<Channel>,
    private val currentChannel: Channel,
    private val onPlayLive: (Channel) -> Unit,
    private val firstFocus: FocusRequester,
    private val selected: MutableState<Int?>,
    private val dayOffset: MutableIntState,
    private val guide: State<Map<String, List<Programme>>>,
    private val now: Long,
) : @Composable LazyItemScope.(Int) -> Unit
{
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val item = items[index]
        val isSel = item.id == currentChannel.id
        val onClick = remember(onPlayLive, item) {
            GuideScreenGuideScreenClosure3x1x1x2x1x1(
                onPlayLive,
                item,
            )
        }
        // The currently playing channel receives the initial focus.
        val modifier = Modifier
            .fillMaxWidth()
            .height(72.dp).then(
                (if (isSel) Modifier
                    .focusRequester(firstFocus) else Modifier)
            )
        val onFocus = remember(item) {
            GuideScreenGuideScreenClosure3x1x1x2x2x1(
                item,
                selected,
                dayOffset
            )
        }
        Surface(
            onClick = onClick,
            modifier = modifier.onFocusChanged(onFocus),
            shape = ClickableSurfaceDefaults.shape(
                shape = RoundedCornerShape(
                    14
                        .dp
                )
            ),
            colors = ClickableSurfaceDefaults.colors(
                containerColor = if (isSel) Ui.surface2 else Color.Transparent,
                contentColor = Ui.text,
                focusedContainerColor = Ui.surface3,
                focusedContentColor = Ui.text
            ),
            border = ClickableSurfaceDefaults.border(
                focusedBorder = Border(
                    border = BorderStroke(
                        3.dp,
                        Ui.text
                    )
                )
            ),
            content = GuideScreenGuideScreenClosure3x1x1x2x3(
                item,
                guide,
                now
            )
        )
    }
}
