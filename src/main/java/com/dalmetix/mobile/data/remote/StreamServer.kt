package com.dalmetix.mobile.data.remote

/** An embed server: [url] builds its page for (kind, tmdbId, imdbId, season, episode). */
data class StreamServer(
    val id: String,
    val label: String,
    val needsImdb: Boolean,
    private val builder: (String, Int, String, Int, Int) -> String,
) {
    fun url(kind: String, tmdbId: Int, imdbId: String, season: Int, episode: Int): String =
        builder(kind, tmdbId, imdbId, season, episode)
}
