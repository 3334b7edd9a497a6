/*
 * Wraps the repository's now-playing query as a suspend function from a coroutine scope to a list
 * of titles.
 */
package com.dalmetix.mobile.ui.screens.home

import com.dalmetix.mobile.data.model.Title

import kotlinx.coroutines.CoroutineScope

internal class NowPlayingLoader(
    private val viewModel: HomeViewModel
) : suspend (CoroutineScope) -> List<Title> {
    override suspend fun invoke(scope: CoroutineScope): List<Title> = viewModel.repository.nowPlaying()
}
