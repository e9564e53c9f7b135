/*
 * Renders one focusable card for the channel at a given index of a list, invoked per item by a
 * lazy row. It looks up the channel's guide entries and picks the first programme that is live at
 * the shared now value. It then shows that programme's title and progress, or a no-information
 * line, and a click reports the channel through onPlayLive. Because the card reads guide.value and
 * now.longValue during composition, it recomposes when either state changes.
 */
package com.eltavex.tv.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.eltavex.tv.data.Channel
import com.eltavex.tv.data.Programme

// A channel card of a category row: logo, number and name, and the programme on now with its progress.
class ChannelCard(
    private val items: List<Channel>,
    private val onPlayLive: (Channel) -> Unit,
    private val guide: State<Map<String, List<Programme>>>,
    private val now: MutableLongState,
) : @Composable (LazyItemScope, Int) -> Unit
{
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The index must lie within items, or the list lookup throws.
        val channel = items[index]
        // firstOrNull takes the earliest-listed live entry. A channel missing from the guide, or
        // with nothing live at now, yields null and gets the fallback text.
        val programme = guide.value[channel.id]?.firstOrNull { it.isLive(now.longValue) }
        // In focus the card switches to the surface3 colour, grows by 5% and gains a 3dp
        // text-coloured border, which marks the remote's current selection.
        Surface(
            onClick = { onPlayLive(channel) },
            modifier = Modifier.width(260.dp),
            shape = ClickableSurfaceDefaults.shape(shape = RoundedCornerShape(16.dp)),
            colors = ClickableSurfaceDefaults.colors(
                containerColor = Ui.surface,
                contentColor = Ui.text,
                focusedContainerColor = Ui.surface3,
                focusedContentColor = Ui.text,
            ),
            border = ClickableSurfaceDefaults.border(
                focusedBorder = Border(BorderStroke(3.dp, Ui.text)),
            ),
            scale = ClickableSurfaceDefaults.scale(focusedScale = 1.05f),
        ) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    ChannelLogo(channel, 44.dp)
                    Column {
                        Text("${channel.number}", color = Ui.muted, style = MaterialTheme.typography.labelLarge)
                        Text(channel.name, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleMedium)
                    }
                }
                if (programme != null) {
                    Text(programme.title, color = Ui.text2, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
                    // Progress is computed against the same now value that picked the programme,
                    // so the chosen entry and its bar agree.
                    ProgressLine(programme.progress(now.longValue))
                } else {
                    // The Hebrew text says there is no information about the programme.
                    Text("אין מידע על התוכנית", color = Ui.faint, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }
}
