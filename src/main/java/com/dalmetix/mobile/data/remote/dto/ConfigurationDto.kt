package com.dalmetix.mobile.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * The TMDB configuration response; only its images block is mapped.
 */
@Serializable
data class ConfigurationDto(
    val images: ImagesDto? = null,
)
