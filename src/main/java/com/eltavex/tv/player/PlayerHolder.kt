package com.eltavex.tv.player

import android.content.Context
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import com.eltavex.tv.data.Catchup
import com.eltavex.tv.data.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The app's one ExoPlayer and what it plays. */
class PlayerHolder(context: Context) {
    /** What plays: [channel] is null when nothing does. */
    data class Playing(val channel: Channel? = null)

    val player: ExoPlayer = ExoPlayer.Builder(context).build()

    private val nowState = MutableStateFlow(Playing())
    val now: StateFlow<Playing> = nowState

    fun playLive(channel: Channel) = play(channel, Catchup.liveUrl(channel))

    /** Plays [channel]'s archive from the wall-clock time [wallMs]. */
    fun playFrom(channel: Channel, wallMs: Long) =
        play(channel, Catchup.archiveUrl(channel, wallMs, System.currentTimeMillis()))

    private fun play(channel: Channel, url: String) {
        nowState.value = Playing(channel)
        player.setMediaItem(MediaItem.fromUri(url))
        player.prepare()
        player.playWhenReady = true
    }

    fun seekBy(ms: Long) = player.seekTo((player.currentPosition + ms).coerceAtLeast(0))

    fun togglePause() {
        player.playWhenReady = !player.playWhenReady
    }

    /** Stops playback and forgets the channel. */
    fun clear() {
        player.stop()
        player.clearMediaItems()
        nowState.value = Playing()
    }
}
