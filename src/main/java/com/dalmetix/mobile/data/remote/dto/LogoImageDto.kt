package com.dalmetix.mobile.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One logo from a TMDB images response. language is the ISO 639-1 code, null for logos without
 * text. Absent sizes, aspect ratio and vote average decode as 0.
 */
@Serializable
data class LogoImageDto(
    @SerialName("iso_639_1") val language: String? = null,
    @SerialName("file_path") val filePath: String? = null,
    val width: Int = 0,
    val height: Int = 0,
    @SerialName("aspect_ratio") val aspectRatio: Double = 0.0,
    @SerialName("vote_average") val voteAverage: Double = 0.0,
)
