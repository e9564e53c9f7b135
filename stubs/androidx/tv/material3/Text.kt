// Stand-in for androidx.tv:tv-material (not served here): Text, drawn by androidx.compose.material3.Text
// in the colour of the Surface around it.
package androidx.tv.material3

import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow

/**
 * The colour is [color], else the colour of [style], else [LocalContentColor] (set by [Surface]),
 * else the theme's onSurface.
 */
@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    overflow: TextOverflow = TextOverflow.Clip,
    maxLines: Int = Int.MAX_VALUE,
    style: TextStyle = LocalTextStyle.current,
) {
    val resolved = color.takeOrElse { style.color }
        .takeOrElse { LocalContentColor.current }
        .takeOrElse { MaterialTheme.colorScheme.onSurface }
    androidx.compose.material3.Text(
        text = text,
        modifier = modifier,
        color = resolved,
        overflow = overflow,
        maxLines = maxLines,
        style = style,
    )
}
