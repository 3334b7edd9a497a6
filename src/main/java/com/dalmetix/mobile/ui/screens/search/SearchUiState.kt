/*
 * Holds one immutable snapshot of the search screen: query, loading flags, results, recent
 * queries, paging position and an optional error.
 */
package com.dalmetix.mobile.ui.screens.search

import com.dalmetix.mobile.data.model.Title

data class SearchUiState(
    val query: String = "",
    val isLoading: Boolean = false,
    val loadingMore: Boolean = false,
    val results: List<Title> = emptyList(),
    val recent: List<String> = emptyList(),
    val page: Int = 0,
    val totalPages: Int = 1,
    val error: String? = null,
)
