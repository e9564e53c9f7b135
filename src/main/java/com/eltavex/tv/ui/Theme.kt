/*
 * Builds the app's dark Material theme for TV and wraps every screen in it. Colours come from the
 * Ui tokens and text styles from the local style helper. Inside the theme, the density is replaced
 * so that layouts are measured against a fixed 1280dp long edge, and the layout direction is
 * forced to right-to-left.
 */
package com.eltavex.tv.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Typography
import androidx.tv.material3.darkColorScheme

/**
 * Bound to the platform sans-serif family, so every style below uses the system font.
 */
val Heebo: FontFamily = FontFamily.SansSerif

/**
 * Sizes are given in sp, which under this theme's density scale the same as dp.
 */
private fun style(size: Int, weight: FontWeight = FontWeight.Normal) =
    TextStyle(fontFamily = Heebo, fontWeight = weight, fontSize = size.sp)

@Composable
fun TvAppTheme(content: @Composable () -> Unit) {
    // Only the listed slots are overridden; the rest keep the library's dark defaults.
    val scheme = darkColorScheme(
        background = Ui.bg,
        onBackground = Ui.text,
        surface = Ui.surface,
        surfaceVariant = Ui.surface2,
        border = Ui.text,
        primary = Ui.accent,
        onPrimary = Ui.onAccent,
        onSurface = Ui.text,
        onSurfaceVariant = Ui.muted,
    )
    val t = Typography(
        displaySmall = style(36, FontWeight.ExtraBold),
        headlineLarge = style(30, FontWeight.ExtraBold),
        headlineMedium = style(24, FontWeight.Bold),
        headlineSmall = style(20, FontWeight.Bold),
        titleLarge = style(18, FontWeight.Bold),
        titleMedium = style(16, FontWeight.Bold),
        titleSmall = style(14, FontWeight.SemiBold),
        bodyLarge = style(16),
        bodyMedium = style(14),
        bodySmall = style(12),
        labelLarge = style(14, FontWeight.SemiBold),
        labelMedium = style(12, FontWeight.SemiBold),
        labelSmall = style(11, FontWeight.Medium),
    )
    MaterialTheme(colorScheme = scheme, typography = t) {
        // Scale so that the longer screen edge spans 1280dp.
        val displayMetrics = LocalContext.current.resources.displayMetrics
        // For example, a 1920×1080 panel gives 1920 / 1280 = 1.5, so 1dp draws as 1.5 pixels.
        // Orientation does not matter because the larger edge is taken.
        val scale = maxOf(displayMetrics.widthPixels, displayMetrics.heightPixels) / 1280f
        // A font scale of 1f ignores the user's system font-size setting, so text keeps its size
        // relative to the layout.
        CompositionLocalProvider(
            LocalLayoutDirection provides LayoutDirection.Rtl, // right-to-left UI
            LocalDensity provides Density(scale, 1f),
            content = content,
        )
    }
}
