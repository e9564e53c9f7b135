/*
 * Streams an XMLTV document and groups programme entries by channel id. It keeps only wanted
 * channels whose time range overlaps the requested window. parse walks pull events as a small
 * state machine: an accepted programme start tag records the channel and times, the first title
 * and desc inside it fill the text, and the closing tag commits the entry. Unwanted programmes are
 * skipped whole by skipElement. parseTime turns each timestamp into UTC epoch milliseconds using
 * the string's own offset plus the shared offsetFixMinutes correction.
 */
package com.eltavex.tv.data

import java.io.IOException
import java.io.InputStream
import java.util.Calendar
import java.util.TimeZone
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

/**
 * Потоковый парсер XMLTV: читает из [InputStream] через XmlPullParser, не загружая
 * за раз весь файл в память. Оставляет только программы нужных каналов и только те,
 * что пересекаются с интересующим отрезком времени [keepFrom, keepUntil] (в мс).
 */
class EpgParser(
    private val newParser: () -> XmlPullParser
) {

    /**
     * With the default bounds every programme with valid times is kept; a channel with no kept
     * programmes has no key in the returned map.
     */
    @Throws(IOException::class, XmlPullParserException::class)
    fun parse(
        input: InputStream,
        wanted: Set<String>,
        keepFrom: Long = Long.MIN_VALUE,
        keepUntil: Long = Long.MAX_VALUE
    ): Map<String, List<Programme>> {
        val result = HashMap<String, MutableList<Programme>>()
        val p = newParser()
        // The encoding is passed explicitly, so it is not detected from the document.
        p.setInput(input, "UTF-8")

        // These hold the programme being built; they are reset at each accepted programme start
        // tag and only read while inProgramme is true.
        var currentChannel: String? = null
        var start = 0L
        var stop = 0L
        var title: String? = null
        var desc: String? = null
        var inProgramme = false

        var event = p.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> when (p.name) {
                    "programme" -> {
                        val ch = p.getAttributeValue(null, "channel")
                        // A programme without a channel attribute is treated like an unwanted one.
                        if (ch != null && ch in wanted) {
                            currentChannel = ch
                            start = parseTime(p.getAttributeValue(null, "start"))
                            stop = parseTime(p.getAttributeValue(null, "stop"))
                            title = null
                            desc = null
                            inProgramme = true
                        } else {
                            // skipElement stops on the programme's end tag and the loop's next()
                            // moves past it, so neither its children nor that end tag reach the
                            // branches below.
                            skipElement(p)
                        }
                    }
                    "title" -> if (inProgramme && title == null) {
                        title = p.nextText()?.trim()
                    }
                    "desc" -> if (inProgramme && desc == null) {
                        // Whitespace-only or empty text becomes null, so blank descriptions are
                        // stored as absent.
                        desc = p.nextText()?.trim().orEmpty().ifEmpty { null }
                    }
                }
                XmlPullParser.END_TAG -> if (p.name == "programme" && inProgramme) {
                    // currentChannel is always set whenever inProgramme became true, so this
                    // cannot be null here.
                    val ch = currentChannel!!
                    // An unparsed time is 0 and is rejected. Overlap is inclusive: with keepFrom
                    // 1000 and keepUntil 2000, programmes 500..1000 and 2000..3000 are kept, while
                    // 2001..3000 is dropped.
                    if (start > 0 && stop > start && stop >= keepFrom && start <= keepUntil) {
                        result.getOrPut(ch) { ArrayList() }
                            .add(Programme(ch, start, stop, title ?: "", desc))
                    }
                    inProgramme = false
                }
            }
            event = p.next()
        }

        // Each channel's list is sorted by start time, so the output order does not depend on file
        // order.
        return result.mapValues { (_, v) -> v.sortedWith(ProgrammeStartComparator()) }
    }

    /** Пропускает поддерево текущего элемента до его закрывающего тега. */
    @Throws(IOException::class, XmlPullParserException::class)
    private fun skipElement(p: XmlPullParser) {
        // Depth starts at 1 for the already open element, and reaching zero leaves the parser on
        // its end tag. A truncated document ends the loop early.
        var depth = 1
        while (depth > 0) {
            when (p.next()) {
                XmlPullParser.START_TAG -> depth++
                XmlPullParser.END_TAG -> depth--
                XmlPullParser.END_DOCUMENT -> return
            }
        }
    }

    companion object {
        private val UTC = TimeZone.getTimeZone("UTC")

        /**
         * Поправка к разобранному времени, в минутах. Дополнительный сдвиг поверх часового
         * пояса, который уже указан в самой строке ("+0300").
         */
        @Volatile
        var offsetFixMinutes: Int = 0

        /**
         * Разбирает время XMLTV: "YYYYMMDDhhmmss +hhmm" → epoch мс. Часовой пояс берётся
         * из самой строки, так что результат не зависит от зоны устройства.
         */
        fun parseTime(s: String?): Long {
            // Fewer than 14 characters cannot hold all date and time digits, so 0 is returned,
            // which parse treats as invalid.
            if (s == null || s.length < 14) return 0L
            return try {
                // The fields are cleared so milliseconds are zero. The digits are read as UTC wall
                // time, and the month is reduced by one because Calendar months start at 0.
                val cal = Calendar.getInstance(UTC).apply {
                    clear()
                    set(
                        s.substring(0, 4).toInt(),
                        s.substring(4, 6).toInt() - 1,
                        s.substring(6, 8).toInt(),
                        s.substring(8, 10).toInt(),
                        s.substring(10, 12).toInt(),
                        s.substring(12, 14).toInt()
                    )
                }
                var ts = cal.timeInMillis
                val tz = s.substring(14).trim()
                // For 12:00:00 +0300, 180 minutes are subtracted, giving 09:00 UTC; with -0130, 90
                // minutes are added. A missing or unsigned suffix leaves the time as UTC.
                if (tz.length >= 5 && (tz[0] == '+' || tz[0] == '-')) {
                    val sign = if (tz[0] == '-') -1 else 1
                    val mins = tz.substring(1, 3).toInt() * 60 + tz.substring(3, 5).toInt()
                    ts -= sign * mins * 60_000L
                }
                // The correction is applied after the zone, so 60 shifts every parsed time one
                // hour later.
                ts + offsetFixMinutes * 60_000L
            } catch (_: NumberFormatException) {
                // Non-numeric fields yield 0 here rather than an exception.
                0L
            }
        }
    }
}
