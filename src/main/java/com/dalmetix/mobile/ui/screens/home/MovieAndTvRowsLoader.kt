package com.dalmetix.mobile.ui.screens.home

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/** Fetches the movie and TV rows in parallel and publishes them in a single state update. */
internal class MovieAndTvRowsLoader(
    private val viewModel: HomeViewModel,
    private val kids: Boolean,
) {

    suspend fun load(scope: CoroutineScope) {
        // All six requests start before any await, so they run concurrently and the total wait is
        // roughly that of the slowest one.
        val movies = scope.async { viewModel.repository.trending("movie") }
        val tv = scope.async { PopularTvLoader(viewModel)(scope) }
        val popularMovies = scope.async { PopularMoviesLoader(viewModel)(scope) }
        val nowPlaying = scope.async { NowPlayingLoader(viewModel)(scope) }
        val topRated = scope.async { TopRatedMoviesLoader(viewModel)(scope) }
        val onTheAir = scope.async { OnTheAirLoader(viewModel)(scope) }

        // If any request throws, await rethrows and no state is published, so rails never appear
        // half-loaded.
        val trendingRows = movies.await()
        val tvRows = tv.await()
        val popularMovieRows = popularMovies.await()
        val playingRows = nowPlaying.await()
        val topRatedRows = topRated.await()
        val onAirRows = onTheAir.await()
        // Only these rows change; the hero and the other rows keep what loadRows gave them.
        viewModel._uiState.value = viewModel._uiState.value.copy(
            kidsMode = kids,
            trendingMovies = trendingRows,
            popularTv = tvRows,
            popularMovies = popularMovieRows,
            nowPlaying = playingRows,
            topRated = topRatedRows,
            onTheAir = onAirRows,
        )
    }
}
