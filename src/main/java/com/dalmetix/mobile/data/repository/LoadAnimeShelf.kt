/*
 * Builds a catalog shelf under the given heading from page 1 of an anime listing.
 */
package com.dalmetix.mobile.data.repository

import com.dalmetix.mobile.data.model.CatalogShelf
import com.dalmetix.mobile.data.remote.AnimeShelf

internal suspend fun DalmetixRepository.loadAnimeShelf(heading: String, shelf: AnimeShelf): CatalogShelf {
    // Any fetch failure becomes null, so the shelf is still returned, only empty.
    val first = runCatching { animePage(shelf, 1) }.getOrNull()
    return CatalogShelf(heading, first?.results.orEmpty(), shelf.name)
}
