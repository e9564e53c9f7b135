/*
 * Renders the settings screen: a side navigation rail beside a column of titled sections for
 * account and playlist, channel and guide refresh, and the startup choice. Playlist size and
 * status text come from the repository's observed state, so the screen redraws when either
 * changes. Navigation and account actions are handed back to the caller as callbacks. Refresh and
 * preference saves run as coroutines in a scope tied to this composition.
 */
package com.eltavex.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.eltavex.tv.data.Repository
import kotlinx.coroutines.launch

@Composable
fun SettingsScreen(repo: Repository, linked: Boolean, onHome: () -> Unit, onGuide: () -> Unit, onLinkAccount: () -> Unit, onManualPlaylist: () -> Unit, onUnlink: () -> Unit) {
    val scope = rememberCoroutineScope()
    val playlist by repo.playlist.collectAsState()
    val status by repo.status.collectAsState()
    // Starts as true and is replaced once the stored preference is read, so the "last channel"
    // option can show as selected for a moment on first draw.
    var openLast by remember { mutableStateOf(true) }
    LaunchedEffect(Unit) { openLast = repo.prefs.openLastChannel() }

    Row(Modifier.fillMaxSize().background(Ui.bg), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // The settings entry gets an empty action, so choosing it while already here does nothing.
        SideNav(2, listOf(NavItem("בית", "⌂", onHome), NavItem("מדריך", "▦", onGuide), NavItem("הגדרות", "⚙") {}))
        Column(Modifier.weight(1f).fillMaxHeight().padding(horizontal = 48.dp, vertical = 36.dp), verticalArrangement = Arrangement.spacedBy(18.dp), horizontalAlignment = Alignment.Start) {
            Text("הגדרות", color = Ui.text, style = MaterialTheme.typography.displaySmall)

            Section("חשבון ופלייליסט") {
                Text(if (linked) "הטלוויזיה מחוברת לחשבון. כדי להחליף פלייליסט, שמרו כתובת חדשה ב-settings-portal.example/tv והיא תיטען כאן." else "הטלוויזיה לא מחוברת לחשבון.", color = Ui.text2, style = MaterialTheme.typography.bodyLarge)
                // A missing playlist counts as zero channels rather than hiding the line.
                Text("${playlist?.channels?.size ?: 0} ערוצים", color = Ui.muted, style = MaterialTheme.typography.bodyMedium)
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The link and unlink buttons are mutually exclusive on the linked flag; the
                    // manual entry button is shown in both states.
                    if (!linked) ActionButton("חיבור לחשבון מהטלפון", onLinkAccount, selected = true)
                    ActionButton("הזנת כתובת ידנית", onManualPlaylist)
                    if (linked) ActionButton("ניתוק מהחשבון", onUnlink)
                }
            }

            Section("ערוצים ומדריך שידורים") {
                // An empty status string falls back to the fixed default message.
                Text(status.ifEmpty { "המדריך מתעדכן אוטומטית כל 12 שעות." }, color = Ui.text2, style = MaterialTheme.typography.bodyLarge)
                ActionButton("רענון ערוצים ומדריך עכשיו", { scope.launch(block = RefreshChannelsAndGuide(repo)) })
            }

            Section("פתיחת האפליקציה") {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The local flag flips before the save is launched, so the checkmark and
                    // selection move at once instead of waiting for storage; leaving the screen
                    // cancels any pending save along with the scope.
                    ActionButton("${if (openLast) "✓ " else ""}בערוץ האחרון", { openLast = true; scope.launch(block = SaveStartOnLastChannel(repo)) }, selected = openLast)
                    ActionButton("${if (openLast) "" else "✓ "}במסך הבית", { openLast = false; scope.launch(block = SaveStartOnHome(repo)) }, selected = !openLast)
                }
            }

            // The weighted spacer takes the leftover height, pushing the version line to the
            // bottom.
            Spacer(Modifier.weight(1f))
            Text("גרסה 0.3.2", color = Ui.faint, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

@Composable
private fun Section(title: String, content: @Composable () -> Unit) {
    // Clipping before the background rounds the surface's corners, and padding applied after the
    // background keeps the content inset inside that surface.
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Ui.surface).padding(22.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        Text(title, color = Ui.text, style = MaterialTheme.typography.headlineSmall)
        content()
    }
}
