package com.eltavex.tv.data

/** Resultado del parseo: lista de canales + datos globales detectados en el M3U. */
data class Playlist(
    val channels: List<Channel>,
    val epgUrl: String?,       // url-tvg global, si la trae
    val maxConnections: Int?   // max-conn, si lo declara
)
