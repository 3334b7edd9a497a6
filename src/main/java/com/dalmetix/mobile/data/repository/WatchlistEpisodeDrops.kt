/*
 * Collects recent episode drops for a list of saved titles by checking each title concurrently
 * through watchlistTitleDrop.
 */
package com.dalmetix.mobile.data.repository

import com.dalmetix.mobile.data.model.EpisodeDrop
import com.dalmetix.mobile.data.model.SavedTitle

import java.time.LocalDate
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun DalmetixRepository.watchlistEpisodeDrops(
    titles: List<SavedTitle>,
    formatter: DateTimeFormatter,
    today: LocalDate,
    earliest: LocalDate,
): List<EpisodeDrop> = coroutineScope {
    // Starts one async per title; awaitAll keeps the input order, and titles that return null are
    // removed.
    titles.map { title ->
        async { watchlistTitleDrop(title, formatter, today, earliest) }
    }.awaitAll().filterNotNull()
}
