/*
 * Holds the trailer screen state, which starts out loading with no clips and no error.
 */
package com.dalmetix.mobile.ui.screens.trailers

import com.dalmetix.mobile.data.model.TrailerClip

data class TrailersUiState(
    val clips: List<TrailerClip> = emptyList(),
    val isLoading: Boolean = true,
    val isLoadingMore: Boolean = false,
    val error: String? = null,
)
