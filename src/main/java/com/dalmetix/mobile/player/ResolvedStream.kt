package com.dalmetix.mobile.player

/**
 * A playable stream: headers are the request headers it was seen with, score is
 * [StreamProbe.score], and localDir is the folder of an offline copy (null for network streams).
 */
data class ResolvedStream(
    val url: String,
    val headers: Map<String, String> = emptyMap(),
    val score: Int = 0,
    val subtitles: List<ResolvedSubtitle> = emptyList(),
    val localDir: String? = null,
)
