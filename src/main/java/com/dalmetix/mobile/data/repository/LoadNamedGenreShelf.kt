/*
 * Builds a shelf titled with a genre's name from page 1 of a discover query for that genre.
 */
package com.dalmetix.mobile.data.repository

import com.dalmetix.mobile.data.model.CatalogGenre
import com.dalmetix.mobile.data.model.CatalogShelf

internal suspend fun DalmetixRepository.loadNamedGenreShelf(genre: CatalogGenre, media: String): CatalogShelf {
    val first = runCatching { discoverPage(media, genre.id, 1) }.getOrNull()
    // With genre id 28 the third argument is "genre-28"; if the fetch failed, the results are
    // empty.
    return CatalogShelf(genre.name, first?.results.orEmpty(), "genre-${genre.id}", genre.id)
}
