package com.dalmetix.mobile.data.model

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Release-date gating helpers.
 */
object TitleRelease {
    /**
     * Locale.ENGLISH keeps month abbreviations like "Aug" regardless of the device locale.
     */
    private val monthDay = DateTimeFormatter.ofPattern("MMM d", Locale.ENGLISH)
    private val monthDayYear = DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.ENGLISH)

    /** Parses `yyyy-MM-dd` (or longer) ISO date strings; null for unknown values like "0000-00-00". */
    fun parseFull(value: String): LocalDate? =
        value.trim().take(10)
            .takeIf { it.length == 10 }
            ?.let { runCatching { LocalDate.parse(it) }.getOrNull() }

    /**
     * True when the title is released by [today]. A known full date must not be after today;
     * otherwise a known year must not be after today's year; with neither known, the title
     * counts as released.
     */
    fun isReleased(releasedOn: String, year: String, today: LocalDate = LocalDate.now()): Boolean {
        // A parsable full date decides alone; year is ignored even when it disagrees.
        parseFull(releasedOn)?.let { return !it.isAfter(today) }
        // Only the first four characters count, so "2024-05" gives 2024.
        val y = year.trim().take(4).toIntOrNull()
        if (y != null) return y <= today.year
        return true
    }

    /** "Coming Aug 6" (short month-day), with the year only when the release is in another year. */
    fun comingSoonLabel(releasedOn: String, today: LocalDate = LocalDate.now()): String {
        val d = parseFull(releasedOn) ?: return "Coming soon"
        // With today in 2024, "2025-01-06" gives "Coming Jan 6, 2025".
        val pattern = if (d.year == today.year) monthDay else monthDayYear
        return "Coming ${d.format(pattern)}"
    }
}
