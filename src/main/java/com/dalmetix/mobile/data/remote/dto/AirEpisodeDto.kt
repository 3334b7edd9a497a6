/*
 * Decodes one episode record from JSON, mapping snake_case keys to properties.
 */
package com.dalmetix.mobile.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys take defaults: id 0, episode and season 1, strings null.
 */
@Serializable
data class AirEpisodeDto(
    val id: Int = 0,
    val name: String? = null,
    @SerialName("air_date") val airDate: String? = null,
    @SerialName("episode_number") val episodeNumber: Int = 1,
    @SerialName("season_number") val seasonNumber: Int = 1,
    @SerialName("still_path") val stillPath: String? = null
)
