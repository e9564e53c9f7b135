package com.eltavex.tv.ui

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface

class GuideScreenGuideScreenLambdaLambdaLambdaLambdaInlinedItemsIndexedDefaultClosure36x35x30x29x3(
    private val items: List<Int>,
    private val dayOffset: MutableIntState,
    private val today: Long,
) : @Composable LazyItemScope.(Int) -> Unit
{
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val item = items[index]
        var selected = item == dayOffset.intValue
        val onClick = remember(item) {
            GuideScreenGuideScreenClosure3x2x2x1x1x1x1(
                item,
                dayOffset
            )
        }
        val modifier = Modifier
            .height(48.dp)
        val onFocus = remember(item) {
            GuideScreenGuideScreenClosure3x2x2x1x1x2x1(
                item,
                dayOffset
            )
        }
        Surface(
            onClick = onClick,
            modifier = modifier.onFocusChanged(onFocus),
            shape = ClickableSurfaceDefaults.shape(
                shape = RoundedCornerShape(
                    12
                        .dp
                )
            ),
            colors = ClickableSurfaceDefaults.colors(
                containerColor = if (selected) Ui.text else
                    Ui.surface,
                contentColor = if (selected) Ui.bg else
                    Ui.text2,
                focusedContainerColor = Ui.text,
                focusedContentColor = Ui.bg
            ),
            content = GuideScreenGuideScreenClosure3x2x2x1x1x3(
                today,
                item
            )
        )
    }
}
