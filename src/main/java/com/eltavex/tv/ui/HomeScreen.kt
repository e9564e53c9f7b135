/*
 * Builds the home screen from the repository's playlist and guide flows. Both are collected as
 * Compose state, so the screen recomposes whenever either is republished. Channels are grouped by
 * category into a sorted map that drives one CategoryRow per category, below a header and an
 * optional last-channel panel. A now value from rememberNow(30_000) is shared with every row and
 * card to decide which programme is live. Actions change no data here and only go out through the
 * callbacks; SideNav draws the left menu with its first item marked as selected.
 */
package com.eltavex.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.eltavex.tv.data.Catchup
import com.eltavex.tv.data.Channel
import com.eltavex.tv.data.Repository

/** Home: side navigation, the last channel and a row of channels per category. */
@Composable
fun HomeScreen(
    repo: Repository,
    lastChannel: Channel?,
    linked: Boolean,
    onLive: (Channel) -> Unit,
    onWatch: (Channel, Long) -> Unit,
    onGuide: (Channel?) -> Unit,
    onSettings: () -> Unit,
) {
    // Delegation yields the current playlist. guide stays a State object because it is passed down
    // to rows and cards, which read its value themselves.
    val playlist by repo.playlist.collectAsState()
    val guide = repo.guide.collectAsState()
    val now = rememberNow(30_000)
    // An unloaded or empty playlist gives no rows. groupBy keeps playlist order inside each
    // category, and toSortedMap orders the categories by ordinal.
    val rows = playlist?.channels.orEmpty().groupBy { it.category }
        .toSortedMap(CategoryOrderComparator())

    Row(Modifier.fillMaxSize().background(Ui.bg)) {
        // Index 0 marks Home as current, and its item does nothing when clicked. The guide item
        // opens the guide with no channel preselected.
        SideNav(0, listOf(NavItem("בית", "⌂") {}, NavItem("מדריך", "▦") { onGuide(null) }, NavItem("הגדרות", "⚙", onSettings)))
        LazyColumn(
            Modifier.weight(1f).fillMaxHeight(),
            contentPadding = PaddingValues(horizontal = 48.dp, vertical = 36.dp),
            verticalArrangement = Arrangement.spacedBy(28.dp),
        ) {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("ערוצים", color = Ui.text, style = MaterialTheme.typography.displaySmall)
                    // The subtitle depends only on the linked flag: linked or not linked to an
                    // account.
                    Text(if (linked) "מחובר לחשבון" else "לא מחובר לחשבון", color = Ui.muted, style = MaterialTheme.typography.bodyMedium)
                }
            }
            // The last-channel panel exists only when a channel is passed. Its fixed key keeps the
            // panel apart from the category rows, which are keyed by name.
            if (lastChannel != null) item(key = "last") {
                // Uses the same live-programme rule as the cards: the first guide entry for this
                // channel that isLive at the shared now.
                val programme = guide.value[lastChannel.id]?.firstOrNull { it.isLive(now.longValue) }
                Column(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Ui.surface).padding(22.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text("הערוץ האחרון", color = Ui.muted, style = MaterialTheme.typography.titleMedium)
                    Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
                        ChannelLogo(lastChannel, 64.dp)
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text("${lastChannel.number} · ${lastChannel.name}", color = Ui.text, style = MaterialTheme.typography.headlineSmall)
                            if (programme != null) {
                                Text("${programme.title} · עד ${hhmm(programme.stop)}", color = Ui.text2, style = MaterialTheme.typography.bodyLarge)
                                ProgressLine(programme.progress(now.longValue), Modifier.width(320.dp))
                            }
                        }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        ActionButton("צפייה בשידור חי", { onLive(lastChannel) }, primary = true)
                        // The start-over button appears only when a programme is live and
                        // Catchup.isAvailable accepts it for this channel at now. It asks onWatch
                        // to play from the programme's start time.
                        if (programme != null && Catchup.isAvailable(lastChannel, programme, now.longValue)) {
                            ActionButton("מההתחלה", { onWatch(lastChannel, programme.start) }, leading = "↺")
                        }
                        // Unlike the side menu's guide item, this button passes the channel.
                        ActionButton("מדריך שידורים", { onGuide(lastChannel) })
                    }
                }
            }
            // Rows follow the sorted map's order. Each CategoryRow is invoked with the LazyColumn
            // item scope.
            rows.forEach { (category, list) ->
                item(key = category.name) { CategoryRow(category, list, guide, onLive, now)(this) }
            }
        }
    }
}

/** The side navigation: each item's icon and label; [selected] is the index of the current one. */
@Composable
fun SideNav(selected: Int, items: List<NavItem>) {
    Column(
        Modifier.width(200.dp).fillMaxHeight().background(Ui.nav).padding(horizontal = 14.dp, vertical = 36.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Selection is by position: the item at index selected gets the surface2 fill and accent
        // text, and the others stay transparent. Focus overrides both with a text-coloured fill
        // and background-coloured content.
        items.forEachIndexed { index, item ->
            Surface(
                onClick = item.onClick,
                modifier = Modifier.fillMaxWidth(),
                shape = ClickableSurfaceDefaults.shape(shape = RoundedCornerShape(14.dp)),
                colors = ClickableSurfaceDefaults.colors(
                    containerColor = if (index == selected) Ui.surface2 else Color.Transparent,
                    contentColor = if (index == selected) Ui.accentLight else Ui.text2,
                    focusedContainerColor = Ui.text,
                    focusedContentColor = Ui.bg,
                ),
            ) {
                Row(
                    Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The icon is a text glyph drawn in a larger style than the label.
                    Text(item.icon, style = MaterialTheme.typography.titleLarge)
                    Text(item.label, style = MaterialTheme.typography.titleMedium)
                }
            }
        }
    }
}
