/*
 * Resolves the offline download file for this activity's media, season and episode.
 */
package com.dalmetix.mobile

import java.io.File

fun PlayerActivity.rawOfflineFile(pathExtra: String): File? =
    (application as DalmetixApplication).appContainer.offlineDownloads.rawFile(
        pathExtra, media, tmdbId, season, episode,
    )
