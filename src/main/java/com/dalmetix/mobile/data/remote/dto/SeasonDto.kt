/*
 * Decodes one season with its episodes; absent fields fall back to defaults.
 */
package com.dalmetix.mobile.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SeasonDto(
    val name: String? = null,
    @SerialName("season_number") val seasonNumber: Int = 1,
    val episodes: List<EpisodeDto> = emptyList(),
)
