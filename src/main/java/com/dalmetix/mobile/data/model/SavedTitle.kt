/*
 * A title kept for the user; its defaults start at season 1, episode 1, with zero progress and
 * empty subtitle and release date.
 */
package com.dalmetix.mobile.data.model

data class SavedTitle(
    val id: Int,
    val media: String,
    val name: String,
    val posterUrl: String?,
    val year: String,
    val subtitle: String = "",
    val season: Int = 1,
    val episode: Int = 1,
    val progress: Float = 0f,
    val releasedOn: String = "",
)
