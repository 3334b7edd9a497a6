/*
 * Groups a title with optional ids, media kind, season and episode, all defaulted.
 */
package com.dalmetix.mobile.player

data class CaptionQuery(
    val title: String,
    val imdbId: String = "",
    val tmdbId: Int = 0,
    val media: String = "movie",
    val season: Int = 1,
    val episode: Int = 1,
)
