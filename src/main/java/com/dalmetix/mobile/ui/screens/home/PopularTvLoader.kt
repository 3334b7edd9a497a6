/*
 * Wraps the repository's popular query for the "tv" type as a suspend loader returning a list of
 * titles.
 */
package com.dalmetix.mobile.ui.screens.home

import com.dalmetix.mobile.data.model.Title

import kotlinx.coroutines.CoroutineScope

internal class PopularTvLoader(
    private val viewModel: HomeViewModel
) : suspend (CoroutineScope) -> List<Title> {
    override suspend fun invoke(scope: CoroutineScope): List<Title> = viewModel.repository.popular("tv")
}
