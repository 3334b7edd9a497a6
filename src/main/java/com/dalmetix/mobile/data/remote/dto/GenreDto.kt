/*
 * Serializable record that pairs an integer id with a name string.
 */
package com.dalmetix.mobile.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class GenreDto(
    val id: Int,
    val name: String
)
