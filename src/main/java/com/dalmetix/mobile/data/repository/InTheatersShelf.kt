/*
 * Wraps nowPlaying() as the "In theaters" shelf, or null when the call fails or returns nothing.
 */
package com.dalmetix.mobile.data.repository

import com.dalmetix.mobile.data.model.CatalogShelf

internal suspend fun DalmetixRepository.inTheatersShelf(): CatalogShelf? =
    runCatching { nowPlaying() }.getOrDefault(emptyList())
        .takeIf { it.isNotEmpty() }
        ?.let { CatalogShelf("In theaters", it, "theaters") }
