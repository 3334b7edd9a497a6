/*
 * Holds one page of AniList media; missing fields decode to an empty list and null page info.
 */
package com.dalmetix.mobile.data.remote

import kotlinx.serialization.Serializable

@Serializable
internal data class AniListPage(
    val media: List<AniListMedia> = emptyList(),
    val pageInfo: AniListPageInfo? = null
)
