/*
 * Fetches the genres for a media type, or an empty list if the call throws.
 */
package com.dalmetix.mobile.data.repository

import com.dalmetix.mobile.data.model.CatalogGenre

internal suspend fun DalmetixRepository.loadGenreList(media: String): List<CatalogGenre> = runCatching {
    genres(media)
}.getOrDefault(emptyList())
