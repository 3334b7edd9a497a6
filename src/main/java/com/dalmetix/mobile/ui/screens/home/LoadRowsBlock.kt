package com.dalmetix.mobile.ui.screens.home

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/** Fetches all home rails in parallel and publishes them in a single state update. */
private class LoadRowsBlock(
    private val viewModel: HomeViewModel,
    private val kids: Boolean,
) {

    suspend fun load(scope: CoroutineScope) {
        val viewModel = viewModel
        // All six requests start before any await, so they run concurrently and the total wait is
        // roughly that of the slowest one.
        val movies = scope.async { viewModel.repository.trending("movie") }
        val tv = scope.async { viewModel.popularTv() }
        val popularMovies = scope.async { viewModel.popular() }
        val nowPlaying = scope.async { viewModel.nowPlaying() }
        val topRated = scope.async { viewModel.topRated() }
        val onTheAir = scope.async { viewModel.onTheAir() }

        // If any request throws, await rethrows and no state is published, so rails never appear
        // half-loaded.
        val m = movies.await()
        // Hero holds at most the first eight trending movies; a list of three yields three.
        val hero = m.take(8)
        val old = viewModel._uiState.value
        val tvRows = tv.await()
        val popularMoveRows = popularMovies.await()
        val playingRows = nowPlaying.await()
        val topRatedRows = topRated.await()
        val onAirRows = onTheAir.await()
        // Rows not loaded here are cleared; the hero selection starts over at the first item.
        viewModel._uiState.value = old.copy(
            loading = false,
            kids = kids,
            hero = hero,
            heroIndex = 0,
            heroDetails = null,
            continueWatching = emptyList(),
            selectedCategory = null,
            categories = emptyList(),
            myList = emptyList(),
            moviesTrending = m,
            tv = tvRows,
            anime = emptyList(),
            kdrama = emptyList(),
            documentaries = emptyList(),
            popularMovies = popularMoveRows,
            nowPlaying = playingRows,
            topRated = topRatedRows,
            onTheAir = onAirRows,
        )
        // With no trending movies there is no hero, and hero metadata is not requested.
        val heroTarget = hero.firstOrNull()
        if (heroTarget != null) viewModel.refreshHeroMeta(heroTarget)
    }
}
