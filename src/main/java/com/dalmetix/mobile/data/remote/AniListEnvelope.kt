package com.dalmetix.mobile.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The GraphQL response {"data":{"Page":{...}}}. An absent data or Page decodes as null.
 */
@Serializable
internal data class AniListEnvelope(
    val data: Data? = null,
) {
    @Serializable
    internal data class Data(
        @SerialName("Page") val page: AniListPage? = null,
    )
}
