package com.dalmetix.mobile.data.remote

import kotlinx.serialization.Serializable

/**
 * An absent hasNextPage decodes as false.
 */
@Serializable
data class AniListPageInfo(
    val hasNextPage: Boolean = false,
)
