package com.dalmetix.mobile.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Absent name or job decodes as null.
 */
@Serializable
data class CrewDto(
    val name: String? = null,
    val job: String? = null,
)
