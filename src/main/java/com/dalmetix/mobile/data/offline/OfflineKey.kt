package com.dalmetix.mobile.data.offline

/**
 * Stable storage key for one episode/movie: "movie-<id>" or "tv-<id>-s<S>e<E>", prefixed with
 * the profile id when one is given.
 */
fun offlineKey(media: String, titleId: Int, season: Int, episode: Int, profileId: String = ""): String {
    // Any media value other than "tv" is keyed as a movie, and season and episode are ignored.
    val base = if (media == "tv") "tv-$titleId-s${season}e$episode" else "movie-$titleId"
    return if (profileId.isBlank()) base else "$profileId-$base"
}
