/*
 * Builds the popular TV shelf from popular("tv"); a failed or empty fetch yields null instead.
 */
package com.dalmetix.mobile.data.repository

import com.dalmetix.mobile.data.model.CatalogShelf

internal suspend fun DalmetixRepository.tvBrowsePopularShelf(): CatalogShelf? =
    runCatching { popular("tv") }.getOrDefault(emptyList()).takeIf { it.isNotEmpty() }?.let {
        CatalogShelf("Popular", it, "popular-tv")
    }
