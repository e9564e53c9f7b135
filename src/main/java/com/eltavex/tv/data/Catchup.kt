package com.eltavex.tv.data

/**
 * כתובות הזרמה — חי והיסטוריה.
 */
object Catchup {

    fun liveUrl(channel: Channel): String = channel.streamUrl

    /** אפשר לנגן ארכיון רק בחלון שהספק חושף ורק לשידור שכבר התחיל. */
    fun isAvailable(channel: Channel, programme: Programme, now: Long): Boolean =
        channel.hasCatchup &&
            programme.start <= now &&
            programme.start >= now - channel.catchupDays * 86_400_000L

    /**
     * בונים כתובת ארכיון מזמן ההתחלה עד עכשיו (בשניות, utc/lutc):
     *  • flussonic (fs/flussonic) — /archive-START-משך.m3u8 או name-START-משך.ext;
     *  • כל השאר — פרמטרי utc/lutc.
     */
    fun archiveUrl(channel: Channel, startMillis: Long, now: Long): String {
        val utc = startMillis / 1000
        val lutc = now / 1000
        return when (channel.catchupType?.lowercase()) {
            "flussonic", "fs" ->
                flussonicUrl(channel.streamUrl, utc, (lutc - utc).coerceAtLeast(60))
            else -> {
                val sep = if ('?' in channel.streamUrl) '&' else '?'
                "${channel.streamUrl}${sep}utc=$utc&lutc=$lutc"
            }
        }
    }

    private fun flussonicUrl(url: String, utc: Long, duration: Long): String {
        val q = url.indexOf('?')
        val base = if (q >= 0) url.substring(0, q) else url
        val query = if (q >= 0) url.substring(q) else ""
        val dot = base.lastIndexOf('.')
        return if (dot > base.lastIndexOf('/')) {
            val name = base.substring(0, dot)
            val ext = base.substring(dot)
            "$name-$utc-$duration$ext$query"
        } else "$base/archive-$utc-$duration.m3u8$query"
    }
}
