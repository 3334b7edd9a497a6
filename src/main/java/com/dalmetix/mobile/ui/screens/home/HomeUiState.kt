/*
 * Holds one immutable snapshot of everything the home screen shows: loading and error status, kids
 * mode, a hero carousel with its details and list flag, and the titled rows of content.
 */
package com.dalmetix.mobile.ui.screens.home

import com.dalmetix.mobile.data.model.SavedTitle
import com.dalmetix.mobile.data.model.Title
import com.dalmetix.mobile.data.model.TitleDetails

/**
 * Defaults describe the state before anything loads: isLoading is true, there is no error, every
 * row is empty and heroIndex points at 0.
 */
data class HomeUiState(
    val isLoading: Boolean = true,
    val error: String? = null,
    val kidsMode: Boolean = false,
    val heroes: List<Title> = emptyList(),
    val heroIndex: Int = 0,
    val heroDetails: TitleDetails? = null,
    val heroInList: Boolean = false,
    val continueWatching: List<SavedTitle> = emptyList(),
    val topPhilippines: List<Title> = emptyList(),
    val becauseYouWatchedHeading: String? = null,
    val becauseYouWatched: List<Title> = emptyList(),
    val comingSoon: List<Title> = emptyList(),
    val trendingMovies: List<Title> = emptyList(),
    val popularTv: List<Title> = emptyList(),
    val kdrama: List<Title> = emptyList(),
    val trendingAnime: List<Title> = emptyList(),
    val disney: List<Title> = emptyList(),
    val popularMovies: List<Title> = emptyList(),
    val nowPlaying: List<Title> = emptyList(),
    val topRated: List<Title> = emptyList(),
    val onTheAir: List<Title> = emptyList(),
) {
    /**
     * Computed on each read rather than stored; getOrNull gives null instead of throwing when
     * heroes is empty or heroIndex is out of range, e.g. heroIndex 3 with two heroes.
     */
    val hero: Title? get() = heroes.getOrNull(heroIndex)
}
