package com.dalmetix.mobile.data.remote

/**
 * TMDB addresses. The dalmetix.tmdb.url and dalmetix.tmdb.images system properties override the
 * real service's addresses; they are read on every use, so a property set later takes effect for
 * clients and URLs built afterwards. Both values end with '/'.
 */
object TmdbConfig {
    val apiBaseUrl: String
        get() = System.getProperty("dalmetix.tmdb.url", "https://api.themoviedb.org/3/")

    val imageBaseUrl: String
        get() = System.getProperty("dalmetix.tmdb.images", "https://image.tmdb.org/t/p/")

    fun posterUrl(path: String?): String? = imageUrl("w500", path)
    fun backdropUrl(path: String?): String? = imageUrl("w1280", path)
    fun profileUrl(path: String?): String? = imageUrl("w185", path)
    fun stillUrl(path: String?): String? = imageUrl("w300", path)
    fun logoUrl(path: String?): String? = imageUrl("w500", path)

    /**
     * TMDB file paths start with '/', e.g. "/abc.jpg" at w500 gives ".../t/p/w500/abc.jpg". A null
     * or blank path gives null.
     */
    private fun imageUrl(size: String, path: String?): String? =
        if (path.isNullOrBlank()) null else "$imageBaseUrl$size$path"
}
