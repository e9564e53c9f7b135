package com.eltavex.tv

import com.eltavex.tv.data.Channel

/** App flow screens. */
sealed interface Screen {
    data object Loading : Screen
    data object Welcome : Screen
    /** Manual playlist setup, with an optional error message. */
    data class Setup(val error: String? = null) : Screen
    data object Home : Screen
    data object Settings : Screen
    data object Player : Screen
    data class Guide(val channel: Channel?) : Screen
    /** Shows an uncaught-crash report. */
    data class Crash(val report: String) : Screen
}
