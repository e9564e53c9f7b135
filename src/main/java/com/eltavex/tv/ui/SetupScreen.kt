/*
 * Builds the TV screens shown before or instead of playback: URL entry, loading and a crash
 * report. SetupScreen keeps the typed URL, the field's focus flag and its FocusRequester in
 * remembered state and shares them with UrlField. The Enter path in UrlField and the button both
 * hand the text to submit, which hides the keyboard and normalizes the text before calling
 * onSubmit. The error message and initialUrl come in from the caller, so the screen only reports
 * results and never validates input itself.
 */
package com.eltavex.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text

// Hides the keyboard and submits the trimmed URL, prefixing http:// when no scheme is given.
internal fun submit(keyboard: SoftwareKeyboardController?, onSubmit: (String) -> Unit, input: MutableState<String>) {
    // The controller is nullable, so a missing keyboard skips hiding and the URL is still
    // submitted.
    keyboard?.hide()
    val v = input.value.trim()
    val normalized = if (v.startsWith("http://") || v.startsWith("https://")) v else "http://$v"
    onSubmit(normalized)
}

/**
 * The URL entry screen. onSubmit receives only normalized URLs produced by submit.
 */
@Composable
fun SetupScreen(initialUrl: String?, error: String?, onSubmit: (String) -> Unit) {
    // remember seeds the text once, so a later change to initialUrl does not overwrite what the
    // user has typed.
    val input = remember { mutableStateOf(initialUrl.orEmpty()) }
    // Written through UrlField and read by the hint below, so the hint recomposes whenever field
    // focus changes.
    val fieldFocused = remember { mutableStateOf(false) }
    val fieldFocus = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current

    // Keyed on Unit, so this runs once when the screen enters composition, after the requester is
    // attached, and gives the D-pad a starting point in the field.
    LaunchedEffect(Unit) { fieldFocus.requestFocus() }

    Box(
        Modifier
            .fillMaxSize()
            .background(Ui.bg),
        contentAlignment = Alignment.Center
    ) {
        // The fixed width keeps the form compact and centered on large TV screens rather than
        // stretched edge to edge.
        Column(
            Modifier.width(820.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp)
        ) {
            Box(
                Modifier
                    .size(64.dp)
                    .clip(RoundedCornerShape(18.dp))
                    .background(Ui.accentBrush),
                contentAlignment = Alignment.Center
            ) {
                Text("TV", color = Ui.onAccent, style = MaterialTheme.typography.headlineMedium)
            }

            Text(
                "הוספת פלייליסט",
                color = Ui.text,
                style = MaterialTheme.typography.displaySmall
            )
            Text(
                "הזינו את כתובת ה-M3U מהספק. מדריך השידורים ייטען ממנה אוטומטית.",
                color = Ui.text2,
                style = MaterialTheme.typography.bodyLarge
            )

            // Only the URL field is forced left-to-right, so the address reads correctly while the
            // headings around it keep the ambient direction.
            CompositionLocalProvider(
                LocalLayoutDirection provides LayoutDirection.Ltr,
                // UrlField's composable invoke is called from a lambda, which Compose can hand on.
                content = { UrlField(
                    keyboard,
                    onSubmit,
                    fieldFocus,
                    focusManager,
                    input,
                    fieldFocused
                )() }
            )

            // Two hint texts are chosen by fieldFocused, one for when the field has focus and one
            // for when it does not.
            Text(
                if (fieldFocused.value) "לחצו OK בשלט כדי להקליד · ▼ למעבר לכפתור"
                else "▲ לחזרה לשדה הכתובת",
                color = Ui.muted,
                style = MaterialTheme.typography.bodyMedium
            )

            // A null error shows nothing; any non-null string, even an empty one, adds a Text.
            if (error != null) {
                Text(error, color = Color(0xFFFF8A8A), style = MaterialTheme.typography.bodyLarge)
            }

            Row(
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Uses the same submit path as the field, so both entry routes normalize
                // identically.
                ActionButton("טען פלייליסט", { submit(keyboard, onSubmit, input) }, primary = true)
            }

            Text(
                "יש להשתמש רק בפלייליסטים שיש לך זכות לצפות בהם.",
                color = Ui.faint,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/** Full-screen loading state with a status line. */
@Composable
fun LoadingScreen(status: String) {
    Box(
        Modifier
            .fillMaxSize()
            .background(Ui.bg),
        contentAlignment = Alignment.Center
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(18.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Box(
                Modifier
                    .size(72.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(Ui.accentBrush),
                contentAlignment = Alignment.Center
            ) { Text("TV", color = Ui.onAccent, style = MaterialTheme.typography.headlineLarge) }
            // An empty status falls back to a default label instead of leaving a blank line.
            Text(status.ifEmpty { "טוען…" }, color = Ui.text2, style = MaterialTheme.typography.titleLarge)
        }
    }
}

/**
 * Shows the crash report of the previous run, with a button to continue.
 */
@Composable
fun CrashScreen(report: String, onContinue: () -> Unit) {
    Column(
        Modifier
            .fillMaxSize()
            .background(Ui.bg)
            .padding(40.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Text("האפליקציה נסגרה בפעם הקודמת בגלל תקלה", color = Ui.text, style = MaterialTheme.typography.headlineMedium)
        Text(
            "צלמו את המסך ושלחו לנו, זה יעזור לתקן.",
            color = Ui.text2,
            style = MaterialTheme.typography.bodyLarge
        )
        // The continue button sits above the report, so its position does not depend on how long
        // the report is.
        ActionButton("המשך", onContinue, primary = true)
        // Stack traces are forced left-to-right and monospace so their lines stay aligned and in
        // order.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            Text(
                report,
                color = Ui.muted,
                style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace)
            )
        }
    }
}
