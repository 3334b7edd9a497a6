package com.dalmetix.mobile.data.repository

import com.dalmetix.mobile.data.model.Title
import com.dalmetix.mobile.data.remote.AniListMedia

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Lookups run concurrently, but awaitAll keeps input order, so among duplicates the earliest item
 * wins. Media that resolve to null are dropped.
 */
internal suspend fun DalmetixRepository.resolveAnime(items: List<AniListMedia>): List<Title> = coroutineScope {
    items
        .map { media -> async { resolveTmdb(media) } }
        .awaitAll()
        .filterNotNull()
        // Several AniList entries can map to the same TMDB title; keep the first one.
        .distinctBy { "${it.media}-${it.id}" }
}
