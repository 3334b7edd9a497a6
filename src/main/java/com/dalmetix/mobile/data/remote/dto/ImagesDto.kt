/*
 * Serializable record that maps the JSON key base_url to baseUrl, which is null when the key is
 * absent.
 */
package com.dalmetix.mobile.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ImagesDto(
    @SerialName("base_url") val baseUrl: String? = null
)
