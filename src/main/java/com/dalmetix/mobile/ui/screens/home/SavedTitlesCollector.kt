package com.dalmetix.mobile.ui.screens.home

import com.dalmetix.mobile.data.model.SavedTitle

import kotlinx.coroutines.flow.FlowCollector

internal class SavedTitlesCollector(
    private val viewModel: HomeViewModel
) : FlowCollector<List<SavedTitle>> {
    override suspend fun emit(value: List<SavedTitle>) {
        // Replaces only continueWatching; each emission overwrites the previous list, even an empty
        // one.
        viewModel._uiState.value =
            viewModel._uiState.value.copy(continueWatching = value)
    }
}
