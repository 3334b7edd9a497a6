/*
 * Holds one download's title, episode, profile, server, local file path, status, progress, error
 * and byte count, with defaults that fill in fields left out, so that kotlinx.serialization can
 * store and restore it.
 */
package com.dalmetix.mobile.data.offline

import kotlinx.serialization.Serializable

// One entry of the offline download list.
@Serializable
data class OfflineItem(
    val key: String,
    val profileId: String = "",
    val media: String,
    val titleId: Int,
    val season: Int = 1,
    val episode: Int = 1,
    val name: String,
    val posterUrl: String? = null,
    val year: String = "",
    val imdbId: String = "",
    val serverId: String = "",
    val status: OfflineStatus = OfflineStatus.Queued,
    val progress: Float = 0f,
    val localPath: String? = null,
    val error: String? = null,
    val bytes: Long = 0,
) {
    /**
     * Only media "tv" gets the episode suffix, e.g. season 3, episode 12 gives "Name · S03E12";
     * padStart never trims, so 100 stays "100".
     */
    val label: String get() = if (media == "tv")
        "$name · S${season.toString().padStart(2, '0')}E${episode.toString().padStart(2, '0')}"
    else name
}
