/*
 * Wraps the repository's top-rated query for the "movie" type as a suspend loader that returns a
 * list of titles.
 */
package com.dalmetix.mobile.ui.screens.home

import com.dalmetix.mobile.data.model.Title

import kotlinx.coroutines.CoroutineScope

internal class TopRatedMoviesLoader(
    private val viewModel: HomeViewModel
) : suspend (CoroutineScope) -> List<Title> {
    override suspend fun invoke(scope: CoroutineScope): List<Title> = viewModel.repository.topRated("movie")
}
