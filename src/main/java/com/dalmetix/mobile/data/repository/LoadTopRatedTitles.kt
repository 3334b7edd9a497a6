/*
 * Fetches the top-rated titles for a media type, or an empty list if the call throws.
 */
package com.dalmetix.mobile.data.repository

import com.dalmetix.mobile.data.model.Title

internal suspend fun DalmetixRepository.loadTopRatedTitles(media: String): List<Title> = runCatching {
    topRated(media)
}.getOrDefault(emptyList())
