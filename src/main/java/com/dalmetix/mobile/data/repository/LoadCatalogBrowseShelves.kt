/*
 * Chooses the browse shelves by media type: only the exact value "tv" gets TV shelves, and any
 * other value gets movie shelves.
 */
package com.dalmetix.mobile.data.repository

import com.dalmetix.mobile.data.model.CatalogShelf

internal suspend fun DalmetixRepository.loadCatalogBrowseShelves(media: String): List<CatalogShelf> =
    if (media == "tv") tvBrowseShelves() else movieBrowseShelves()
