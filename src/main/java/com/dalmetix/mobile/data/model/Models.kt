/*
 * Helpers that build episode codes and play-button labels, and turn a Title into a SavedTitle
 * reminder.
 */
package com.dalmetix.mobile.data.model

fun episodeCode(season: Int, episode: Int): String =
    "S${season.toString().padStart(2, '0')} E${episode.toString().padStart(2, '0')}"

fun playButtonLabel(media: String, season: Int, episode: Int): String =
    when {
        // For example, tv season 1 episode 3 gives "Play S01 E03", while episode 1 of season 1, or
        // any non-tv media, gives plain "Play".
        media == "tv" && (season > 1 || episode > 1) -> "Play ${episodeCode(season, episode)}"
        else -> "Play"
    }

fun Title.toReleaseReminder(): SavedTitle =
    SavedTitle(
        id = id,
        media = media,
        name = name,
        posterUrl = posterUrl,
        year = year,
        releasedOn = releasedOn,
    )
