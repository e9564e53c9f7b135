/*
 * Draws one category of the home screen: its title above a horizontal lazy row of channel cards.
 * It is a composable function object that HomeScreen invokes inside a LazyColumn item, passing
 * that item's scope. The guide state and the shared now value pass unchanged to each ChannelCard,
 * and each card's click reports its channel through onPlayLive.
 */
package com.eltavex.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.eltavex.tv.data.Category
import com.eltavex.tv.data.Channel
import com.eltavex.tv.data.Programme

internal class CategoryRow(
    private val category: Category,
    private val list: List<Channel>,
    private val guide: State<Map<String, List<Programme>>>,
    private val onPlayLive: (Channel) -> Unit,
    private val now: MutableLongState,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // scope.apply only makes the item scope the receiver; nothing in the body uses it
        // directly.
        scope.apply {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(category.title, color = Ui.text, style = MaterialTheme.typography.headlineSmall)
                // A new ChannelCard is built for each item and invoked with that item's scope and
                // index. Ids must be unique within the list, since a lazy row rejects duplicate
                // keys.
                LazyRow(contentPadding = PaddingValues(horizontal = 4.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    // Row items are keyed by channel id.
                    items(
                        list.size,
                        key = ChannelItemKey({ channel: Channel -> channel.id }, list),
                        contentType = ChannelItemContentType(NoChannelContentType, list),
                        itemContent = { ChannelCard(list, onPlayLive, guide, now)(this, it) },
                    )
                }
            }
        }
    }
}
