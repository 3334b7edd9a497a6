package com.dalmetix.mobile.data.remote

/**
 * An embed server. url builds the page address from (kind, tmdbId, imdbId, season, episode); a
 * kind other than "tv" gives the movie address. needsImdb marks servers that address titles by
 * IMDb id only.
 */
data class StreamServer(
    val id: String,
    val label: String,
    val needsImdb: Boolean,
    val url: (kind: String, tmdbId: Int, imdbId: String, season: Int, episode: Int) -> String,
)
