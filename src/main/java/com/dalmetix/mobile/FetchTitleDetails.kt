package com.dalmetix.mobile

import com.dalmetix.mobile.data.model.TitleDetails

/**
 * Requires the application to be a DalmetixApplication, or the cast throws.
 */
suspend fun PlayerActivity.fetchTitleDetails(): TitleDetails =
    (application as DalmetixApplication).appContainer.repository.details(media, tmdbId)
