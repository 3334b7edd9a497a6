package com.dalmetix.mobile.ui.navigation

/**
 * The set of "top-level" routes.
 *
 * Home · Trailers · Movies · TV Shows · Anime · Watchlist
 */
val TopLevelRoutes = setOf(
    Destination.Home.route,
    Destination.Trailers.route,
    Destination.Movies.route,
    Destination.Tv.route,
    Destination.Anime.route,
    Destination.Watchlist.route
)
