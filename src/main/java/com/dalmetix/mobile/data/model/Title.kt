/*
 * Describes a movie or show with its text, images, rating and release dates, and derives its
 * release status from those dates.
 */
package com.dalmetix.mobile.data.model

data class Title(
    val id: Int,
    val media: String,
    val name: String,
    val overview: String,
    val posterUrl: String?,
    val backdropUrl: String?,
    val voteAverage: Double,
    val year: String,
    val imdbId: String = "",
    val releasedOn: String = "",
    val originalLanguage: String = "",
) {
    /**
     * Recomputed from releasedOn and year on every read, so it follows any change in those values.
     */
    val isReleased: Boolean
        get() = TitleRelease.isReleased(releasedOn, year)

    val comingSoonLabel: String?
        get() = TitleRelease.comingSoonLabel(releasedOn)
}
