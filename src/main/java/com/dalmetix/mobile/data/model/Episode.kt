package com.dalmetix.mobile.data.model

/**
 * A single episode summary. [stillUrl] and [runtimeMinutes] are `null` when unknown.
 */
data class Episode(
    val number: Int,
    val season: Int,
    val name: String,
    val overview: String,
    val stillUrl: String? = null,
    val runtimeMinutes: Int? = null,
) {
    /** "8h 59m" / "1h 5m" / "45m" — blank when runtime is unknown or not positive. */
    val runtimeLabel: String
        get() {
            val total = runtimeMinutes ?: return ""
            if (total <= 0) return ""
            // Splits into hours and leftover minutes, e.g. 539 → "8h 59m", 65 → "1h 5m", 120 →
            // "2h" with no zero minutes.
            val h = total / 60
            val m = total % 60
            return when {
                h > 0 && m > 0 -> "${h}h ${m}m"
                h > 0 -> "${h}h"
                else -> "${m}m"
            }
        }
}
