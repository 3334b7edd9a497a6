/*
 * Keeps the search screen's state in one StateFlow and turns typed queries into paged repository
 * searches. Each edit goes through onQueryChange, which cancels the pending job and starts a fresh
 * search after a pause. loadMore reuses the same job slot to append later pages. The recent list
 * comes from the preferences flow and survives query resets, so writes to recents only reach the
 * screen through that flow.
 */
package com.dalmetix.mobile.ui.screens.search

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.dalmetix.mobile.data.remote.userFacingMessage
import com.dalmetix.mobile.data.repository.DalmetixRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class SearchViewModel(private val repository: DalmetixRepository) : ViewModel() {
    private val _uiState = MutableStateFlow(SearchUiState())
    val uiState: StateFlow<SearchUiState> = _uiState.asStateFlow()
    /**
     * Holds the latest search or page-load job so that the next query can cancel it.
     */
    private var searchJob: Job? = null

    init {
        viewModelScope.launch {
            // Each emission replaces only the recent field, so it can arrive at any time without
            // disturbing results.
            repository.preferences.recentSearchesFlow.collect { recent ->
                _uiState.value = _uiState.value.copy(recent = recent)
            }
        }
    }

    fun onQueryChange(query: String) {
        val previousRecent = _uiState.value.recent
        _uiState.value = _uiState.value.copy(query = query)
        searchJob?.cancel()
        if (query.isBlank()) {
            // Builds a fresh state instead of copying, so old results, paging and errors are
            // dropped while the recent list saved above is kept.
            _uiState.value = SearchUiState(query = "", recent = previousRecent)
            return
        }
        searchJob = viewModelScope.launch {
            // Debounce typing before hitting the network
            delay(350)
            _uiState.value = _uiState.value.copy(
                isLoading = true,
                loadingMore = false,
                results = emptyList(),
                page = 0,
                totalPages = 1,
                error = null,
            )
            try {
                val result = repository.search(query, 1)
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    results = result.results,
                    page = result.page,
                    totalPages = result.totalPages,
                )
            } catch (exception: Exception) {
                _uiState.value = _uiState.value.copy(isLoading = false, error = exception.userFacingMessage())
            }
        }
    }

    fun rememberCurrentQuery() {
        val query = _uiState.value.query
        // Saves the query as read at call time, because the coroutine may run after further
        // typing.
        viewModelScope.launch { repository.preferences.rememberSearch(query) }
    }

    fun loadMore() {
        val state = _uiState.value
        // Stops when there is no query, a request is in flight, or the last page is shown, for
        // example page 3 of totalPages 3.
        if (state.query.isBlank() || state.isLoading || state.loadingMore || state.page >= state.totalPages) return
        // Kept as the search job, so a new query cancels a page still loading for the old one.
        searchJob = viewModelScope.launch {
            _uiState.value = state.copy(loadingMore = true, error = null)
            try {
                val result = repository.search(state.query, state.page + 1)
                // Skip titles already shown, keyed by media type and id
                val seen = _uiState.value.results.map { "${it.media}-${it.id}" }.toSet()
                _uiState.value = _uiState.value.copy(
                    loadingMore = false,
                    results = _uiState.value.results + result.results.filterNot { "${it.media}-${it.id}" in seen },
                    page = result.page,
                    totalPages = result.totalPages,
                )
            } catch (exception: Exception) {
                _uiState.value = _uiState.value.copy(loadingMore = false, error = exception.userFacingMessage())
            }
        }
    }

    fun removeRecent(query: String) {
        viewModelScope.launch { repository.preferences.removeRecentSearch(query) }
    }

    fun clearRecent() {
        viewModelScope.launch { repository.preferences.clearRecentSearches() }
    }

    companion object {
        fun factory(repository: DalmetixRepository): ViewModelProvider.Factory =
            viewModelFactory { initializer { SearchViewModel(repository) } }
    }
}
