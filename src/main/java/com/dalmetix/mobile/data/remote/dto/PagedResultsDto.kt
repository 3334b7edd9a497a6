package com.dalmetix.mobile.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A page of TMDB list results. Absent keys decode as page 1 of 1 with no results.
 */
@Serializable
data class PagedResultsDto(
    val page: Int = 1,
    @SerialName("total_pages") val totalPages: Int = 1,
    val results: List<TitleDto> = emptyList(),
)
