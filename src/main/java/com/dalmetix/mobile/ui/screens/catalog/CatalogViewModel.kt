/*
 * Drives the catalog screen for one media kind, exposing genres, a hero carousel and title shelves
 * as a single CatalogUiState flow. load() runs whenever the active profile's id or kids flag
 * changes or a different genre is picked. It resets the state, then builds either a trending view
 * or a genre view, and loadMore() appends later discover pages to a genre view as extra shelves. A
 * generation counter shared by load() and loadMore() drops results from superseded loads. A ticker
 * rotates the hero every seven seconds, and each hero change starts a details fetch whose result
 * is kept only if that hero is still shown.
 */
package com.dalmetix.mobile.ui.screens.catalog

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.dalmetix.mobile.data.model.CatalogHero
import com.dalmetix.mobile.data.model.CatalogShelf
import com.dalmetix.mobile.data.model.Title
import com.dalmetix.mobile.data.remote.userFacingMessage
import com.dalmetix.mobile.data.repository.DalmetixRepository
import com.dalmetix.mobile.data.repository.genreCatalogShelves
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The media value is passed to the genre, trending, browse and discover calls, while hero details
 * use each title's own media.
 */
class CatalogViewModel(
    private val repository: DalmetixRepository,
    private val media: String,
) : ViewModel() {
    private val _uiState = MutableStateFlow(CatalogUiState())
    val uiState: StateFlow<CatalogUiState> = _uiState.asStateFlow()
    // Bumped at the start of every load() so a slow loader from a previous
    // genre/profile can't overwrite the freshly selected one.
    private var loadGeneration = 0

    init {
        viewModelScope.launch {
            // Mapping to an (id, isKids) pair means profile changes that touch neither value
            // trigger no reload. load() launches its own coroutine and returns at once, so stale
            // work is discarded by loadGeneration, not by collectLatest's cancellation.
            repository.preferences.activeProfileFlow
                .map { profile -> profile?.id to (profile?.isKids == true) }
                .distinctUntilChanged()
                .collectLatest { load() }
        }
        // Auto-rotate the hero carousel every 7s, reading the current state on each tick.
        viewModelScope.launch {
            while (isActive) {
                delay(7_000)
                val state = _uiState.value
                // Single-hero or loading states are skipped. With 3 heroes at index 2, (2 + 1) % 3
                // = 0 wraps back to the first slide.
                if (state.heroes.size > 1 && !state.isLoading) {
                    selectHero((state.heroIndex + 1) % state.heroes.size)
                }
            }
        }
    }

    fun selectGenre(genreId: Int?) {
        // Re-selecting the current genre is ignored, unless a load is still running, in which case
        // the load restarts.
        if (_uiState.value.selectedGenreId == genreId && !_uiState.value.isLoading) return
        _uiState.value = _uiState.value.copy(selectedGenreId = genreId)
        load()
    }

    fun selectHero(index: Int) {
        val state = _uiState.value
        if (state.heroes.isEmpty()) return
        // An out-of-range index is clamped, so 10 with 3 heroes becomes 2 and -1 becomes 0.
        val safe = index.coerceIn(0, state.heroes.lastIndex)
        _uiState.value = state.copy(heroIndex = safe)
        refreshHeroMeta(state.heroes[safe])
    }

    /** Fetches the details of the given hero's title and stores them while that hero is still shown. */
    private fun refreshHeroMeta(hero: CatalogHero) {
        viewModelScope.launch {
            // A failed fetch yields null, which clears heroDetails if the hero is still current.
            val details = runCatching { repository.details(hero.title.media, hero.title.id) }.getOrNull()
            // Only commit if the slide hasn't moved on while we were fetching.
            val current = _uiState.value.hero ?: return@launch
            if (current.title.id == hero.title.id && current.title.media == hero.title.media) {
                _uiState.value = _uiState.value.copy(heroDetails = details)
            }
        }
    }

    fun load() {
        // Pre-incrementing makes this call's number the current one, so every earlier load or
        // loadMore coroutine fails its generation check.
        val generation = ++loadGeneration
        viewModelScope.launch {
            // This is read inside the coroutine, so it sees the id that selectGenre stored just
            // before calling load().
            val selectedGenre = _uiState.value.selectedGenreId
            _uiState.value = _uiState.value.copy(
                isLoading = true,
                // A page still loading for the last load is dropped, so paging starts over too.
                loadingMore = false,
                heroes = emptyList(),
                heroIndex = 0,
                heroDetails = null,
                shelves = emptyList(),
                morePage = 1,
                moreTotal = 1,
                error = null,
            )
            try {
                // Genre list is independent; keep the last good one rather than
                // failing the whole catalog if the endpoint hiccups.
                val rails = runCatching { repository.genres(media) }.getOrElse { _uiState.value.genres }
                if (generation != loadGeneration) return@launch
                val selected = rails.firstOrNull { it.id == selectedGenre }
                // A null selection covers both "no genre chosen" and "chosen id not in the fetched
                // rails". Either way the trending view is shown and selectedGenreId is reset to
                // null.
                if (selected == null) {
                    val trendingTitles = runCatching { repository.trending(media) }.getOrElse { emptyList() }
                    // Unlike trending, a failure here is not caught locally, so it reaches the
                    // catch block and sets an error.
                    val shelves = repository.catalogBrowseShelves(media)
                    if (generation != loadGeneration) return@launch
                    val base = trendingTitles.ifEmpty { shelves.firstOrNull()?.titles.orEmpty() }
                    val heroes = pickHeroTitles(base).map { CatalogHero(it, "TRENDING NOW") }
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        genres = rails,
                        selectedGenreId = null,
                        shelves = shelves,
                        heroes = heroes,
                        morePage = 1,
                        moreTotal = 1,
                    )
                } else {
                    // paged carries the page and totalPages that loadMore() continues from.
                    val (heroes, shelves, paged) = repository.genreCatalogShelves(media, selected)
                    if (generation != loadGeneration) return@launch
                    // Heroes are picked from the genre's own shelves when the repository supplies
                    // none.
                    val fallbackHeroes = if (heroes.isEmpty()) pickFallbackHeroes(shelves) else heroes
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        genres = rails,
                        selectedGenreId = selected.id,
                        shelves = shelves,
                        heroes = fallbackHeroes,
                        morePage = paged.page,
                        moreTotal = paged.totalPages,
                    )
                }
                // This is reached only if this generation committed its result. It starts the
                // details fetch for the first hero shown.
                _uiState.value.hero?.let { refreshHeroMeta(it) }
            } catch (error: Exception) {
                // A stale load's failure is dropped so it cannot put an error on a newer load's
                // state.
                if (generation != loadGeneration) return@launch
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    error = error.userFacingMessage(),
                )
            }
        }
    }

    fun loadMore() {
        val state = _uiState.value
        val genre = state.selectedGenre ?: return
        // For example, with morePage 3 and moreTotal 3 no further request is made.
        if (state.isLoading || state.loadingMore || state.morePage >= state.moreTotal) return
        // The counter is captured without incrementing, so a load() started meanwhile makes this
        // page's result be discarded.
        val generation = loadGeneration
        viewModelScope.launch {
            _uiState.value = state.copy(loadingMore = true)
            try {
                val next = state.morePage + 1
                val paged = repository.discoverPage(media, genre.id, next)
                if (generation != loadGeneration) return@launch
                // Titles are keyed by media and id, so a result already on any shelf, such as one
                // with the same media and id 12, is filtered out.
                val seen = _uiState.value.shelves
                    .flatMap { shelf -> shelf.titles.map { "${it.media}-${it.id}" } }
                    .toSet()
                val fresh = paged.results.filter { "${it.media}-${it.id}" !in seen }
                _uiState.value = _uiState.value.copy(
                    loadingMore = false,
                    shelves = _uiState.value.shelves + listOfNotNull(fresh.takeIf { it.isNotEmpty() }?.let { CatalogShelf(heading = "More ${genre.name}", titles = it, key = "more-${genre.id}-$next", genreId = genre.id) }),
                    morePage = paged.page,
                    moreTotal = paged.totalPages,
                )
            } catch (error: Exception) {
                if (generation != loadGeneration) return@launch
                _uiState.value = _uiState.value.copy(
                    loadingMore = false,
                    error = error.userFacingMessage(),
                )
            }
        }
    }

    /**
     * Titles with a backdrop are preferred, and all titles are used only if none has one. At most
     * 8 are taken: 3 of 10 with backdrops give 3 heroes, and 0 of 10 give the first 8.
     */
    private fun pickHeroTitles(titles: List<Title>): List<Title> =
        titles.filter { !it.backdropUrl.isNullOrBlank() }.ifEmpty { titles }.take(8)

    private fun pickFallbackHeroes(shelves: List<CatalogShelf>): List<CatalogHero> =
        pickHeroTitles(shelves.flatMap { it.titles }.distinctBy { "${it.media}-${it.id}" })
            .map { CatalogHero(it, "TRENDING NOW") }

    companion object {
        /**
         * Supplies the repository and media through the lifecycle factory, since the constructor
         * needs both.
         */
        fun factory(repository: DalmetixRepository, media: String): ViewModelProvider.Factory =
            viewModelFactory { initializer { CatalogViewModel(repository, media) } }
    }
}
