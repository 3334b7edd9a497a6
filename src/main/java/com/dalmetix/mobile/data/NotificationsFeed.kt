/*
 * Merges three sources into one newest-first notification list of at most twelve items: released
 * watchlist titles, new episode drops and up to three continue-watching nudges. Each item gets an
 * id built only from its source prefix and title fields, so rebuilding from the same data gives
 * the same ids. That lets `dismissedIds` keep hiding an item across rebuilds. `build` collects
 * everything, then dedupes, filters, sorts and trims in that order.
 */
package com.dalmetix.mobile.data

import com.dalmetix.mobile.data.model.AppNotification
import com.dalmetix.mobile.data.model.EpisodeDrop
import com.dalmetix.mobile.data.model.SavedTitle
import com.dalmetix.mobile.data.model.TitleRelease
import com.dalmetix.mobile.data.model.episodeCode
import java.time.LocalDate
import java.time.ZoneId

object NotificationsFeed {
    /**
     * Build the Notify screen feed from released watchlist titles
     * ([releaseReminders]), new episodes ([episodeDrops]) and
     * [continueWatching] entries, minus [dismissedIds].
     */
    fun build(
        continueWatching: List<SavedTitle>,
        episodeDrops: List<EpisodeDrop>,
        dismissedIds: Set<String>,
        releaseReminders: List<SavedTitle> = emptyList(),
        now: Long = System.currentTimeMillis(),
    ): List<AppNotification> {
        // Items are appended in source order (releases, drops, continue), and `distinctBy` later
        // keeps the first item with a given id. The prefixes differ per source, so only repeats
        // within one source collapse.
        val items = mutableListOf<AppNotification>()

        // Watchlist titles that have been released.
        releaseReminders
            .filter { TitleRelease.isReleased(it.releasedOn, it.year) }
            .forEach { title ->
                items += AppNotification(
                    id = "release-${title.media}-${title.id}",
                    headline = "Now available",
                    body = title.name,
                    imageUrl = title.posterUrl,
                    createdAt = reminderMillis(title.releasedOn, now),
                    media = title.media,
                    titleId = title.id,
                )
            }

        // The id includes the season and episode, so each episode of the same show is its own
        // notification and can be dismissed separately.
        episodeDrops.forEach { drop ->
            val createdAt = runCatching {
                // `LocalDate.parse` only accepts ISO dates such as "2024-03-05". A blank or
                // malformed `airDate` falls back to `now`, which puts that drop at the top of the
                // sort.
                LocalDate.parse(drop.airDate)
                    .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
            }.getOrElse { now }
            // The body joins the show name, episode code and episode name with " · ". A blank
            // episode name is turned into null and dropped, so no trailing separator appears.
            items += AppNotification(
                id = "drop-${drop.title.id}-s${drop.season}e${drop.episode}",
                headline = "New episode",
                body = listOfNotNull(
                    drop.title.name,
                    episodeCode(drop.season, drop.episode),
                    drop.episodeName.takeIf { it.isNotBlank() },
                ).joinToString(" \u00b7 "),
                imageUrl = drop.title.posterUrl,
                createdAt = createdAt,
                media = drop.title.media,
                titleId = drop.title.id,
            )
        }
        // Cap the continue-watching reminders at three.
        continueWatching.take(3).forEachIndexed { index, title ->
            // Give each item a distinct descending createdAt so the sort is
            // deterministic.
            items += AppNotification(
                id = "continue-${title.media}-${title.id}",
                headline = "Still Interested in ${title.name}?",
                body = if (title.progress > 0.02f) "Continue where you left off." else "It's ready to watch now.",
                imageUrl = title.posterUrl,
                createdAt = now - (index + 1) * 2 * 86_400_000L,
                media = title.media,
                titleId = title.id,
            )
        }

        // Continue items are dated 2, 4 and 6 days before `now` (`index` 0 to 2), so they sort
        // below anything dated today. Dismissed ids are removed before `take(12)`, so they never
        // use up one of the twelve slots. The sort is stable, so items with equal timestamps keep
        // their insertion order.
        return items
            .distinctBy { it.id }
            .filterNot { it.id in dismissedIds }
            .sortedByDescending { it.createdAt }
            .take(12)
    }

    /** Release day at local midnight in millis, or [now] if the date can't be parsed. */
    private fun reminderMillis(releasedOn: String, now: Long): Long {
        // An unparseable `releasedOn` gives `now`, which puts the reminder first in the feed.
        val d = TitleRelease.parseFull(releasedOn) ?: return now
        // Converts to midnight in the device's current zone, matching how episode air dates are
        // converted above.
        return d.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
    }
}
