package com.dalmetix.mobile.data.model

/**
 * A notification shown to the user, optionally pointing at a title via [media] and [titleId].
 */
data class AppNotification(
    val id: String,
    val headline: String,
    val body: String,
    val imageUrl: String?,
    val createdAt: Long,
    val media: String,
    val titleId: Int,
) {
    /** Coarse relative age ("Today", "1 day ago", "2 weeks ago"…). */
    val ageLabel: String
        get() {
            // Floors to whole days. A createdAt in the future clamps to 0 and reads "Today".
            val days = ((System.currentTimeMillis() - createdAt) / 86_400_000L).coerceAtLeast(0)
            return when {
                days < 1 -> "Today"
                days == 1L -> "1 day ago"
                days < 7 -> "$days days ago"
                // Days 7–13 read "1 week ago". From 14 on, weeks are floored, so 20 days gives "2
                // weeks ago".
                days < 14 -> "1 week ago"
                else -> "${days / 7} weeks ago"
            }
        }
}
