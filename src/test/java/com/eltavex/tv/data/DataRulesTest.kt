/*
 * Unit tests for the data rules that the app builds on. They cover M3U header and attribute
 * parsing, channel numbering and category guessing, XMLTV filtering to wanted channels and a time
 * window, EpgStore's file round trip, and Catchup's archive URLs and availability window. Each
 * test feeds literal input straight to a parser or helper and checks the exact values that come
 * out.
 */
package com.eltavex.tv.data

import android.util.Xml
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlin.io.path.createTempDirectory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The rules under the jobs: playlist parsing and numbering, guide parsing and storing, catch-up URLs. */
@RunWith(AndroidJUnit4::class)
class DataRulesTest {
    /**
     * Builds a channel in which only the stream URL, catch-up type and catch-up days vary. The
     * other fields are fixed, because Catchup only reads these three.
     */
    private fun channel(url: String, type: String?, days: Int = 3) =
        Channel("x", "x", "x", 1, null, url, Category.OTHER, days, type)

    /**
     * Header attributes act as defaults. Keshet has no catch-up attributes of its own, so it takes
     * "shift" and 5 days. Reshet's own catchup and tvg-rec override them. Only the first
     * comma-separated url-tvg entry becomes epgUrl, and the quoted "a, b" does not split the
     * entry.
     */
    @Test fun m3uHeaderCatchupAndEpgUrl() {
        val p = M3uParser.toPlaylist(
            """
            #EXTM3U url-tvg="http://a/epg.xml, http://b/epg.xml" catchup="shift" catchup-days="5" max-conn="2"
            #EXTINF:-1 tvg-id="12-kanal-il" tvg-name="a, b",Keshet HD
            http://s/12
            #EXTINF:-1 tvg-id="13-kanal-il" catchup="flussonic" tvg-rec="2",Reshet
            http://s/13
            """.trimIndent(),
        )
        assertEquals("http://a/epg.xml", p.epgUrl)
        assertEquals(2, p.maxConnections)
        val (keshet, reshet) = p.channels
        // The shown name is taken from the known id, while rawName keeps the text after the
        // attributes.
        assertEquals(listOf("קשת 12", "Keshet HD", "shift", 5), listOf(keshet.name, keshet.rawName, keshet.catchupType, keshet.catchupDays))
        assertEquals(listOf("flussonic", 2), listOf(reshet.catchupType, reshet.catchupDays))
        // No catch-up type anywhere: no catch-up, whatever the days say.
        val plain = M3uParser.toPlaylist("#EXTM3U\n#EXTINF:-1 tvg-id=\"a\" catchup-days=\"4\",A\nhttp://s/a\n").channels.single()
        // Four catch-up days with no catch-up type, in neither the entry nor the header, still
        // give hasCatchup false.
        assertFalse(plain.hasCatchup)
    }

    @Test fun unknownChannelsAreNumberedFrom800AndGuessedIntoCategories() {
        val p = M3uParser.toPlaylist(
            """
            #EXTM3U
            #EXTINF:-1,Cartoon Time
            http://s/c
            #EXTINF:-1 tvg-id="sport5-hd-il",Sport
            http://s/5
            #EXTINF:-1 tvg-id="zzz",Something
            http://s/z
            """.trimIndent(),
        )
        // The known id keeps its own number, 305. Unknown entries get 800 and 801 in playlist
        // order, and the list comes back sorted by number.
        assertEquals(listOf(305, 800, 801), p.channels.map { it.number })
        // An entry without tvg-id uses its name as its id.
        assertEquals(listOf("sport5-hd-il", "Cartoon Time", "zzz"), p.channels.map { it.id })
        assertEquals(listOf(Category.SPORT, Category.KIDS, Category.OTHER), p.channels.map { it.category })
    }

    @Test fun epgKeepsWantedChannelsInTheWindowInUtc() {
        val xml = """<tv>
            <channel id="a"><display-name>A</display-name></channel>
            <programme start="20260101100000 +0200" stop="20260101110000 +0200" channel="a"><title>Ten</title></programme>
            <programme start="20260101080000 +0200" stop="20260101090000 +0200" channel="a"><title>Eight</title><desc> </desc></programme>
            <programme start="20260101120000 +0200" stop="20260101130000 +0200" channel="b"><title>Other</title></programme>
            <programme start="20251201080000 +0000" stop="20251201090000 +0000" channel="a"><title>Old</title></programme>
            <programme start="20260101140000 +0200" stop="20260101140000 +0200" channel="a"><title>Empty</title></programme>
            </tv>"""
        val from = EpgParser.parseTime("20260101000000 +0000")
        // The window is 2026-01-01 00:00 UTC to 24 hours later. Channel b is dropped as unwanted,
        // "Old" falls before the window, and the zero-length "Empty" is not kept.
        val guide = EpgParser { Xml.newPullParser() }.parse(xml.byteInputStream(), setOf("a"), from, from + 86_400_000L)
        assertEquals(setOf("a"), guide.keys)
        // The programmes come back ordered by start, not in file order.
        assertEquals(listOf("Eight", "Ten"), guide.getValue("a").map { it.title })
        // 08:00 at +0200 is stored as 06:00 UTC in epoch milliseconds.
        assertEquals(EpgParser.parseTime("20260101060000 +0000"), guide.getValue("a")[0].start)
        // A description that is only whitespace becomes null.
        assertNull(guide.getValue("a")[0].desc)
        // A time string too short to parse yields 0 instead of an exception.
        assertEquals(0L, EpgParser.parseTime("2026"))
    }

    @Test fun epgStoreRoundTripsAndRejectsABrokenFile() {
        val file = File(createTempDirectory().toFile(), "guide.bin")
        val guide = mapOf("a" to listOf(Programme("a", 1, 2, "כותרת", null), Programme("a", 2, 3, "T", "d")))
        // Writing and reading back must give an equal map, including the non-ASCII title and the
        // null description.
        EpgStore.write(file, guide)
        assertEquals(guide, EpgStore.read(file))
        // Truncated to 20 bytes, the file must read as null instead of a partial guide. A missing
        // file reads as null too.
        file.writeBytes(file.readBytes().copyOf(20))
        assertNull(EpgStore.read(file))
        assertNull(EpgStore.read(File(file.parent, "missing")))
    }

    @Test fun catchupUrlsAndWindow() {
        val start = 1_000_000_000L
        val now = start + 600_000L
        // For flussonic, index.m3u8 becomes index-{start s}-{duration s}.m3u8 with the query kept.
        // 1_000_000_000 ms gives 1000000, and 600_000 ms gives 600.
        assertEquals("http://h/ch/index-1000000-600.m3u8?t=1", Catchup.archiveUrl(channel("http://h/ch/index.m3u8?t=1", "flussonic"), start, now))
        // A path with no file name gets archive-… appended. A 1-second span still appears as 60.
        assertEquals("http://h/ch/archive-1000000-60.m3u8", Catchup.archiveUrl(channel("http://h/ch", "fs"), start, start + 1_000))
        // The default type appends utc and lutc in seconds, joined with & because a query already
        // exists.
        assertEquals("http://h/a.m3u8?t=1&utc=1000000&lutc=1000600", Catchup.archiveUrl(channel("http://h/a.m3u8?t=1", "default"), start, now))
        val c = channel("http://h/a", "default", days = 1)
        fun at(s: Long) = Programme("x", s, s + 1, "", null)
        // With 1 day of catch-up, a start exactly 86_400_000 ms ago is included. One millisecond
        // earlier, or any start after now, is not.
        assertTrue(Catchup.isAvailable(c, at(now - 86_400_000L), now))
        assertFalse(Catchup.isAvailable(c, at(now - 86_400_001L), now))
        assertFalse(Catchup.isAvailable(c, at(now + 1), now))
        // With no catch-up type and zero days, not even the current programme is available.
        assertFalse(Catchup.isAvailable(channel("http://h/a", null, days = 0), at(now), now))
    }
}
