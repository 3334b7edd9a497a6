/*
 * Screen state for a title's details: loading flag, error message, loaded details, saved and
 * reminder flags, and the selected season, episode and episode list.
 */
package com.dalmetix.mobile.ui.screens.details

import com.dalmetix.mobile.data.model.Episode
import com.dalmetix.mobile.data.model.TitleDetails

data class DetailsUiState(
    val isLoading: Boolean = true,
    val error: String? = null,
    val details: TitleDetails? = null,
    val saved: Boolean = false,
    val reminded: Boolean = false,
    val season: Int = 1,
    val episode: Int = 1,
    val episodes: List<Episode> = emptyList()
)
