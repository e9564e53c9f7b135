/*
 * Handles remote key presses on the player screen. It reacts only to key-down events and returns
 * whether it consumed each one. Digit keys add to the shared numberEntry text, up to three digits,
 * and PlayerScreen later turns that text into a channel switch. Channel and D-pad up/down move
 * through the list with step, last-channel goes back to the previous channel with zap, and the
 * seek and pause keys drive PlayerHolder. Those acting keys also show the info overlay through
 * showInfo, which bumps poke to restart the overlay's hide timer.
 */
package com.eltavex.tv.ui

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.type

import com.eltavex.tv.data.Channel
import com.eltavex.tv.player.PlayerHolder

internal class PlayerKeyHandler(
    private val onGuide: (Channel) -> Unit,
    private val channel: Channel,
    private val holder: PlayerHolder,
    private val onBack: () -> Unit,
    private val numberEntry: MutableState<String>,
    private val channels: List<Channel>,
    private val onChannelChanged: (Channel) -> Unit,
    private val previous: MutableState<Channel?>,
    private val infoVisible: MutableState<Boolean>,
    private val poke: MutableIntState
) : Function1<KeyEvent, Boolean> {
    override fun invoke(event: KeyEvent): Boolean {
        if (event.type != KeyEventType.KeyDown) return false
        val code = event.key.nativeKeyCode
        if (code in AndroidKeyEvent.KEYCODE_0..AndroidKeyEvent.KEYCODE_9) {
            // Digits past the third are still consumed but ignored. The digit value is the offset
            // from KEYCODE_0, so KEYCODE_7 appends 7.
            if (numberEntry.value.length < 3) numberEntry.value += code - AndroidKeyEvent.KEYCODE_0
            return true
        }
        when (code) {
            // Back first closes a visible overlay and leaves the player only when no overlay is
            // shown.
            AndroidKeyEvent.KEYCODE_BACK -> if (infoVisible.value) infoVisible.value = false else onBack()
            AndroidKeyEvent.KEYCODE_GUIDE -> onGuide(channel)
            // When there is no previous channel, last-channel does nothing but is still consumed.
            AndroidKeyEvent.KEYCODE_LAST_CHANNEL -> previous.value?.let { zap(channel, holder, onChannelChanged, previous, infoVisible, poke, it) }
            // Channel up moves one place back in the list (-1) and down moves one place forward,
            // wrapping at both ends.
            AndroidKeyEvent.KEYCODE_CHANNEL_UP -> step(channels, channel, holder, onChannelChanged, previous, infoVisible, poke, -1)
            AndroidKeyEvent.KEYCODE_CHANNEL_DOWN -> step(channels, channel, holder, onChannelChanged, previous, infoVisible, poke, 1)
            // Seeks are 30 seconds, and seekBy stops a rewind at position 0.
            AndroidKeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> { holder.seekBy(30_000); showInfo(infoVisible, poke) }
            AndroidKeyEvent.KEYCODE_MEDIA_REWIND -> { holder.seekBy(-30_000); showInfo(infoVisible, poke) }
            AndroidKeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, AndroidKeyEvent.KEYCODE_MEDIA_PLAY, AndroidKeyEvent.KEYCODE_MEDIA_PAUSE -> {
                holder.togglePause(); showInfo(infoVisible, poke)
            }
            else -> {
                // While the info overlay is shown, other keys only keep it alive and stay unconsumed.
                if (infoVisible.value) {
                    poke.intValue++
                    return false
                }
                when (code) {
                    // With the overlay hidden, D-pad up/down switches channel and left/right
                    // seeks. With the overlay shown, these keys return false above.
                    AndroidKeyEvent.KEYCODE_DPAD_UP -> step(channels, channel, holder, onChannelChanged, previous, infoVisible, poke, -1)
                    AndroidKeyEvent.KEYCODE_DPAD_DOWN -> step(channels, channel, holder, onChannelChanged, previous, infoVisible, poke, 1)
                    AndroidKeyEvent.KEYCODE_DPAD_RIGHT -> { holder.seekBy(30_000); showInfo(infoVisible, poke) }
                    AndroidKeyEvent.KEYCODE_DPAD_LEFT -> { holder.seekBy(-30_000); showInfo(infoVisible, poke) }
                    AndroidKeyEvent.KEYCODE_DPAD_CENTER, AndroidKeyEvent.KEYCODE_ENTER -> showInfo(infoVisible, poke)
                    else -> return false
                }
            }
        }
        // Only handled keys get here; unhandled ones have already returned false.
        return true
    }
}
