/*
 * Decodes one season's summary from JSON.
 */
package com.dalmetix.mobile.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys default to season 1, zero episodes and no name.
 */
@Serializable
data class SeasonSummaryDto(
    val name: String? = null,
    @SerialName("season_number") val seasonNumber: Int = 1,
    @SerialName("episode_count") val episodeCount: Int = 0,
)
