/*
 * Maps known channel ids to a fixed display name, channel number and category, and builds Channel
 * values from raw playlist data. build looks the id up in the read-only table; on a miss it keeps
 * the raw name, sets number 0 and infers the category from keywords with guessCategory.
 * assignNumbers should run after every channel has been built. It fills in the 0 numbers from 800
 * upward, drops repeated id-and-number pairs and sorts by number. The table is never modified
 * after it is created, so all calls share it as fixed data.
 */
package com.eltavex.tv.data

object ChannelCatalog {

    /**
     * Holds the catalog values for one id. The id itself is the map key, so it is not stored here.
     */
    private data class Entry(val name: String, val number: Int, val category: Category)

    /**
     * Keyed by channel id; build only finds an entry on an exact match of the id. Numbers are
     * grouped by category: 101–131 movies, 201–237 series, 301–316 sport, 401–412 docu, 501–510
     * lifestyle, 601–613 kids, 701–702 music. The main block below 100 mixes categories: 23 is
     * KIDS and 24 is MUSIC.
     */
    private val table: Map<String, Entry> = buildMap {
        // ── ערוצים ראשיים ──
        e("9-kanal-hd-il", "ערוץ 9", 9, Category.NEWS)
        e("channel10-il-hd", "ערוץ 10", 10, Category.NEWS)
        e("11-kanal-il", "כאן 11", 11, Category.NEWS)
        e("12-kanal-il", "קשת 12", 12, Category.NEWS)
        e("13-kanal-il", "רשת 13", 13, Category.NEWS)
        e("14-kanal-il", "ערוץ 14", 14, Category.NEWS)
        e("16-kanal-il-hd", "ערוץ 16", 16, Category.NEWS)
        e("kan23-il", "כאן 23", 23, Category.KIDS)
        e("channel24-il-hd", "ערוץ 24", 24, Category.MUSIC)
        e("i24-il", "i24NEWS", 30, Category.NEWS)

        // ── סרטים: YES ──
        e("yes-movies-action-hd-il", "yes סרטים אקשן", 101, Category.MOVIES)
        e("yes-movies-comedy-il", "yes סרטים קומדיה", 102, Category.MOVIES)
        e("yes-movies-drama-il-hd", "yes סרטים דרמה", 103, Category.MOVIES)
        e("yes-plus-cinema-il-hd", "yes+ קולנוע", 104, Category.MOVIES)
        e("yes-plus-diamonds-il-hd", "yes+ יהלומים", 105, Category.MOVIES)
        e("yes-plus-dark-il-hd", "yes+ דארק", 106, Category.MOVIES)
        e("yes-plus-love-il-hd", "yes+ לאב", 107, Category.MOVIES)

        // ── סרטים: HOT ──
        e("hot-cinema1-il", "HOT קולנוע 1", 108, Category.MOVIES)
        e("hot-cinema2-il", "HOT קולנוע 2", 109, Category.MOVIES)
        e("hot-cinema3-il", "HOT קולנוע 3", 110, Category.MOVIES)
        e("hot-cinema4-il", "HOT קולנוע 4", 111, Category.MOVIES)
        e("hot-cinema5-il", "HOT קולנוע 5", 112, Category.MOVIES)
        e("hot-israeli-cinema-il-hd", "HOT קולנוע ישראלי", 113, Category.MOVIES)
        e("hot-romantic-cinema-il-hd", "HOT קולנוע רומנטי", 114, Category.MOVIES)

        // ── סרטים: FreeTV ──
        e("freetv-movies-10-stars-il-hd", "FreeTV סרטי 10 כוכבים", 115, Category.MOVIES)
        e("freetv-movies-action-il-hd", "FreeTV סרטי אקשן", 116, Category.MOVIES)
        e("freetv-movies-comedy-il-hd", "FreeTV סרטי קומדיה", 117, Category.MOVIES)
        e("freetv-movies-feel-good-il-hd", "FreeTV סרטי פיל גוד", 118, Category.MOVIES)
        e("freetv-movies-thriller-il-hd", "FreeTV סרטי מתח", 119, Category.MOVIES)
        e("freetv-movies-horror-il-hd", "FreeTV סרטי אימה", 120, Category.MOVIES)
        e("freetv-movies-drama-il-hd", "FreeTV סרטי דרמה", 121, Category.MOVIES)
        e("freetv-movies-romantic-il-hd", "FreeTV סרטים רומנטיים", 122, Category.MOVIES)
        e("freetv-movies-israeli-il-hd", "FreeTV סרטים ישראליים", 123, Category.MOVIES)

        e("global-action-channel-il-hd", "גלובל אקשן 1", 124, Category.MOVIES)
        e("global-action-channel2-il-hd", "גלובל אקשן 2", 125, Category.MOVIES)
        e("mediterranean-movie-channel-il-hd", "סרטי הים התיכון 1", 126, Category.MOVIES)
        e("mediterranean-movie-channel2-il-hd", "סרטי הים התיכון 2", 127, Category.MOVIES)
        e("hot-bollywood-il", "בוליווד", 128, Category.MOVIES)
        e("bollywood-classic-il-hd", "בוליווד קלאסי", 129, Category.MOVIES)
        e("cinema-family-il-hd", "סינמה משפחה", 130, Category.MOVIES)
        e("freetv-movies-family-il-hd", "FreeTV סרטי משפחה", 131, Category.MOVIES)

        // ── סדרות: YES ──
        e("yes-action-hd-il", "yes TV אקשן", 201, Category.SERIES)
        e("yes-comedy-hd-il", "yes TV קומדיה", 202, Category.SERIES)
        e("yes-drama-hd-il", "yes TV דרמה", 203, Category.SERIES)
        e("yes-israel-il", "yes ישראלי", 204, Category.SERIES)

        // ── סדרות: HOT ──
        e("hot3-hd-il", "HOT 3", 205, Category.SERIES)
        e("hot-8-il-hd", "HOT 8", 206, Category.SERIES)
        e("hot-hbo-il", "HOT דרמה", 207, Category.SERIES)
        e("hot-comedy-central-il-hd", "HOT קומדי", 208, Category.SERIES)
        e("entertainment-il", "HOT בידור", 209, Category.SERIES)
        e("hot-zone-hd-il", "זון", 210, Category.SERIES)
        e("hot-real-il-hd", "HOT ריאל", 211, Category.SERIES)
        e("hot-senior-il-hd", "HOT סניור", 212, Category.SERIES)

        // ── סדרות: FreeTV ──
        e("freetv-series-comedy-il-hd", "FreeTV סדרות קומדיה", 213, Category.SERIES)
        e("freetv-series-comedy2-il-hd", "FreeTV סדרות קומדיה 2", 214, Category.SERIES)
        e("freetv-series-drama-il-hd", "FreeTV סדרות דרמה", 215, Category.SERIES)
        e("freetv-series-global-il-hd", "FreeTV סדרות עולם", 216, Category.SERIES)
        e("freetv-eretz-nehederet-il-hd", "FreeTV ארץ נהדרת", 217, Category.SERIES)
        e("freetv-movies-savri-il-hd", "FreeTV סברי מרנן", 218, Category.SERIES)

        e("humor-channel-il-hd", "ערוץ ההומור", 219, Category.SERIES)
        e("humor-channel2-il-hd", "ערוץ ההומור 2", 220, Category.SERIES)
        e("classic-comedy-channel-il-hd", "קומדיה קלאסית", 221, Category.SERIES)
        e("viva-il", "ויוה טלנובלות", 222, Category.SERIES)
        e("viva-premium-il-hd", "ויוה לאב סטורי", 223, Category.SERIES)
        e("viva-plus-il", "ויוה איסטנבול", 224, Category.SERIES)
        e("viva-vintage-il", "ויוה וינטג'", 225, Category.SERIES)
        e("turkish-dramas-plus-il", "דרמות טורקיות פלוס", 226, Category.SERIES)
        e("turkish-dramas2-il-hd", "דרמות טורקיות 2", 227, Category.SERIES)
        e("turkish-dramas3-il-hd", "דרמות טורקיות 3", 228, Category.SERIES)
        e("yamtihoni-il", "ים תיכוני", 229, Category.SERIES)
        e("yam-tichoni-plus-hd", "ים תיכוני פלוס", 230, Category.SERIES)
        e("vamos-il-hd", "ואמוס", 231, Category.SERIES)
        e("indian-series-il-hd", "דרמה הודית 1", 232, Category.SERIES)
        e("indian-series2-il-hd", "דרמה הודית 2", 233, Category.SERIES)
        e("game-show-il-hd", "ערוץ השעשועונים", 234, Category.SERIES)
        e("yes-reality-channel-il-hd", "ערוץ הריאליטי", 235, Category.SERIES)
        e("love-channel-il-hd", "ערוץ האהבה", 236, Category.SERIES)
        e("e-il", "E!", 237, Category.SERIES)

        // ── ספורט ──
        e("sport1-hd-il", "ספורט 1", 301, Category.SPORT)
        e("sport2-hd-il", "ספורט 2", 302, Category.SPORT)
        e("sport3-hd-il", "ספורט 3", 303, Category.SPORT)
        e("sport4-hd-il", "ספורט 4", 304, Category.SPORT)
        e("sport5-hd-il", "ספורט 5", 305, Category.SPORT)
        e("yes-sport5-plus-il-hd", "ספורט 5+", 306, Category.SPORT)
        e("sport5-plus-live-hd-il", "ספורט 5 לייב", 307, Category.SPORT)
        e("sport5-stars-il-hd", "ספורט 5 סטארס", 308, Category.SPORT)
        e("sport5-gold-il", "ספורט 5 גולד", 309, Category.SPORT)
        e("sport5-max-il-hd", "ספורט 5 MAX", 310, Category.SPORT)
        e("sport6-il-hd", "ספורט 6", 311, Category.SPORT)
        e("one-hd-il", "ONE", 312, Category.SPORT)
        e("one2-hd-il", "ONE 2", 313, Category.SPORT)
        e("eurosport1-il-hd", "יורוספורט 1", 314, Category.SPORT)
        e("eurosport2-il-hd", "יורוספורט 2", 315, Category.SPORT)
        e("ego-total-il", "ערוץ אגו", 316, Category.SPORT)

        // ── דוקו ──
        e("yes-docu-il-hd", "yes דוקו", 401, Category.DOCU)
        e("one-doco-il-hd", "ONE דוקו", 402, Category.DOCU)
        e("discovery-hd-il", "דיסקברי", 403, Category.DOCU)
        e("yes-natgeo-il-hd", "נשיונל ג'יאוגרפיק", 404, Category.DOCU)
        e("yes-natgeo-wild-il-hd", "נשיונל ג'יאוגרפיק וויילד", 405, Category.DOCU)
        e("animal-planet-il-hd", "אנימל פלאנט", 406, Category.DOCU)
        e("nature-channel-il-hd", "ערוץ הטבע", 407, Category.DOCU)
        e("history-il", "היסטוריה", 408, Category.DOCU)
        e("hot-mind-il-hd", "HOT מיינד", 409, Category.DOCU)
        e("travel-channel-il", "HOT ערוץ הטיולים", 410, Category.DOCU)
        e("yes-travel-channel-il", "yes ערוץ הטיולים", 411, Category.DOCU)
        e("vacation-channel-il-hd", "ערוץ החופשות", 412, Category.DOCU)

        // ── אורח חיים ──
        e("the-food-channel-il", "ערוץ האוכל", 501, Category.LIFESTYLE)
        e("food-network-il", "פוד נטוורק", 502, Category.LIFESTYLE)
        e("foody-il-hd", "פודי", 503, Category.LIFESTYLE)
        e("home-plus-il", "הום פלוס", 504, Category.LIFESTYLE)
        e("the-design-channel-il-hd", "ערוץ העיצוב", 505, Category.LIFESTYLE)
        e("tlc-il-hd", "TLC", 506, Category.LIFESTYLE)
        e("good-life-il", "גוד לייף", 507, Category.LIFESTYLE)
        e("freetv-lifestyle-il-hd", "FreeTV לייפסטייל", 508, Category.LIFESTYLE)
        e("beautyz-il-hd", "ביוטיז", 509, Category.LIFESTYLE)
        e("health-il", "ערוץ הבריאות", 510, Category.LIFESTYLE)

        // ── ילדים ──
        e("hop-il-hd", "הופ!", 601, Category.KIDS)
        e("hop-childhood-il", "הופ! ילדות ישראלית", 602, Category.KIDS)
        e("luli-il", "לולי", 603, Category.KIDS)
        e("baby-il", "בייבי", 604, Category.KIDS)
        e("junior-il", "ג'וניור", 605, Category.KIDS)
        e("zoom-il", "זום", 606, Category.KIDS)
        e("zoom-toon-il-hd", "זום טון", 607, Category.KIDS)
        e("yes-disney-il-hd", "דיסני", 608, Category.KIDS)
        e("disney-jr-il", "דיסני ג'וניור", 609, Category.KIDS)
        e("yes-nickelodeon-il", "ניקלודיאון", 610, Category.KIDS)
        e("nick-jr-il", "ניק ג'וניור", 611, Category.KIDS)
        e("teennick-il", "טין ניק", 612, Category.KIDS)
        e("yes-movies-kids-hd-il", "yes סרטי ילדים", 613, Category.KIDS)

        // ── מוזיקה ──
        e("music-il-hd", "מיוזיק", 701, Category.MUSIC)
        e("freetv-music-channel-il-hd", "ערוץ המוזיקה", 702, Category.MUSIC)
    }

    /**
     * Local helper for the buildMap block. It uses put, so if an id were listed twice, the later
     * line would replace the earlier entry.
     */
    private fun MutableMap<String, Entry>.e(id: String, name: String, number: Int, category: Category) {
        put(id, Entry(name, number, category))
    }

    // ── Category guesser for unknown channels ──

    fun guessCategory(id: String, name: String): Category {
        // Joins the id and name so a keyword can match in either one. lowercase only changes Latin
        // letters, so a Hebrew name matches none of the keywords and only the id decides.
        val t = "$id $name".lowercase()
        // The branches are checked in order and the first match wins, so earlier groups take
        // priority. For example, "disney-movies-il" has both "disney" and "movie", but it becomes
        // KIDS because the kids branch comes before the movies branch. The checks are plain
        // substring tests, so "hop" also matches inside a longer word.
        return when {
            listOf("sport", "eurosport", "espn").any { it in t } -> Category.SPORT
            listOf("kids", "disney", "nick", "junior", "baby", "cartoon", "toon", "hop").any { it in t } -> Category.KIDS
            listOf("movie", "cinema", "film").any { it in t } -> Category.MOVIES
            listOf("docu", "discovery", "natgeo", "geographic", "history", "animal", "nature").any { it in t } -> Category.DOCU
            // "kanal" matches ids in the style of "12-kanal-il", so unknown channels named that
            // way are filed as NEWS.
            listOf("news", "kanal", "i24").any { it in t } -> Category.NEWS
            listOf("music", "mtv").any { it in t } -> Category.MUSIC
            // "life" also matches inside words such as "wildlife", but only if none of the earlier
            // branches matched first.
            listOf("food", "home", "design", "life", "travel").any { it in t } -> Category.LIFESTYLE
            listOf("series", "drama", "comedy", "humor", "reality").any { it in t } -> Category.SERIES
            else -> Category.OTHER
        }
    }

    /**
     * A table hit replaces the display name, number and category. The raw name is still passed
     * through unchanged alongside the chosen name. An unknown id gets number 0, which
     * assignNumbers treats as "needs a number", and its category comes from guessCategory.
     */
    fun build(id: String, rawName: String, logo: String?, url: String, catchupDays: Int, catchupType: String?): Channel {
        val entry = table[id]
        val name = entry?.name ?: rawName
        val number = entry?.number ?: 0
        val category = entry?.category ?: guessCategory(id, rawName)
        return Channel(id, rawName, name, number, logo, url, category, catchupDays, catchupType)
    }

    /**
     * Collects every positive number already in use, so new numbers never collide with catalog
     * numbers. A number of zero or below counts as missing.
     */
    fun assignNumbers(channels: List<Channel>): List<Channel> {
        val used = channels.map { it.number }.filter { it > 0 }.toMutableSet()
        // Channels without a number get free ones starting at 800
        var next = 800

        // A channel with a positive number keeps it, even when another channel has the same
        // number. Only channels without a number get a new one.
        val withNumbers = channels.map { ch ->
            if (ch.number > 0 && ch.number in used) ch
            else {
                // Skips numbers that are already taken, both the original ones and ones handed out
                // earlier in this loop. For example, if the input numbers are 0, 12 and 0, the
                // first unnumbered channel gets 800 and the second gets 801. If 800 were already
                // used, they would get 801 and 802 instead.
                while (next in used) next++
                val n = next
                used.add(n)
                // Moves past the number just given, so the next unnumbered channel does not test
                // it again.
                next++
                ch.copy(number = n)
            }
        }

        // Drops a channel only when an earlier one has both the same number and the same id. Two
        // different ids sharing a number are both kept, and so are two copies of one id that ended
        // up with different numbers.
        val seen = HashSet<Pair<Int, String>>()
        // sortedBy is stable, so channels with equal numbers stay in their input order.
        return withNumbers
            .filter { seen.add(it.number to it.id) }
            .sortedBy { it.number }
    }

    /**
     * Counts catalog entries only, not channels built or numbered at run time.
     */
    val size: Int
        get() = table.size
}
