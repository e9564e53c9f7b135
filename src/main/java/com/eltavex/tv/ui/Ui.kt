/*
 * Holds the app's fixed colour values as fully opaque ARGB constants, grouped into surfaces, text
 * shades, accents and past-item colours. It also holds one gradient built from two of the accents.
 * TvAppTheme maps several of these values into its colour scheme.
 */
package com.eltavex.tv.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Design tokens: colours and the accent gradient.
 */
object Ui {
    val bg = Color(0xFF0F1115)
    val nav = Color(0xFF0B0D10)
    val surface = Color(0xFF181B22)
    val surface2 = Color(0xFF222632)
    val surface3 = Color(0xFF2A2F3B)
    val line = Color(0xFF2C313D)

    val text = Color(0xFFF3F4F6)
    val text2 = Color(0xFFC9CED7)
    val muted = Color(0xFFA4ABB8)
    val faint = Color(0xFF7E8696)

    val accentA = Color(0xFF3FC3F2)
    val accentB = Color(0xFF55DDD6)
    val accent = Color(0xFF4CC9E8)
    val accentLight = Color(0xFF6FDCEB)
    val accentTint = Color(0xFF0E3138)

    val onAccent = Color(0xFF062A2E)

    val pastBg = Color(0xFF30353F)
    val pastText = Color(0xFFD5DAE3)

    /**
     * This is a single shared instance. With no offsets given, the gradient runs from the top-left
     * to the bottom-right of whatever it fills.
     */
    val accentBrush = Brush.linearGradient(listOf(accentA, accentB))
}
