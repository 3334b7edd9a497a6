/*
 * Builds the Kdrama TV browse shelf, or null in kids mode.
 */
package com.dalmetix.mobile.data.repository

import com.dalmetix.mobile.data.model.CatalogShelf

internal suspend fun DalmetixRepository.tvBrowseKdramaShelf(): CatalogShelf? =
    if (kidsMode()) {
        null
    } else {
        // A failed fetch counts as empty, and an empty result yields no shelf.
        runCatching { kdramaTitles() }.getOrDefault(emptyList()).takeIf { it.isNotEmpty() }?.let {
            CatalogShelf("Kdrama", it, "kdrama")
        }
    }
