/*
 * Shows a TV welcome screen that pairs the device with a phone by showing a short code both as a
 * QR image and as text. A LaunchedEffect keyed on attempt requests a code, then waits up to nine
 * minutes for an owner to claim it. Each time that wait runs out, it deletes the code and requests
 * a fresh one. When a code is claimed, it deletes the code and then hands the owner to onLinked.
 * Any failure sets error, waits ten seconds and bumps attempt, which starts the whole cycle again,
 * while the layout only reads code and error and redraws as the effect updates them.
 */
package com.eltavex.tv.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.eltavex.tv.data.Account
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Encodes text into a size-by-size bit matrix with a one-module margin, then copies it pixel by
 * pixel into an RGB_565 bitmap, black for set bits and white otherwise. At the default 360 that is
 * 129,600 setPixel calls on the calling thread, so WelcomeScreen wraps the call in remember and
 * only reruns it when the code changes.
 */
private fun qr(text: String, size: Int = 360): ImageBitmap {
    val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.MARGIN to 1))
    val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565)
    for (x in 0 until size) for (y in 0 until size) bmp.setPixel(x, y, if (m.get(x, y)) android.graphics.Color.BLACK else android.graphics.Color.WHITE)
    return bmp.asImageBitmap()
}

@Composable
fun WelcomeScreen(account: Account, onLinked: (String) -> Unit, onManual: () -> Unit) {
    // code stays null while a request is in flight; null makes the panel show the loading text and
    // the dash placeholder.
    var code by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // attempt is the LaunchedEffect key, so each increment relaunches the effect with a fresh
    // pairing cycle.
    var attempt by remember { mutableIntStateOf(0) }

    LaunchedEffect(attempt) {
        error = null
        try {
            // Clearing code first keeps an earlier run's QR off screen while the new request is
            // pending.
            code = null
            // cap the pairing request at 25 s
            var c = withTimeout(25_000L, RequestPairingCode(account))
            code = c
            // Wait for the phone to link this code; on timeout drop the code and request a new one.
            while (true) {
                // A null result means nine minutes passed with no owner. Any non-null result is
                // the owner string passed to onLinked. In both branches deletePairing runs on the
                // current code before the loop moves on.
                when (val owner = withTimeoutOrNull(9 * 60_000L, AwaitPairingOwner(account, c))) {
                    null -> {
                        account.deletePairing(c)
                        // This replacement request has the same 25 s cap as the first one. If it
                        // times out, the catch below reports the failure and schedules a retry.
                        c = withTimeout(25_000L, RequestPairingCode(account))
                        code = c
                    }
                    else -> { account.deletePairing(c); onLinked(owner); break }
                }
            }
        } catch (e: Exception) {
            // A timed-out request is shown and retried; any other cancellation ends the effect.
            if (e is CancellationException && e !is TimeoutCancellationException) throw e
            // The message shows the exception's class name plus at most 120 characters of its
            // message, so a timeout shows up as TimeoutCancellationException.
            error = "אין חיבור לשרת ההתחברות, מנסים שוב… (${e.javaClass.simpleName}: ${e.message?.take(120)})"
            // The ten-second pause keeps a failing server from being hit in a tight loop before
            // the attempt change restarts the effect.
            delay(10_000)
            attempt++
        }
    }

    Box(Modifier.fillMaxSize().background(Ui.bg).padding(horizontal = 56.dp, vertical = 40.dp), contentAlignment = Alignment.Center) {
        Row(horizontalArrangement = Arrangement.spacedBy(56.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.width(640.dp), verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start) {
                Box(Modifier.size(64.dp).clip(RoundedCornerShape(18.dp)).background(Ui.accentBrush), contentAlignment = Alignment.Center) { Text("TV", color = Ui.onAccent, style = MaterialTheme.typography.headlineMedium) }
                Text("ברוכים הבאים", color = Ui.text, style = MaterialTheme.typography.displaySmall)
                Text("מתחברים פעם אחת מהטלפון, והערוצים, המועדפים וההמשך צפייה יופיעו בכל מכשיר.", color = Ui.text2, style = MaterialTheme.typography.headlineSmall)
                Step("1", "סרקו את הקוד במצלמת הטלפון, או היכנסו ל-pairing.example/tv")
                Step("2", "התחברו עם Google או עם מייל")
                Step("3", "בפעם הראשונה הדביקו את כתובת הפלייליסט, ואשרו את הטלוויזיה")
                error?.let { Text(it, color = Color(0xFFFF8A8A), style = MaterialTheme.typography.bodyMedium) }
                Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    ActionButton("הזנת כתובת פלייליסט ידנית", onManual)
                }
            }

            // The code
            Column(
                Modifier.width(400.dp).clip(RoundedCornerShape(28.dp)).background(Ui.surface).padding(28.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                val c = code
                Box(Modifier.size(260.dp).clip(RoundedCornerShape(18.dp)).background(Color.White).padding(14.dp), contentAlignment = Alignment.Center) {
                    // remember(c) ties the bitmap to the current code so recompositions reuse it.
                    // FilterQuality.None keeps module edges sharp when the bitmap is scaled into
                    // the box.
                    if (c != null) Image(remember(c) { qr(Account.pairUrl(c)) }, "קוד QR להתחברות", modifier = Modifier.fillMaxSize(), filterQuality = FilterQuality.None)
                    else Text("טוען…", color = Ui.bg, style = MaterialTheme.typography.titleLarge)
                }
                Text("או הזינו את הקוד באתר", color = Ui.muted, style = MaterialTheme.typography.titleMedium)
                // Forcing left-to-right keeps the code's characters in order inside the
                // right-to-left Hebrew layout. The text splits after the third character, so a
                // code ABC123 shows as "ABC 123".
                CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                    Text(c?.let { "${it.take(3)} ${it.drop(3)}" } ?: "––– –––",
                        color = Ui.text, style = MaterialTheme.typography.displaySmall)
                }
                Text("הקוד מתחדש כל כמה דקות", color = Ui.faint, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

/**
 * Draws one numbered instruction: n centred in a round 40 dp badge, followed by the step text.
 */
@Composable
private fun Step(n: String, text: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(40.dp).clip(RoundedCornerShape(50)).background(Ui.surface2), contentAlignment = Alignment.Center) {
            Text(n, color = Ui.text, style = MaterialTheme.typography.titleLarge)
        }
        Text(text, color = Ui.text, style = MaterialTheme.typography.titleLarge)
    }
}
