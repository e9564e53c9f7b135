/*
 * Runs an in-process HTTP server on a loopback port chosen by the system. It answers each request
 * from a map of path to bytes and records every request URI. Tests fill the map with set or gzip,
 * build URLs from base, check traffic through requests or count, and stop the server with close.
 * servePlaylist writes a four-channel M3U whose header points at a gzipped XMLTV guide from xmltv,
 * with programme times relative to a given instant.
 */
package com.eltavex.tv

import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPOutputStream

/** An HTTP server on 127.0.0.1 serving the files put into it and logging each request's path. */
class TestServer : Closeable {
    /**
     * Holds the full URIs, query strings included, in arrival order. It is a copy-on-write list
     * because the server's handler thread appends to it while test threads read it.
     */
    val requests = CopyOnWriteArrayList<String>()
    private val files = ConcurrentHashMap<String, ByteArray>()
    /**
     * Port 0 asks the system for a free port. The server starts as soon as the object is
     * constructed, so base is valid right away.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            requests += ex.requestURI.toString()
            val body = files[ex.requestURI.path]
            // Only the path is looked up, so "/live/12.m3u8?utc=…" is served the same entry as
            // "/live/12.m3u8". An unknown path gets 404, and the length -1 means no body is sent.
            if (body == null) ex.sendResponseHeaders(404, -1) else {
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.write(body)
            }
            ex.close()
        }
        start()
    }
    val base = "http://127.0.0.1:${server.address.port}"

    operator fun set(path: String, text: String) { files[path] = text.toByteArray() }
    fun gzip(path: String, text: String) {
        files[path] = ByteArrayOutputStream().also { GZIPOutputStream(it).use { gz -> gz.write(text.toByteArray()) } }.toByteArray()
    }
    /**
     * Matches by prefix, so count("/live/12.m3u8") also counts catch-up requests that add a query
     * string.
     */
    fun count(prefix: String) = requests.count { it.startsWith(prefix) }
    override fun close() = server.stop(0)

    /** A playlist of three known channels and one unknown, its guide (gzip) beside it. */
    fun servePlaylist(now: Long = System.currentTimeMillis()): String {
        this["/list.m3u"] = """
            #EXTM3U url-tvg="$base/epg.xml.gz"
            #EXTINF:-1 tvg-id="12-kanal-il" catchup="default" catchup-days="3",Keshet
            $base/live/12.m3u8
            #EXTINF:-1 tvg-id="13-kanal-il",Reshet
            $base/live/13.m3u8
            #EXTINF:-1 tvg-id="sport5-hd-il" catchup="flussonic" catchup-days="2",Sport Five
            $base/live/sport5/index.m3u8
            #EXTINF:-1 tvg-id="my-cartoons",My Cartoons
            $base/live/cartoons.m3u8
        """.trimIndent()
        gzip("/epg.xml.gz", xmltv(now))
        return "$base/list.m3u"
    }

    companion object {
        const val HOUR = 3_600_000L
        /**
         * Times carry an explicit zone offset, so a parser recovers the same instants whatever the
         * default time zone is.
         */
        private fun t(ms: Long) = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).apply { timeZone = TimeZone.getTimeZone("Asia/Jerusalem") }.format(Date(ms))
        private fun programme(ch: String, start: Long, stop: Long, title: String) =
            """<programme start="${t(start)}" stop="${t(stop)}" channel="$ch"><title>$title</title><desc>$title</desc></programme>"""

        /**
         * For channel 12, the programmes run from now−2h to now−1h, now−1h to now+1h, and now+1h
         * to now+2h. "other-channel" is absent from the served playlist.
         */
        fun xmltv(now: Long) = """<?xml version="1.0" encoding="UTF-8"?><tv>""" +
            programme("12-kanal-il", now - 2 * HOUR, now - HOUR, "Morning News") +
            programme("12-kanal-il", now - HOUR, now + HOUR, "Evening News") +
            programme("12-kanal-il", now + HOUR, now + 2 * HOUR, "Late Movie") +
            programme("13-kanal-il", now - HOUR, now + HOUR, "Big Quiz") +
            programme("sport5-hd-il", now - HOUR, now + HOUR, "Football") +
            programme("other-channel", now - HOUR, now + HOUR, "Not Wanted") +
            "</tv>"
    }
}
