package com.dalmetix.mobile.data.remote

import kotlinx.serialization.Serializable

/**
 * A fuzzy AniList date; only the year is read, null when unknown.
 */
@Serializable
data class AniListDate(
    val year: Int? = null,
)
