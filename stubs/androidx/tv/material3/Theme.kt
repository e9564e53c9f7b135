// Stand-in for androidx.tv:tv-material (not served here): the theme — colour scheme, typography
// and MaterialTheme — built on androidx.compose.material3, whose Typography it reuses.
package androidx.tv.material3

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.material3.MaterialTheme as M3Theme
import androidx.compose.material3.darkColorScheme as m3DarkColorScheme

/**
 * Typography here is material3's class, whereas the library defines its own Typography type.
 */
typealias Typography = androidx.compose.material3.Typography

/** The colours the app reads; [border] is what focused outlines use by default. */
@Immutable
class ColorScheme(
    val primary: Color,
    val onPrimary: Color,
    val background: Color,
    val onBackground: Color,
    val surface: Color,
    val onSurface: Color,
    val surfaceVariant: Color,
    val onSurfaceVariant: Color,
    val border: Color,
)

/**
 * Takes nine roles, while the library's darkColorScheme also covers others such as secondary,
 * tertiary and error.
 */
fun darkColorScheme(
    primary: Color = Color(0xFF9CC7FF),
    onPrimary: Color = Color(0xFF0B1D33),
    background: Color = Color(0xFF111214),
    onBackground: Color = Color(0xFFE4E5E8),
    surface: Color = Color(0xFF111214),
    onSurface: Color = Color(0xFFE4E5E8),
    surfaceVariant: Color = Color(0xFF3A3D43),
    onSurfaceVariant: Color = Color(0xFFC2C5CC),
    border: Color = Color(0xFF8C9099),
): ColorScheme = ColorScheme(
    primary, onPrimary, background, onBackground, surface, onSurface, surfaceVariant, onSurfaceVariant, border,
)

/** Colour of text and icons inside a [Surface]; unspecified outside one. */
val LocalContentColor = compositionLocalOf { Color.Unspecified }

private val LocalColorScheme = staticCompositionLocalOf { darkColorScheme() }

object MaterialTheme {
    val colorScheme: ColorScheme
        @Composable @ReadOnlyComposable get() = LocalColorScheme.current

    val typography: Typography
        @Composable @ReadOnlyComposable get() = M3Theme.typography
}

/** Provides [colorScheme] and [typography], also to material3 components inside. */
@Composable
fun MaterialTheme(
    colorScheme: ColorScheme = MaterialTheme.colorScheme,
    typography: Typography = MaterialTheme.typography,
    content: @Composable () -> Unit,
) {
    val m3 = m3DarkColorScheme(
        primary = colorScheme.primary,
        onPrimary = colorScheme.onPrimary,
        background = colorScheme.background,
        onBackground = colorScheme.onBackground,
        surface = colorScheme.surface,
        onSurface = colorScheme.onSurface,
        surfaceVariant = colorScheme.surfaceVariant,
        onSurfaceVariant = colorScheme.onSurfaceVariant,
        outline = colorScheme.border,
    )
    M3Theme(colorScheme = m3, typography = typography) {
        CompositionLocalProvider(LocalColorScheme provides colorScheme, content = content)
    }
}
