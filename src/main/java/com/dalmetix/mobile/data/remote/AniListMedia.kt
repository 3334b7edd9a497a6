package com.dalmetix.mobile.data.remote

import kotlinx.serialization.Serializable

/**
 * Media returned by AniList.
 */
@Serializable
data class AniListMedia(
    val id: Int,
    val format: String? = null,
    val seasonYear: Int? = null,
    val title: AniListTitle? = null,
    val startDate: AniListDate? = null
)
