package com.eltavex.tv.data

/**
 * Parser de M3U (#EXTM3U). Indexa atributos directamente; la numeración final se la
 * asigna ChannelCatalog en orden. La cabecera puede traer el catchup global y la URL
 * del EPG (url-tvg).
 */
object M3uParser {

    /** Atributos globales de la cabecera #EXTM3U. */
    data class Header(val attrs: Map<String, String>)

    /** Una entrada #EXTINF con su URL. */
    data class Entry(val attrs: Map<String, String>, val name: String, val url: String)

    /** Resultado completo: cabecera + entradas. */
    data class Result(val header: Header, val entries: List<Entry>)

    private val attrRegex = Regex("([\\w-]+)=\"([^\"]*)\"")

    /** Parsea el M3U en bruto: cabecera + entradas (sin construir Channel todavía). */
    fun parse(text: String): Result {
        var header = Header(emptyMap())
        val entries = mutableListOf<Entry>()
        var pendingAttrs: Map<String, String>? = null
        var pendingName = ""
        for (raw in text.lineSequence()) {
            val line = raw.trim()
            if (line.isEmpty()) continue
            when {
                line.startsWith("#EXTM3U") -> header = Header(attrsOf(line))
                line.startsWith("#EXTINF") -> {
                    pendingAttrs = attrsOf(line)
                    pendingName = nameOf(line)
                }
                !line.startsWith("#") && pendingAttrs != null -> {
                    entries += Entry(pendingAttrs, pendingName, line)
                    pendingAttrs = null
                }
            }
        }
        return Result(header, entries)
    }

    /** Convierte el M3U en un Playlist. */
    fun toPlaylist(text: String): Playlist {
        val result = parse(text)
        val headerDays = result.header.attrs["catchup-days"]?.toIntOrNull()
        val headerType = result.header.attrs["catchup-type"] ?: result.header.attrs["catchup"]
        val epgUrlRaw = result.header.attrs["url-tvg"] ?: result.header.attrs["x-tvg-url"]

        val built = result.entries.map { e ->
            val tvg = e.attrs["tvg-id"]?.takeIf { it.isNotBlank() } ?: e.name
            val logo = e.attrs["tvg-logo"]
            val days = e.attrs["catchup-days"]?.toIntOrNull()
                ?: e.attrs["tvg-rec"]?.toIntOrNull()
                ?: headerDays ?: 0
            val type = e.attrs["catchup"] ?: e.attrs["catchup-type"] ?: headerType
            ChannelCatalog.build(tvg, e.name, logo, e.url,
                catchupDays = if (type != null) days else 0, catchupType = type)
        }
        val channels = ChannelCatalog.assignNumbers(built)
        val epgUrl = epgUrlRaw?.split(',')?.firstOrNull()?.trim()

        return Playlist(
            channels = channels,
            epgUrl = epgUrl,
            maxConnections = result.header.attrs["max-conn"]?.toIntOrNull()
        )
    }

    private fun attrsOf(line: String): Map<String, String> =
        attrRegex.findAll(line).associate { it.groupValues[1].lowercase() to it.groupValues[2] }

    /** Nombre tras la coma final de #EXTINF (fuera de comillas). */
    private fun nameOf(line: String): String {
        var inQuotes = false
        var lastComma = -1
        for ((i, c) in line.withIndex()) {
            if (c == '"') inQuotes = !inQuotes
            if (c == ',' && !inQuotes) lastComma = i
        }
        return if (lastComma >= 0) line.substring(lastComma + 1).trim() else ""
    }
}
