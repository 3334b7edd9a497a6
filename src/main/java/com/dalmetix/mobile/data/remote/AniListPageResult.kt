package com.dalmetix.mobile.data.remote

/**
 * One page of AniList media; hasNext is AniList's pageInfo.hasNextPage.
 */
data class AniListPageResult(
    val media: List<AniListMedia>,
    val hasNext: Boolean,
)
