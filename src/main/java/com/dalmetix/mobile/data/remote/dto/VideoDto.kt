package com.dalmetix.mobile.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * A TMDB video entry. key is the id on site (e.g. a YouTube video id); official defaults to false.
 */
@Serializable
data class VideoDto(
    val site: String? = null,
    val key: String? = null,
    val type: String? = null,
    val name: String? = null,
    val official: Boolean = false,
)
