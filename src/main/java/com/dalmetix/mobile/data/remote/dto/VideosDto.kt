package com.dalmetix.mobile.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * A response without a results key decodes to an empty list.
 */
@Serializable
data class VideosDto(
    val results: List<VideoDto> = emptyList(),
)
