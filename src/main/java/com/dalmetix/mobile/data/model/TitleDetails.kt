/*
 * Holds the detail-screen data for one title: its runtime and genre labels, seasons, cast,
 * director, optional trailer key and similar titles.
 */
package com.dalmetix.mobile.data.model

/**
 * Only director and trailerKey have defaults, so every other field must be passed when
 * constructing.
 */
data class TitleDetails(
    val title: Title,
    val runtimeLabel: String,
    val genres: String,
    val seasons: List<SeasonInfo>,
    val cast: List<CastMember>,
    val director: String = "",
    /** Trailer key, or null when unknown. */
    val trailerKey: String? = null,
    val similar: List<Title>,
)
