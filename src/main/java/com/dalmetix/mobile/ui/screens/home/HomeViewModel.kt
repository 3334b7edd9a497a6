/*
 * Drives the home screen by keeping one state object in a MutableStateFlow that the UI reads
 * through a read-only StateFlow. On creation it starts three coroutines: one collects the saved
 * "continue" titles, one reacts to changes in the active profile, and one advances the hero
 * carousel. loadRows first reads the kids flag once and fills the hero list with either kid-safe
 * picks or trending titles. It then loads the movie and TV rows and, outside kids mode, six more
 * rows. selectHero and refreshHeroMeta then fetch details and watchlist status for the chosen hero
 * in the background.
 */
package com.dalmetix.mobile.ui.screens.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.dalmetix.mobile.data.model.SavedTitle
import com.dalmetix.mobile.data.model.Title
import com.dalmetix.mobile.data.remote.userFacingMessage
import com.dalmetix.mobile.data.repository.DalmetixRepository
import kotlinx.coroutines.delay
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged

class HomeViewModel(
    internal val repository: DalmetixRepository,
) : ViewModel() {
    /**
     * Every write copies the current value and replaces only the named fields, so updates from
     * separate coroutines leave each other's fields intact.
     */
    internal val _uiState = MutableStateFlow(HomeUiState())
    val uiState: StateFlow<HomeUiState> = _uiState.asStateFlow()
    init {
        viewModelScope.launch {
            repository.preferences.continueFlow.collect(SavedTitlesCollector(this@HomeViewModel))
        }
        viewModelScope.launch {
            // Rows reload only when the active profile id or its kids flag changes. Other edits to
            // the same profile do not refetch.
            ProfileKidsMappedFlow(repository.preferences.activeProfileFlow)
                .distinctUntilChanged()
                .collect(KidsModeCollector(this@HomeViewModel))
        }
        // Auto-advance the hero carousel every 7 seconds.
        viewModelScope.launch {
            while (isActive) {
                delay(7_000)
                val s = _uiState.value
                // With three heroes at index 2, the next index is (2 + 1) % 3 = 0, so the carousel
                // wraps to the first hero. It does not move during a load or with a single hero.
                if (s.heroes.size > 1 && !s.isLoading) {
                    selectHero((s.heroIndex + 1) % s.heroes.size)
                }
            }
        }
    }

    fun selectHero(index: Int) {
        val heroes = _uiState.value.heroes
        // This return is needed because coerceIn(0, -1) on an empty list would throw.
        if (heroes.isEmpty()) return
        // For example, with three heroes an index of 5 becomes 2 and an index of -1 becomes 0.
        val clamped = index.coerceIn(0, heroes.lastIndex)
        _uiState.value = _uiState.value.copy(heroIndex = clamped)
        // heroDetails and heroInList keep the previous hero's values until this background fetch
        // writes new ones.
        refreshHeroMeta(heroes[clamped])
    }

    fun toggleHeroWatchlist() {
        val hero = _uiState.value.hero ?: return
        viewModelScope.launch {
            val saved = repository.preferences.toggleWatchlist(
                SavedTitle(
                    hero.id,
                    hero.media,
                    hero.name,
                    hero.posterUrl,
                    hero.year,
                ),
            )
            // The in-list flag is set from the value that toggleWatchlist returns, not by flipping
            // the old flag.
            _uiState.value = _uiState.value.copy(heroInList = saved)
        }
    }

    internal fun refreshHeroMeta(title: Title) {
        viewModelScope.launch {
            // A failed details fetch gives null details, but the saved flag is still looked up.
            val details = runCatching { repository.details(title.media, title.id) }.getOrNull()
            val saved = repository.preferences.isSaved(title.media, title.id)
            // If the hero changed before the fetch finished, for example through a carousel tick,
            // the result is dropped. Both id and media must match.
            if (_uiState.value.hero?.id == title.id && _uiState.value.hero?.media == title.media) {
                _uiState.value = _uiState.value.copy(heroDetails = details, heroInList = saved)
            }
        }
    }

    fun loadRows() {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)
            try {
                // The kids flag is read once, so every row in this load uses the same mode.
                val kidsMode = repository.kidsMode()
                coroutineScope {
                    val heroItems = if (kidsMode) {
                        repository.kidsHero()
                    } else {
                        repository.trending()
                    }
                    // The hero selection resets to the first item, and its details and list flag
                    // are cleared until refreshHeroMeta fills them.
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        kidsMode = kidsMode,
                        heroes = heroItems,
                        heroDetails = null,
                        heroIndex = 0,
                        heroInList = false,
                    )
                    heroItems.firstOrNull()?.let { refreshHeroMeta(it) }
                }
                // The movie and TV rows, kid-safe in kids mode; these fail together, without
                // taking the hero or the other rows with them.
                runCatching { coroutineScope { MovieAndTvRowsLoader(this@HomeViewModel, kidsMode).load(this) } }
                // In kids mode the remaining rows are not fetched and keep whatever values they
                // already had.
                if (kidsMode) {
                    return@launch
                }

                // These six rows are fetched one after another. A failed row becomes an empty
                // list, or a null heading for becauseYouWatched, and the others are unaffected.
                val topPhilippines = runCatching { repository.topPhilippines() }.getOrDefault(emptyList())
                val becauseWatched = runCatching { repository.becauseYouWatched() }.getOrNull()
                val comingSoon = runCatching { repository.comingSoon() }.getOrDefault(emptyList())
                val kdrama = runCatching { repository.kdramaTitles() }.getOrDefault(emptyList())
                val anime = runCatching { repository.trendingAnime() }.getOrDefault(emptyList())
                val disney = runCatching { repository.disneyTitles() }.getOrDefault(emptyList())

                _uiState.value = _uiState.value.copy(
                    topPhilippines = topPhilippines,
                    becauseYouWatchedHeading = becauseWatched?.first,
                    becauseYouWatched = becauseWatched?.second ?: emptyList(),
                    comingSoon = comingSoon,
                    kdrama = kdrama,
                    trendingAnime = anime,
                    disney = disney,
                )
            } catch (error: Exception) {
                // Only failures from the kids-flag read or the hero fetch reach this branch,
                // because every later fetch catches its own errors.
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    error = error.userFacingMessage(),
                )
            }
        }
    }

    companion object {
        /**
         * Each HomeViewModel the factory creates receives the same repository instance.
         */
        fun factory(repository: DalmetixRepository): ViewModelProvider.Factory =
            viewModelFactory {
                initializer {
                    HomeViewModel(repository)
                }
            }
    }
}
