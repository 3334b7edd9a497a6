/*
 * Builds the on-the-air TV shelf; a failed or empty fetch yields null instead of a shelf.
 */
package com.dalmetix.mobile.data.repository

import com.dalmetix.mobile.data.model.CatalogShelf

internal suspend fun DalmetixRepository.tvBrowseOnTheAirShelf(): CatalogShelf? =
    runCatching { onTheAir() }.getOrDefault(emptyList()).takeIf { it.isNotEmpty() }?.let {
        CatalogShelf("On the air", it, "on-air")
    }
