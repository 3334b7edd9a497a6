package com.dalmetix.mobile.ui.navigation

/**
 * Navigation destinations for the DalmeTix app.
 *
 * Each destination carries a route template matching Navigation-Compose
 * string routes.
 */
sealed class Destination(val route: String) {

    /** Profile selection screen */
    data object Profiles : Destination("profiles")

    /** Setup screen */
    data object Setup : Destination("setup")

    /** Home feed screen */
    data object Home : Destination("home")

    /** Search screen */
    data object Search : Destination("search")

    /** Trailers feed */
    data object Trailers : Destination("trailers")

    /** Unified Movies + TV catalog (media: "movie" | "tv") */
    data object Catalog : Destination("catalog/{media}") {
        const val ARG_MEDIA = "media"

        /**
         * Fills the template: createRoute("movie") gives "catalog/movie", the same string as
         * Movies.route, so it matches TopLevelRoutes. Changing this pattern means changing Movies
         * and Tv too.
         */
        fun createRoute(media: String): String = "catalog/$media"
    }

    /** Movies catalog: the [Catalog] route with movie type. */
    data object Movies : Destination("catalog/movie")

    /** TV catalog: the [Catalog] route with tv type. */
    data object Tv : Destination("catalog/tv")

    /** Anime catalog */
    data object Anime : Destination("anime")

    /** Media details screen */
    data object Details : Destination("details/{media}/{id}") {
        const val ARG_MEDIA = "media"
        const val ARG_ID = "id"

        /**
         * Values go into the path unescaped, so media must not contain "/". For example,
         * createRoute("tv", 42) gives "details/tv/42".
         */
        fun createRoute(media: String, id: Int): String =
            "details/$media/$id"
    }

    /** My Watchlist screen */
    data object Watchlist : Destination("watchlist")
}
