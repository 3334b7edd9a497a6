/*
 * Keeps the anime browse screen in one StateFlow. It reloads when the active profile's id or kids
 * flag changes, and when the user switches shelf. load() clears the state, then fetches either the
 * browse shelves or page 1 of the selected shelf, picks up to eight heroes and requests details
 * for the first one. loadMore() appends later pages as extra rows. A background loop rotates the
 * hero every seven seconds. A generation counter makes stale responses drop their results.
 */
package com.dalmetix.mobile.ui.screens.anime

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.dalmetix.mobile.data.model.CatalogHero
import com.dalmetix.mobile.data.model.CatalogShelf
import com.dalmetix.mobile.data.model.Title
import com.dalmetix.mobile.data.remote.AnimeShelf
import com.dalmetix.mobile.data.remote.userFacingMessage
import com.dalmetix.mobile.data.repository.DalmetixRepository
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/** Loads the anime catalog from the repository and owns hero auto-advance. */
class AnimeViewModel(
    private val repository: DalmetixRepository,
) : ViewModel() {
    /**
     * Every update copies the current value, so fields not named in a copy keep their previous
     * values.
     */
    private val _uiState = MutableStateFlow(AnimeUiState())
    val uiState: StateFlow<AnimeUiState> = _uiState.asStateFlow()

    // Bumps on every shelf switch / reload; a response only commits when its
    // generation is still current, so a slow tab-A load can never clobber the
    // shelves of tab B the user already moved on to.
    private var loadGeneration = 0

    init {
        viewModelScope.launch {
            // Mapping to the (id, kids) pair plus distinctUntilChanged means only those two
            // profile fields trigger a reload.
            repository.preferences.activeProfileFlow
                .map { it?.id to (it?.isKids == true) }
                .distinctUntilChanged()
                .collectLatest { load() }
        }
        // Hero auto-advance with round-robin.
        viewModelScope.launch {
            // The loop stops when viewModelScope is cancelled, because delay is cancellable.
            while (isActive) {
                delay(7_000L)
                val current = _uiState.value
                // Rotation is skipped with one or zero heroes, or while loading. With 3 heroes at
                // index 2, the next index is (2+1)%3 = 0.
                if (current.heroes.size > 1 && !current.isLoading) {
                    selectHero((current.heroIndex + 1) % current.heroes.size)
                }
            }
        }
    }

    fun selectShelf(shelf: AnimeShelf?) {
        // Re-selecting the shown shelf does nothing once it has loaded. While a load is still
        // running, it restarts the load instead.
        if (_uiState.value.selectedShelf == shelf && !_uiState.value.isLoading) return
        _uiState.value = _uiState.value.copy(selectedShelf = shelf)
        load()
    }

    fun selectHero(index: Int) {
        val heroes = _uiState.value.heroes
        if (heroes.isEmpty()) return
        // Out-of-range indexes are clamped. Index 10 with 8 heroes becomes 7.
        val safe = index.coerceIn(0, heroes.lastIndex)
        _uiState.value = _uiState.value.copy(heroIndex = safe)
        refreshHeroMeta(heroes[safe])
    }

    fun load() {
        // The generation is taken before launching, so any later load() call makes this one stale.
        val generation = ++loadGeneration
        viewModelScope.launch {
            val shelf = _uiState.value.selectedShelf
            // The reset clears the old rows immediately, so the previous shelf's content is not
            // shown under the spinner.
            _uiState.value = _uiState.value.copy(
                isLoading = true,
                shelves = emptyList(),
                heroes = emptyList(),
                heroIndex = 0,
                heroDetails = null,
                morePage = 1,
                moreTotal = 1,
                error = null,
            )
            try {
                if (shelf == null) {
                    val shelves = repository.animeBrowseShelves()
                    // The generation is rechecked after the suspending fetch, because another load
                    // may have started meanwhile.
                    if (generation != loadGeneration) return@launch
                    // In browse mode, heroes come only from the first shelf.
                    val heroes = pickHeroes(shelves.firstOrNull()?.titles.orEmpty())
                        .map { CatalogHero(it, "TRENDING NOW") }
                    _uiState.value = _uiState.value.copy(
                        isLoading = false, shelves = shelves, selectedShelf = null, heroes = heroes,
                    )
                } else {
                    val page = repository.animePage(shelf, 1)
                    if (generation != loadGeneration) return@launch
                    val label = shelfLabel(shelf)
                    val heroes = pickHeroes(page.results).map { CatalogHero(it, label.uppercase()) }
                    // An empty first page yields no rows and no heroes. The "-1" key follows the
                    // same page-number scheme loadMore uses, such as "Popular-2".
                    val rows = if (page.results.isEmpty()) emptyList() else
                        listOf(CatalogShelf(label, page.results, key = "${shelf.name}-1"))
                    _uiState.value = _uiState.value.copy(
                        isLoading = false, shelves = rows, selectedShelf = shelf,
                        heroes = heroes, morePage = page.page, moreTotal = page.totalPages,
                    )
                }
                // Details are requested for the hero at index 0, which the reset made current.
                _uiState.value.hero?.let { refreshHeroMeta(it) }
            } catch (e: Exception) {
                // Errors from a superseded load are dropped so they cannot overwrite newer
                // content.
                if (generation != loadGeneration) return@launch
                _uiState.value = _uiState.value.copy(isLoading = false, error = e.userFacingMessage())
            }
        }
    }

    /** Appends the next page of the selected shelf as an extra row of unseen titles. */
    fun loadMore() {
        val snapshot = _uiState.value
        val shelf = snapshot.selectedShelf ?: return
        // Paging needs a selected shelf, no request in flight, and pages left. For example,
        // morePage 3 with moreTotal 3 returns here.
        if (snapshot.isLoading || snapshot.loadingMore || snapshot.morePage >= snapshot.moreTotal) return
        // The current generation is read without incrementing it, so a load() started during this
        // request invalidates the page.
        val generation = loadGeneration
        viewModelScope.launch {
            // Setting loadingMore makes later calls return at the guard until this page finishes.
            _uiState.value = snapshot.copy(loadingMore = true)
            try {
                val next = snapshot.morePage + 1
                val page = repository.animePage(shelf, next)
                if (generation != loadGeneration) return@launch
                fun key(shelf: CatalogShelf) =
                    shelf.titles.map { "${it.media}-${it.id}" }
                // Titles are deduplicated by media and id across all rows. If every result is
                // already shown, no row is added, but morePage still advances.
                val seen = _uiState.value.shelves.flatMap { key(it) }.toSet()
                val fresh = page.results.filter { "${it.media}-${it.id}" !in seen }
                _uiState.value = _uiState.value.copy(
                    loadingMore = false,
                    shelves = _uiState.value.shelves + listOfNotNull(fresh.takeIf { f -> f.isNotEmpty() }?.let { f ->
                        CatalogShelf("More ${shelfLabel(shelf)}", f, key = "${shelf.name}-$next")
                    }),
                    morePage = page.page,
                    moreTotal = page.totalPages,
                )
            } catch (e: Exception) {
                if (generation != loadGeneration) return@launch
                _uiState.value = _uiState.value.copy(loadingMore = false, error = e.userFacingMessage())
            }
        }
    }

    /** Best-effort details for the current hero; silent when unavailable. */
    private fun refreshHeroMeta(hero: CatalogHero) {
        viewModelScope.launch {
            // Any failure becomes null details, which clears heroDetails.
            val details = runCatching { repository.details(hero.title.media, hero.title.id) }.getOrNull()
            val current = _uiState.value.hero ?: return@launch
            // Results are committed only if this hero is still the shown one, since auto-advance
            // or a tap may have moved on.
            if (current.title.id == hero.title.id && current.title.media == hero.title.media) {
                _uiState.value = _uiState.value.copy(heroDetails = details)
            }
        }
    }

    // Released titles, preferring those with a backdrop; at most eight.
    private fun pickHeroes(titles: List<Title>): List<Title> =
        titles
            .filter { it.isReleased }
            .let { released -> released.filter { !it.backdropUrl.isNullOrBlank() }.ifEmpty { released } }
            .take(8)

    companion object {
        // Builds the view model with the given repository for use with ViewModelProvider.
        fun factory(repository: DalmetixRepository): ViewModelProvider.Factory =
            viewModelFactory {
                initializer {
                    AnimeViewModel(repository)
                }
            }
    }
}

/**
 * Supplies row titles, the "More …" rows and the uppercased hero tags, for example Season becomes
 * "THIS SEASON". The when has no else branch, so it must list every AnimeShelf value to compile.
 */
fun shelfLabel(shelf: AnimeShelf): String = when (shelf) {
    AnimeShelf.Trending -> "Trending"
    AnimeShelf.Season -> "This season"
    AnimeShelf.Popular -> "Popular"
    AnimeShelf.Movies -> "Movies"
}
