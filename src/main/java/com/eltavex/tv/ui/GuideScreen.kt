/*
 * Renders a two-pane TV programme guide: a channel list on one side and, for the selected channel,
 * a day picker above that day's schedule. GuideScreen collects the playlist and guide from the
 * repository, keeps the selected channel and a day offset as remembered state, and filters the
 * channel's programmes to the day from local midnight, plus the offset in calendar days, to the next.
 * ProgrammeRow classifies each programme as live, past or upcoming, checks catch-up, and routes
 * clicks to the live or play-from-time callbacks. The current time is taken again every minute
 * while the screen remains composed, so live markers advance.
 */
package com.eltavex.tv.ui

import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.eltavex.tv.data.Catchup
import com.eltavex.tv.data.Channel
import com.eltavex.tv.data.Programme
import com.eltavex.tv.data.Repository
import java.util.Calendar

/**
 * Indexed by Calendar.DAY_OF_WEEK minus one, so position 0 matches Calendar.SUNDAY (1) and
 * position 6 matches Calendar.SATURDAY (7).
 */
private val dayNames = arrayOf("א׳", "ב׳", "ג׳", "ד׳", "ה׳", "ו׳", "ש׳")

/**
 * Truncates an epoch time to local midnight in the default time zone by zeroing hour, minute,
 * second and millisecond on a fresh Calendar; for example 18:30:15 on a date becomes 00:00:00.000
 * on that same date.
 */
private fun dayStart(millis: Long): Long = Calendar.getInstance().run {
    timeInMillis = millis
    set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    timeInMillis
}

/** The local midnight [days] calendar days after the midnight [day], also across daylight-saving changes. */
private fun addDays(day: Long, days: Int): Long = Calendar.getInstance().run { timeInMillis = day; add(Calendar.DAY_OF_YEAR, days); timeInMillis }

/** Label like "היום · 18.7", "אתמול · 17.7", or weekday + date. */
private fun dayLabel(start: Long, today: Long): String {
    // Whole-day difference of two local midnights, rounded, as a daylight-saving change makes a
    // day 23 or 25 hours long; offsets -1, 0 and 1 select the three named cases.
    val diff = Math.round((start - today) / 86_400_000.0).toInt()
    val c = Calendar.getInstance().apply { timeInMillis = start }
    // Calendar.MONTH is zero-based, hence the +1; day and month print without padding, e.g. 18.7.
    val date = "${c.get(Calendar.DAY_OF_MONTH)}.${c.get(Calendar.MONTH) + 1}"
    return when (diff) {
        0 -> "היום · $date"
        // An offset of 2, the picker's furthest day, and every catch-up day before yesterday fall
        // through to the weekday branch.
        1 -> "מחר · $date"
        -1 -> "אתמול · $date"
        else -> "${dayNames[c.get(Calendar.DAY_OF_WEEK) - 1]} · $date"
    }
}

/**
 * Full EPG guide: channel list beside a day picker + programme schedule.
 * Programmes can be watched with catch-up when within the channel's archive window.
 */
@Composable
fun GuideScreen(
    repo: Repository,
    channel: Channel?,
    onPlayLive: (Channel) -> Unit,
    onPlayFrom: (Channel, Long) -> Unit,
) {
    // Collected as state so the screen recomposes whenever the repository emits; a null playlist
    // yields an empty channel list.
    val playlist by repo.playlist.collectAsState()
    val guide by repo.guide.collectAsState()
    val channels = playlist?.channels.orEmpty()
    val now by rememberNow(60_000)
    val today = remember { dayStart(now) }

    // Starts on the channel passed in, else the playlist's first channel; remember evaluates this
    // only on first composition, so while nothing is selected the first channel is read below.
    val selected = remember { mutableStateOf(channel ?: channels.firstOrNull()) }
    val dayOffset = remember { mutableIntStateOf(0) } // 0 = today, negative = catch-up days

    // With no channel selected and none in the playlist the composable returns before emitting any UI.
    val sel = selected.value ?: channels.firstOrNull() ?: return
    val maxBack = sel.catchupDays.coerceAtLeast(0)
    // Offsets run from the channel's catch-up depth to two days ahead; catchupDays 3 gives -3, -2,
    // -1, 0, 1, 2, and a negative value is clamped to 0, leaving today and the next two days.
    val dayOffsets = (-maxBack..2).toList()

    val dayStart = addDays(today, dayOffset.intValue)
    val dayEnd = addDays(dayStart, 1)
    // Keeps programmes that overlap the day window, not only those starting inside it, so a show
    // running 23:30 to 00:30 appears on both days; a channel absent from the guide gives an empty
    // list.
    val programmes = (guide[sel.id] ?: emptyList())
        .filter { it.stop > dayStart && it.start < dayEnd }

    // Opens the channel list scrolled to the selected channel; an unmatched id gives -1, clamped
    // to the top. The initial index only matters on first composition.
    val channelListState = rememberLazyListState(initialFirstVisibleItemIndex = channels.indexOfFirst { it.id == sel.id }.coerceAtLeast(0))
    val progListState = rememberLazyListState()
    val firstFocus = remember { FocusRequester() }
    // Runs once; runCatching absorbs the exception thrown if the requester is not yet attached to
    // a composed, focusable row.
    LaunchedEffect(Unit) { runCatching { firstFocus.requestFocus() } }
    // auto-scroll to the live programme when switching day/channel, and when the guide arrives
    LaunchedEffect(sel.id, dayOffset.intValue, guide) {
        // Keyed on channel id, day and guide so it reruns on any change; on days with no live
        // programme the index -1 is clamped and the list scrolls to the top.
        val liveIdx = programmes.indexOfFirst { it.isLive(now) }
        progListState.scrollToItem(liveIdx.coerceAtLeast(0))
    }

    Row(Modifier.fillMaxSize().background(Ui.bg).padding(32.dp), horizontalArrangement = Arrangement.spacedBy(28.dp)) {
        // ── Channel list ──
        LazyColumn(
            modifier = Modifier.width(380.dp).fillMaxHeight(),
            state = channelListState,
            contentPadding = PaddingValues(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Channel ids serve as lazy-list keys and must be unique; only the selected row
            // carries firstFocus, so initial focus lands on it.
            itemsIndexed(channels, key = { _, item -> item.id }) { index, item ->
                ChannelRow(
                    item = item,
                    selected = item.id == sel.id,
                    modifier = if (item.id == sel.id) Modifier.focusRequester(firstFocus) else Modifier,
                    onClick = { selected.value = item; dayOffset.intValue = 0 },
                    onLongClick = { onPlayLive(item) },
                )
            }
        }

        // ── Programme schedule ──
        Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(18.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                ChannelLogo(sel, size = 56.dp)
                Column {
                    Text("${sel.number} · ${sel.name}", style = MaterialTheme.typography.headlineMedium, color = Ui.text)
                    Text(
                        if (sel.hasCatchup) "צפייה לאחור עד ${sel.catchupDays} ימים · לחיצה ארוכה על התוכנית הנוכחית: מההתחלה"
                        else "אין צפייה לאחור בערוץ הזה",
                        style = MaterialTheme.typography.bodyMedium, color = Ui.muted,
                    )
                }
            }

            // Day picker
            LazyRow(contentPadding = PaddingValues(4.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                itemsIndexed(dayOffsets) { _, off ->
                    val isSelected = off == dayOffset.intValue
                    Surface(
                        onClick = { dayOffset.intValue = off },
                        shape = ClickableSurfaceDefaults.shape(shape = RoundedCornerShape(12.dp)),
                        colors = ClickableSurfaceDefaults.colors(
                            containerColor = if (isSelected) Ui.accent else Ui.surface,
                            contentColor = if (isSelected) Ui.text else Ui.text2,
                        ),
                        border = ClickableSurfaceDefaults.border(
                            focusedBorder = Border(BorderStroke(3.dp, Ui.text)),
                        ),
                    ) { Text(dayLabel(addDays(today, off), today), Modifier.padding(horizontal = 18.dp, vertical = 12.dp)) }
                }
            }

            // Shown above the programme list when the filtered day is empty.
            if (programmes.isEmpty()) Text("אין מידע על התוכניות ביום הזה", style = MaterialTheme.typography.titleMedium, color = Ui.muted)

            LazyColumn(
                state = progListState,
                contentPadding = PaddingValues(6.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Start times serve as keys, so programmes within one channel's filtered day must
                // have distinct starts.
                itemsIndexed(programmes, key = { _, p -> p.start }) { _, prog ->
                    ProgrammeRow(
                        channel = sel,
                        programme = prog,
                        now = now,
                        onPlayLive = onPlayLive,
                        onPlayFrom = onPlayFrom,
                    )
                }
            }
        }
    }
}

/**
 * A plain click plays live for the live programme, plays from the programme's start for a past one
 * with catch-up, and does nothing otherwise. A long click plays from the start whenever catch-up
 * is available, which on the live row restarts the current programme as the header hint describes.
 * Fill, border and trailing chip follow the same classification.
 */
@Composable
private fun ProgrammeRow(
    channel: Channel,
    programme: Programme,
    now: Long,
    onPlayLive: (Channel) -> Unit,
    onPlayFrom: (Channel, Long) -> Unit,
) {
    val isNow = programme.isLive(now)
    // Eligibility comes entirely from Catchup.isAvailable given channel, programme and the
    // captured time; this row only consumes the boolean.
    val canCatchup = Catchup.isAvailable(channel, programme, now)
    val isPast = programme.isPast(now)
    Surface(
        onClick = {
            when {
                isNow -> onPlayLive(channel)
                isPast && canCatchup -> onPlayFrom(channel, programme.start)
                else -> Unit
            }
        },
        onLongClick = { if (canCatchup) onPlayFrom(channel, programme.start) },
        modifier = Modifier.fillMaxWidth(),
        shape = ClickableSurfaceDefaults.shape(shape = RoundedCornerShape(14.dp)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = when {
                // Live rows get a tinted fill plus accent border, past rows a solid surface, and
                // upcoming rows stay transparent until focused.
                isNow -> Ui.accentTint
                isPast -> Ui.surface
                else -> Color.Transparent
            },
            contentColor = Ui.text,
            focusedContainerColor = Ui.surface3,
            focusedContentColor = Ui.text,
        ),
        border = ClickableSurfaceDefaults.border(
            border = if (isNow) Border(BorderStroke(2.dp, Ui.accent)) else Border.None,
            focusedBorder = Border(BorderStroke(3.dp, Ui.text)),
        ),
    ) {
        Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.Top) {
            Text(
                hhmm(programme.start),
                modifier = Modifier.width(64.dp),
                style = MaterialTheme.typography.titleMedium,
                color = if (isNow) Ui.accentLight else Ui.muted,
            )
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(programme.title, style = MaterialTheme.typography.titleLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
                programme.desc?.let { Text(it, style = MaterialTheme.typography.bodyMedium, color = Ui.text2, maxLines = 2, overflow = TextOverflow.Ellipsis) }
                // The progress bar appears only on the live programme, using progress at the
                // captured time.
                if (isNow) ProgressLine(programme.progress(now), Modifier.width(280.dp))
            }
            when {
                // Order matters: live is checked first, then past with catch-up, then past
                // without, leaving upcoming as the fallback.
                isNow -> Chip("בשידור", Ui.accentTint, Ui.accentLight)
                isPast && canCatchup -> Chip("↺ לצפייה", Ui.pastBg, Ui.pastText)
                isPast -> Chip("לא זמין", Ui.surface2, Ui.faint)
                else -> Chip("בקרוב", Ui.surface2, Ui.text2)
            }
        }
    }
}

/** A row of the Guide's channel list: logo, number and name; [selected] marks the shown channel. */
@Composable
fun ChannelRow(
    item: Channel,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    Surface(
        onClick = onClick,
        onLongClick = onLongClick,
        modifier = modifier.fillMaxWidth(),
        shape = ClickableSurfaceDefaults.shape(shape = RoundedCornerShape(14.dp)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = if (selected) Ui.surface2 else Color.Transparent,
            contentColor = Ui.text,
            focusedContainerColor = Ui.surface3,
            focusedContentColor = Ui.text,
        ),
        border = ClickableSurfaceDefaults.border(
            border = if (selected) Border(BorderStroke(2.dp, Ui.accent)) else Border.None,
            focusedBorder = Border(BorderStroke(3.dp, Ui.text)),
        ),
    ) {
        Row(Modifier.padding(10.dp), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
            ChannelLogo(item, size = 44.dp)
            Text("${item.number}", style = MaterialTheme.typography.titleMedium, color = Ui.muted)
            Text(item.name, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
