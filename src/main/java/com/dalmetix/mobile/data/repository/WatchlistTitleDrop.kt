/*
 * Finds a saved title's newest episode aired from earliest to today inclusive, unless the user has
 * already started that episode.
 */
package com.dalmetix.mobile.data.repository

import com.dalmetix.mobile.data.model.EpisodeDrop
import com.dalmetix.mobile.data.model.SavedTitle

import java.time.LocalDate
import java.time.format.DateTimeFormatter

internal suspend fun DalmetixRepository.watchlistTitleDrop(
    title: SavedTitle,
    formatter: DateTimeFormatter,
    today: LocalDate,
    earliest: LocalDate,
): EpisodeDrop? {
    // A failed details call yields no drop for this title.
    val details = runCatching { api.details("tv", title.id) }.getOrNull() ?: return null
    // Both the last and next episodes are candidates, and those with unparseable air dates drop
    // out.
    val drop = listOfNotNull(details.lastEpisodeToAir, details.nextEpisodeToAir)
        .mapNotNull { episode ->
            val parsed = runCatching { LocalDate.parse(episode.airDate.orEmpty(), formatter) }.getOrNull()
            parsed?.let { Triple(episode, it, title) }
        }
        .filter { (_, aired, _) -> !aired.isAfter(today) && !aired.isBefore(earliest) }
        .maxByOrNull { it.second } ?: return null

    val saved = drop.third
    // If the title is saved at S2E5 with progress 0.05 and the drop is S2E5, the result is null;
    // at progress 0.0 the drop is still reported.
    if (saved.season == drop.first.seasonNumber &&
        saved.episode == drop.first.episodeNumber &&
        saved.progress > 0.02f
    ) {
        return null
    }
    return EpisodeDrop(
        saved,
        drop.first.seasonNumber,
        drop.first.episodeNumber,
        drop.first.name.orEmpty(),
        drop.second.toString(),
    )
}
