/*
 * Wraps newThisMonth() as the "New this month" shelf, or null when the call fails or returns
 * nothing.
 */
package com.dalmetix.mobile.data.repository

import com.dalmetix.mobile.data.model.CatalogShelf

internal suspend fun DalmetixRepository.newThisMonthShelf(): CatalogShelf? =
    runCatching { newThisMonth() }.getOrDefault(emptyList())
        .takeIf { it.isNotEmpty() }
        ?.let { CatalogShelf("New this month", it, "new-month") }
