/*
 * Holds a person's cast and crew titles; missing lists decode as empty.
 */
package com.dalmetix.mobile.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class PersonCreditsDto(
    val cast: List<TitleDto> = emptyList(),
    val crew: List<TitleDto> = emptyList(),
)
