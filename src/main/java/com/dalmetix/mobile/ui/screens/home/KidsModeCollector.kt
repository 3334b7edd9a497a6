/*
 * Stores each emitted kids flag in the home UI state, then triggers a row reload on the view
 * model.
 */
package com.dalmetix.mobile.ui.screens.home

import kotlinx.coroutines.flow.FlowCollector

internal class KidsModeCollector(
    private val viewModel: HomeViewModel
) : FlowCollector<Pair<String?, Boolean>> {
    override suspend fun emit(pair: Pair<String?, Boolean>) {
        val isKids = pair.second
        // The profile id in pair.first is ignored here.
        viewModel._uiState.value = viewModel._uiState.value.copy(kidsMode = isKids)
        viewModel.loadRows()
    }
}
