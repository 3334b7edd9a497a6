/*
 * Decodes one episode from JSON with snake_case keys.
 */
package com.dalmetix.mobile.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing episode or season numbers default to 1, and other absent fields stay null.
 */
@Serializable
data class EpisodeDto(
    val name: String? = null,
    val overview: String? = null,
    @SerialName("episode_number") val episodeNumber: Int = 1,
    @SerialName("season_number") val seasonNumber: Int = 1,
    @SerialName("still_path") val stillPath: String? = null,
    val runtime: Int? = null,
)
