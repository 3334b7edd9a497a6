/*
 * Serializable wrapper for a list of GenreDto; if the genres key is missing, it decodes as an
 * empty list.
 */
package com.dalmetix.mobile.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class GenreListDto(
    val genres: List<GenreDto> = emptyList()
)
