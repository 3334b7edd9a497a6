package com.dalmetix.mobile.data.model

/** One saved show with a newly aired episode. */
data class EpisodeDrop(
    val title: SavedTitle,
    val season: Int,
    val episode: Int,
    val episodeName: String,
    val airDate: String,
)
