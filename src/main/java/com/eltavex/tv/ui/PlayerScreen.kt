/*
 * Shows the channel that PlayerHolder is playing in full screen, with a typed-number readout and
 * an info overlay, and sends remote keys to PlayerKeyHandler. The screen keeps four pieces of
 * Compose state: typed digits, the previous channel, overlay visibility and a poke counter. The
 * key handler writes this state, and the effects here react to it. One effect hides the overlay
 * five seconds after it was shown or last poked, and another zaps to a typed number 1.5 seconds
 * after the last digit. The zap, step and showInfo helpers below contain the switching logic that
 * the key handler calls.
 */
package com.eltavex.tv.ui

import android.view.SurfaceView
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.eltavex.tv.data.Channel
import com.eltavex.tv.data.Repository
import com.eltavex.tv.player.PlayerHolder
import kotlinx.coroutines.delay

/** Full-screen video of what [holder] plays, driven by the remote through PlayerKeyHandler. */
@Composable
fun PlayerScreen(
    repo: Repository,
    holder: PlayerHolder,
    onClose: () -> Unit,
    onGuide: (Channel) -> Unit,
    onChannel: (Channel) -> Unit,
) {
    val playing by holder.now.collectAsState()
    val playlist by repo.playlist.collectAsState()
    val guide by repo.guide.collectAsState()
    val channels = playlist?.channels.orEmpty()
    // These states survive recomposition and are passed to PlayerKeyHandler, which changes them.
    val numberEntry = remember { mutableStateOf("") }
    val previous = remember { mutableStateOf<Channel?>(null) }
    // The overlay starts visible, so it shows on entry and hides after the first timeout.
    val infoVisible = remember { mutableStateOf(true) }
    val poke = remember { mutableIntStateOf(0) }
    val focus = remember { FocusRequester() }

    // Playback pauses while the app is stopped and goes on when it starts again.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so the observer is re-registered if the owner changes.
    // RemoveLifecycleObserver is returned as the effect's dispose result.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) holder.player.pause()
            if (event == Lifecycle.Event.ON_START) holder.player.play()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        RemoveLifecycleObserver(lifecycleOwner, observer)
    }
    // Focus is requested once so that key events reach the Box's onKeyEvent handler.
    LaunchedEffect(Unit) { focus.requestFocus() }
    // The overlay hides a few seconds after the last poke.
    LaunchedEffect(infoVisible.value, poke.intValue) {
        // Because poke is also a key, each poke cancels the running delay and starts a new 5
        // second wait. For example, fast-forward pressed 4 seconds in keeps the overlay until 9
        // seconds.
        if (infoVisible.value) {
            delay(5_000)
            infoVisible.value = false
        }
    }
    // Shortly after the last digit, zap to the channel with the typed number.
    LaunchedEffect(numberEntry.value) {
        // Each new digit changes the key and cancels the pending wait, so the number is committed
        // only after 1.5 seconds of quiet. For example, typing 1 then 2 within that time zaps to
        // 12.
        if (numberEntry.value.isEmpty()) return@LaunchedEffect
        delay(1_500)
        // The entry holds only digits, at most three, so it parses to 0 through 999; for example,
        // "007" gives 7.
        val number = numberEntry.value.toInt()
        // Clearing the entry restarts this effect with an empty key, and that run returns at once.
        numberEntry.value = ""
        // The current channel is read from holder when the number is committed, not captured
        // earlier.
        val current = holder.now.value.channel ?: return@LaunchedEffect
        // A number that matches no channel, or matches only the one already playing, is dropped.
        // The first match in playlist order wins.
        channels.firstOrNull { it.number == number && it.id != current.id }
            ?.let { zap(current, holder, onChannel, previous, infoVisible, poke, it) }
    }

    // The effects above are registered before this early return, so they stay in place even while
    // nothing plays.
    val channel = playing.channel ?: return
    // A new PlayerKeyHandler is built on each recomposition, so it always acts on the channel now
    // playing.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(focus)
            .onKeyEvent(
                PlayerKeyHandler(
                    onGuide, channel, holder, onClose, numberEntry, channels, onChannel, previous, infoVisible, poke,
                ),
            )
            .focusable(),
    ) {
        // The SurfaceView is attached to the player when it is created and detached on release, so
        // video has a surface only while this view exists.
        AndroidView(
            factory = { SurfaceView(it).also(holder.player::setVideoSurfaceView) },
            onRelease = holder.player::clearVideoSurfaceView,
            modifier = Modifier.fillMaxSize(),
        )
        // Typed digits show in the top end corner until they are committed.
        if (numberEntry.value.isNotEmpty()) {
            Text(
                numberEntry.value,
                Modifier.align(Alignment.TopEnd).padding(40.dp),
                color = Ui.text,
                style = MaterialTheme.typography.displaySmall,
            )
        }
        if (infoVisible.value) {
            // The clock is read at each recomposition; no ticking state of its own refreshes the
            // programme or its progress.
            val now = System.currentTimeMillis()
            val programme = guide[channel.id]?.firstOrNull { it.isLive(now) }
            Column(
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .padding(32.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(Ui.surface)
                    .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    ChannelLogo(channel)
                    Text("${channel.number} · ${channel.name}", color = Ui.text, style = MaterialTheme.typography.headlineMedium)
                }
                if (programme != null) {
                    Text(
                        "${programme.title} · עד ${hhmm(programme.stop)}",
                        color = Ui.text2,
                        style = MaterialTheme.typography.titleLarge,
                    )
                    ProgressLine(programme.progress(now))
                } else {
                    // Fallback when the guide has no live entry for this channel.
                    Text("אין מידע על התוכנית", color = Ui.muted, style = MaterialTheme.typography.titleMedium)
                }
            }
        }
    }
}

/** Remembers [current] as the previous channel, plays [target] live, reports it and shows the info. */
internal fun zap(
    current: Channel,
    holder: PlayerHolder,
    onChannelChanged: (Channel) -> Unit,
    previous: MutableState<Channel?>,
    infoVisible: MutableState<Boolean>,
    poke: MutableIntState,
    target: Channel,
) {
    // previous is set before the switch so that last-channel can return to it. onChannelChanged
    // runs after playLive has started the target.
    previous.value = current
    holder.playLive(target)
    onChannelChanged(target)
    showInfo(infoVisible, poke)
}

/** Zaps [direction] places along [channels] from [current], wrapping at either end. */
internal fun step(
    channels: List<Channel>,
    current: Channel,
    holder: PlayerHolder,
    onChannelChanged: (Channel) -> Unit,
    previous: MutableState<Channel?>,
    infoVisible: MutableState<Boolean>,
    poke: MutableIntState,
    direction: Int,
) {
    // An empty list has nothing to step through.
    if (channels.isEmpty()) return
    val index = channels.indexOfFirst { it.id == current.id }
    // floorMod keeps the index in range. With 5 channels, 4+1 gives 0 and 0−1 gives 4; a current
    // channel not in the list (index -1) steps to 0 or 3.
    val target = channels[Math.floorMod(index + direction, channels.size)]
    zap(current, holder, onChannelChanged, previous, infoVisible, poke, target)
}

/** Shows the info overlay and restarts its timer. */
internal fun showInfo(infoVisible: MutableState<Boolean>, poke: MutableIntState) {
    // Incrementing poke even when the overlay is already visible changes the hide effect's key and
    // restarts its 5 second wait.
    infoVisible.value = true
    poke.intValue++
}
