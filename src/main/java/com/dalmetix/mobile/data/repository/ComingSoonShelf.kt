/*
 * Builds the "Coming soon" shelf from the movie entries of comingSoon(16) only.
 */
package com.dalmetix.mobile.data.repository

import com.dalmetix.mobile.data.model.CatalogShelf

/**
 * A failed call counts as empty, and no movies yields null rather than an empty shelf.
 */
internal suspend fun DalmetixRepository.comingSoonShelf(): CatalogShelf? =
    runCatching { comingSoon(16).filter { it.media == "movie" } }.getOrDefault(emptyList())
        .takeIf { it.isNotEmpty() }
        ?.let { CatalogShelf("Coming soon", it, "coming") }
