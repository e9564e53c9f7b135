// Stand-in for androidx.tv:tv-material (not served here): the clickable Surface of TV UIs — focusable,
// clicked by D-pad centre/Enter or touch, with colours, border and scale that follow focus.
package androidx.tv.material3

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** An outline [inset] into the surface (negative: drawn outside it), in [shape] or the surface's. */
@Immutable
class Border(val border: BorderStroke, val inset: Dp = 0.dp, val shape: Shape? = null) {
    companion object {
        val None = Border(BorderStroke(0.dp, Color.Transparent))
    }
}

@Immutable
class ClickableSurfaceShape internal constructor(val shape: Shape)

/**
 * Carries only resting and focused colours, while the library's ClickableSurfaceColors also has
 * pressed and disabled ones.
 */
@Immutable
class ClickableSurfaceColors internal constructor(
    val containerColor: Color,
    val contentColor: Color,
    val focusedContainerColor: Color,
    val focusedContentColor: Color,
)

/**
 * Holds only resting and focused borders, while the library's class also has pressed and disabled
 * borders.
 */
@Immutable
class ClickableSurfaceBorder internal constructor(val border: Border, val focusedBorder: Border)

/**
 * Holds only resting and focused scales, while the library's class also has pressed and disabled
 * scales.
 */
@Immutable
class ClickableSurfaceScale internal constructor(val scale: Float, val focusedScale: Float)

object ClickableSurfaceDefaults {
    fun shape(shape: Shape = RoundedCornerShape(8.dp)) = ClickableSurfaceShape(shape)

    @Composable
    @ReadOnlyComposable
    fun colors(
        containerColor: Color = MaterialTheme.colorScheme.surfaceVariant,
        contentColor: Color = MaterialTheme.colorScheme.onSurface,
        focusedContainerColor: Color = MaterialTheme.colorScheme.onSurface,
        focusedContentColor: Color = MaterialTheme.colorScheme.surface,
    ) = ClickableSurfaceColors(containerColor, contentColor, focusedContainerColor, focusedContentColor)

    fun border(border: Border = Border.None, focusedBorder: Border = Border.None) =
        ClickableSurfaceBorder(border, focusedBorder)

    fun scale(scale: Float = 1f, focusedScale: Float = 1.1f) = ClickableSurfaceScale(scale, focusedScale)
}

/**
 * A focusable box clipped to [shape]. Enter/D-pad centre or a tap calls [onClick], holding either
 * calls [onLongClick]; its semantics merge the content's, so tests find it by the text inside.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun Surface(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    onLongClick: (() -> Unit)? = null,
    shape: ClickableSurfaceShape = ClickableSurfaceDefaults.shape(),
    colors: ClickableSurfaceColors = ClickableSurfaceDefaults.colors(),
    scale: ClickableSurfaceScale = ClickableSurfaceDefaults.scale(),
    border: ClickableSurfaceBorder = ClickableSurfaceDefaults.border(),
    content: @Composable BoxScope.() -> Unit,
) {
    val interactions = remember { MutableInteractionSource() }
    val focused by interactions.collectIsFocusedAsState()
    val press = remember { KeyPress() }
    val scope = rememberCoroutineScope()
    val longPressMillis = LocalViewConfiguration.current.longPressTimeoutMillis
    if (!focused) SideEffect { press.down = false; press.timer?.cancel() }
    // Only focus changes scale, border and colours here. This stub takes no enabled flag or glow
    // and draws no pressed state, all of which the library's Surface has.
    val factor = if (focused) scale.focusedScale else scale.scale
    val outline = if (focused) border.focusedBorder else border.border
    Box(
        modifier
            .graphicsLayer { scaleX = factor; scaleY = factor }
            .drawWithContent { drawContent(); drawBorder(outline, shape.shape) }
            // Select keys are handled here, as combinedClickable long-clicks on touch only:
            // held for the long-press timeout they long-click, else their release clicks.
            .onPreviewKeyEvent { event ->
                if (!focused || event.key !in selectKeys) return@onPreviewKeyEvent false
                if (event.type == KeyEventType.KeyDown && !press.down) {
                    press.down = true
                    press.longClicked = false
                    if (onLongClick != null) {
                        press.timer = scope.launch { delay(longPressMillis); press.longClicked = true; onLongClick() }
                    }
                } else if (event.type == KeyEventType.KeyUp && press.down) {
                    press.down = false
                    press.timer?.cancel()
                    if (!press.longClicked) onClick()
                }
                true
            }
            // clickable alone is focusable only outside touch mode; a TV surface always is.
            .focusProperties { canFocus = true }
            .combinedClickable(
                interactionSource = interactions,
                indication = null,
                onLongClick = onLongClick,
                onClick = onClick,
            )
            .clip(shape.shape)
            .background(if (focused) colors.focusedContainerColor else colors.containerColor),
        propagateMinConstraints = true,
    ) {
        val contentColor = if (focused) colors.focusedContentColor else colors.contentColor
        CompositionLocalProvider(LocalContentColor provides contentColor) { content() }
    }
}

private val selectKeys = setOf(Key.DirectionCenter, Key.Enter, Key.NumPadEnter)

/** A select key held on a surface: a release without the press before it is ignored. */
private class KeyPress {
    var down = false
    var longClicked = false
    var timer: Job? = null
}

private fun DrawScope.drawBorder(border: Border, surfaceShape: Shape) {
    val width = border.border.width.toPx()
    if (width <= 0f) return
    val offset = border.inset.toPx() + width / 2
    val box = Size((size.width - 2 * offset).coerceAtLeast(0f), (size.height - 2 * offset).coerceAtLeast(0f))
    val path = (border.shape ?: surfaceShape).createOutline(box, layoutDirection, this)
    translate(offset, offset) { drawOutline(path, border.border.brush, style = Stroke(width)) }
}
