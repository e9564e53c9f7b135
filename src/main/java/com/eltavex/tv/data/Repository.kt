package com.eltavex.tv.data

import android.content.Context
import android.util.Xml
import java.io.BufferedInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

/**
 * The app's data: the loaded playlist, the programme guide (channel id → programmes) and a status
 * line that tells what is being loaded, with the preferences beside them.
 */
class Repository(private val context: Context) {
    val prefs = Prefs(context)

    private val playlistState = MutableStateFlow<Playlist?>(null)
    val playlist: StateFlow<Playlist?> = playlistState

    private val guideState = MutableStateFlow<Map<String, List<Programme>>>(emptyMap())
    val guide: StateFlow<Map<String, List<Programme>>> = guideState

    private val statusState = MutableStateFlow("")
    val status: StateFlow<String> = statusState

    private val guideFile get() = File(context.filesDir, "guide.bin")

    /** Fetches and parses the M3U at [url] and publishes it; throws when it can't be loaded. */
    suspend fun loadPlaylist(url: String) {
        statusState.value = "טוען את רשימת הערוצים…"
        try {
            val text = withContext(Dispatchers.IO) { open(url).use { it.readBytes().toString(Charsets.UTF_8) } }
            playlistState.value = M3uParser.toPlaylist(text)
        } catch (e: IOException) {
            throw IOException("לא הצלחנו לטעון את הפלייליסט: ${e.message}", e)
        } finally {
            statusState.value = ""
        }
    }

    /**
     * Publishes the guide of the loaded playlist: from the stored file while it is younger than
     * 12 hours (unless [force]), else downloaded from the playlist's url-tvg and stored.
     */
    suspend fun loadGuide(force: Boolean = false) {
        val list = playlist.value ?: return
        val now = System.currentTimeMillis()
        if (!force && now - guideFile.lastModified() < GUIDE_MAX_AGE) {
            val stored = withContext(Dispatchers.IO) { EpgStore.read(guideFile) }
            if (stored != null) {
                guideState.value = stored
                statusState.value = ""
                return
            }
        }
        val url = list.epgUrl
        if (url == null) {
            statusState.value = "בפלייליסט אין כתובת למדריך השידורים"
            return
        }
        statusState.value = "מוריד את מדריך השידורים…"
        try {
            // From the deepest catch-up of the playlist's channels up to the guide's last day ahead.
            val back = list.channels.maxOfOrNull { it.catchupDays }?.coerceAtLeast(0) ?: 0
            val fresh = withContext(Dispatchers.IO) {
                open(url).use { raw ->
                    val input = BufferedInputStream(raw)
                    input.mark(2)
                    val gzip = input.read() == 0x1f && input.read() == 0x8b
                    input.reset()
                    EpgParser { Xml.newPullParser() }.parse(
                        if (gzip) GZIPInputStream(input) else input,
                        list.channels.map { it.id }.toSet(),
                        now - (back + 1) * DAY,
                        now + DAYS_AHEAD * DAY,
                    )
                }.also { EpgStore.write(guideFile, it) }
            }
            guideState.value = fresh
            statusState.value = "מדריך השידורים עודכן: ${fresh.values.sumOf { it.size }} תוכניות"
        } catch (e: Exception) {
            statusState.value = "לא הצלחנו להוריד את מדריך השידורים: ${e.message}"
        }
    }

    /** The channel with [id] in the loaded playlist, or null. */
    fun channel(id: String?): Channel? = playlist.value?.channels?.firstOrNull { it.id == id }

    private fun open(url: String): InputStream {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 15_000
        conn.readTimeout = 30_000
        val code = conn.responseCode
        if (code !in 200..299) {
            conn.disconnect()
            throw IOException("HTTP $code")
        }
        return conn.inputStream
    }

    private companion object {
        const val DAY = 86_400_000L
        const val GUIDE_MAX_AGE = 12 * 3_600_000L
        // The guide's day picker reaches two days past today.
        const val DAYS_AHEAD = 3
    }
}
