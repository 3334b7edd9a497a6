/*
 * Decodes one cast entry; name has no default, so JSON lacking it fails to decode.
 */
package com.dalmetix.mobile.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CastDto(
    val name: String,
    val character: String? = null,
    @SerialName("profile_path") val profilePath: String? = null
)
