/*
 * Decodes a title's logo images from JSON.
 */
package com.dalmetix.mobile.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * A missing logos key decodes to an empty list.
 */
@Serializable
data class TitleImagesDto(
    val logos: List<LogoImageDto> = emptyList(),
)
