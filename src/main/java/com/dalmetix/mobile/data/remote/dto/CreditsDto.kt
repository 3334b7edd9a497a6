package com.dalmetix.mobile.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Cast is in TMDB's billing order. Missing cast or crew keys decode as empty lists.
 */
@Serializable
data class CreditsDto(
    val cast: List<CastDto> = emptyList(),
    val crew: List<CrewDto> = emptyList(),
)
