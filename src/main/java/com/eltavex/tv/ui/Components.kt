/*
 * Shared TV building blocks: a clock formatter, a ticking time state, a channel logo with a text
 * fallback, a progress bar, a label chip and a focusable button. The composables take their colors
 * and brushes from Ui, so those values set the look of every piece here. hhmm formats epoch millis
 * such as those held by the state that rememberNow returns.
 */
package com.eltavex.tv.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import com.eltavex.tv.data.Channel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * SimpleDateFormat is not thread-safe, so hhmm locks this single shared instance while formatting;
 * no time zone is set, so output follows the JVM default zone.
 */
private val hm = SimpleDateFormat("HH:mm", Locale.US)

/** "HH:mm" for an epoch-millis timestamp. */
fun hhmm(millis: Long): String = synchronized(hm) { hm.format(Date(millis)) }

/** The current time, taken again every [periodMs] while the caller stays composed. */
@Composable
fun rememberNow(periodMs: Long): MutableLongState {
    // remember keeps one state object across recompositions, and it starts at the time of first
    // composition, so callers have a value before the first tick.
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // The Unit key starts the loop once and does not restart it if periodMs changes; leaving
    // composition cancels it. The delay comes first, so with periodMs 30000 the value refreshes at
    // 30 s, 60 s and so on.
    LaunchedEffect(Unit) {
        while (true) {
            delay(periodMs)
            now.longValue = System.currentTimeMillis()
        }
    }
    return now
}

/** Rounded channel logo, or a monogram fallback when the channel has no logo. */
@Composable
fun ChannelLogo(channel: Channel, size: Dp = 52.dp) {
    // Corner radius scales with size: the default 52dp gives 13dp corners.
    Box(
        modifier = Modifier
            .size(size)
            .clip(RoundedCornerShape(size / 4))
            .background(Ui.line),
        contentAlignment = Alignment.Center,
    ) {
        // A logo is inset by size/8 (6.5dp at 52dp) so the fitted image clears the rounded
        // corners.
        if (channel.logo != null) {
            AsyncImage(
                model = channel.logo,
                contentDescription = null,
                contentScale = ContentScale.Fit,
                modifier = Modifier
                    .padding(size / 8)
                    .fillMaxWidth(),
            )
        } else {
            // take(2) shows the first two characters, or the whole name when it is one character
            // long.
            Text(
                text = channel.name.take(2),
                color = Ui.text,
                style = MaterialTheme.typography.titleMedium,
            )
        }
    }
}

/** Thin progress bar showing how far [progress] (0..1) has elapsed. */
@Composable
fun ProgressLine(progress: Float, modifier: Modifier = Modifier, height: Dp = 4.dp) {
    // Using the bar height as the corner radius fully rounds the track ends.
    Box(
        modifier
            .fillMaxWidth()
            .height(height)
            .clip(RoundedCornerShape(height))
            .background(Ui.line),
    ) {
        // Clamping keeps the fill inside the track: 1.3 draws full width and -0.2 draws nothing.
        Box(
            Modifier
                .fillMaxHeight()
                .fillMaxWidth(progress.coerceIn(0f, 1f))
                .background(Ui.accentBrush),
        )
    }
}

/** A small pill-shaped label. */
@Composable
fun Chip(text: String, background: Color, textColor: Color) {
    // 50 here is a percentage of the height, which gives fully rounded ends.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(background)
            .padding(horizontal = 12.dp, vertical = 4.dp),
    ) {
        Text(text, color = textColor, style = MaterialTheme.typography.labelLarge)
    }
}

/**
 * A rounded button whose container switches to the text color when focused.
 * [primary] fills it with the accent brush instead.
 */
@Composable
fun ActionButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    primary: Boolean = false,
    leading: String? = null, // optional prefix shown before the text
    selected: Boolean = false, // marks the chosen one of a group with a tinted fill and an accent border
) {
    val shape = ClickableSurfaceDefaults.shape(shape = RoundedCornerShape(14.dp))
    // Primary stays transparent in both states so the inner accent brush shows through. A
    // non-primary button inverts when focused, taking the text color as fill with the background
    // color as content.
    val colors = ClickableSurfaceDefaults.colors(
        containerColor = if (primary) Color.Transparent else if (selected) Ui.accentTint else Ui.surface3,
        contentColor = if (primary) Ui.onAccent else Ui.text,
        focusedContainerColor = if (primary) Color.Transparent else Ui.text,
        focusedContentColor = if (primary) Ui.onAccent else Ui.bg,
    )
    // The accent ring marks selection only while unfocused; focus swaps in a thicker text-colored
    // ring whose negative inset draws it 4dp outside the button.
    val border = ClickableSurfaceDefaults.border(
        border = if (selected) Border(BorderStroke(2.dp, Ui.accent)) else Border.None,
        focusedBorder = Border(
            border = BorderStroke(3.dp, Ui.text),
            inset = (-4).dp,
        ),
    )
    val scale = ClickableSurfaceDefaults.scale(focusedScale = 1.04f)

    Surface(
        onClick = onClick,
        modifier = modifier.height(52.dp),
        shape = shape,
        colors = colors,
        scale = scale,
        border = border,
    ) {
        // Surface colors take only solid Colors, so the primary brush is painted on this inner
        // box, which fills the fixed 52dp height.
        Box(
            Modifier
                .then(if (primary) Modifier.background(Ui.accentBrush) else Modifier)
                .fillMaxHeight()
                .padding(horizontal = 22.dp),
            contentAlignment = Alignment.Center,
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The prefix has no line limit, unlike the label, which ellipsizes to one line.
                if (leading != null) Text(leading, style = MaterialTheme.typography.titleMedium)
                Text(text, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleMedium)
            }
        }
    }
}
