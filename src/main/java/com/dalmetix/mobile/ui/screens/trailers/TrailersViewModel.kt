package com.dalmetix.mobile.ui.screens.trailers

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.dalmetix.mobile.data.model.Title
import com.dalmetix.mobile.data.model.TrailerClip
import com.dalmetix.mobile.data.remote.userFacingMessage
import com.dalmetix.mobile.data.repository.DalmetixRepository
import com.dalmetix.mobile.data.repository.trailerCandidatePage
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/** Drives the Trailers tab: builds a reel of trailer clips. The candidate pool is refilled by
 *  paging more catalog pages as the user scrolls, de-duplicated by title so the reel keeps going. */
class TrailersViewModel(private val repository: DalmetixRepository) : ViewModel() {
    private val _uiState = MutableStateFlow(TrailersUiState())
    val uiState: StateFlow<TrailersUiState> = _uiState.asStateFlow()

    /** Whether clips play with sound. */
    private val _soundOn = MutableStateFlow(false)
    val soundOn: StateFlow<Boolean> = _soundOn.asStateFlow()
    fun setSoundOn(on: Boolean) { _soundOn.value = on }

    // Candidate pool refilled by paging more catalog pages on demand, so the reel never runs dry.
    private var pool: List<Title> = emptyList()
    private var cursor = 0
    private var sourcePage = 1
    private val seen = mutableSetOf<String>()
    // The load or top-up touching the pool; a new load stops it before starting over.
    private var loadJob: Job? = null
    /**
     * Media is part of the key, so equal ids under different media stay distinct.
     */
    private fun key(t: Title) = "${t.media}-${t.id}"

    init {
        // Rebuild when the active profile (or its Kids flag) changes.
        viewModelScope.launch {
            repository.preferences.activeProfileFlow
                .map { it?.id to (it?.isKids == true) }
                .distinctUntilChanged()
                .collectLatest { load() }
        }
    }

    fun load() {
        val previous = loadJob
        loadJob = viewModelScope.launch {
            previous?.cancelAndJoin()
            _uiState.value = TrailersUiState(isLoading = true)
            try {
                // Cleared here so a profile switch starts from page 1 with nothing carried over.
                pool = emptyList(); cursor = 0; sourcePage = 1; seen.clear()
                val first = resolveNext(INITIAL_BATCH)
                _uiState.value = TrailersUiState(
                    clips = first,
                    isLoading = false,
                    error = if (first.isEmpty()) "No trailers right now" else null,
                )
            } catch (e: Exception) {
                _uiState.value = TrailersUiState(isLoading = false, error = e.userFacingMessage())
            }
        }
    }

    /** Called as the visible page index changes — tops up the reel when near the end. */
    fun onPageChanged(index: Int) {
        val clips = _uiState.value.clips
        // With 6 clips, lastIndex is 5, so any index from 3 on triggers a top-up; an empty reel
        // triggers it at every index.
        if (index >= clips.lastIndex - 2) loadMore()
    }

    private fun loadMore() {
        val s = _uiState.value
        if (s.isLoading || s.isLoadingMore) return
        loadJob = viewModelScope.launch {
            _uiState.value = s.copy(isLoadingMore = true)
            val more = resolveNext(MORE_BATCH)
            // distinctBy keeps the first occurrence, so clips already in the reel keep their
            // position and order, and a repeat of the same title from the new batch is dropped.
            val merged = (_uiState.value.clips + more).distinctBy { key(it.title) }
            _uiState.value = _uiState.value.copy(clips = merged, isLoadingMore = false)
        }
    }

    /** Pull more candidates: keep fetching catalog pages until one yields ≥1 unseen title. A page
     *  that fails to load counts as empty. After a few empty pages (or past the deep-page cap) it
     *  resets seen to the clips already in the reel and starts a fresh random window; it gives up
     *  after 8 empty pages in total. */
    private suspend fun refillPool() {
        // A page that's all already-seen is SKIPPED, not mistaken for "catalog exhausted" — only
        // give up after a run of empty pages (or hitting the deep-page cap).
        var emptyRun = 0
        // The loop ends as soon as the pool holds something past cursor, or after 8 empty pages.
        while (cursor >= pool.size && emptyRun < 8) {
            val page = runCatching { repository.trailerCandidatePage(sourcePage) }.getOrElse { emptyList() }
            sourcePage++
            val fresh = page.filterNot { key(it) in seen }
            if (fresh.isEmpty()) {
                emptyRun++
                if (emptyRun >= 3 || sourcePage > 80) {
                    // Out of unseen titles → fresh random window, not dead.
                    seen.clear(); seen.addAll(_uiState.value.clips.map { key(it.title) })
                    // The new window starts at a random page from 1 to 24 inclusive.
                    sourcePage = (1..24).random()
                }
            } else {
                pool = pool + fresh   // append only unseen titles
            }
        }
    }

    /** Pick unseen candidates (refilling the pool by paging more catalog pages when it runs out),
     *  resolve them to trailer clips, return up to [limit]. */
    private suspend fun resolveNext(limit: Int): List<TrailerClip> {
        val out = mutableListOf<TrailerClip>()
        // Titles without a trailer resolve to null, so keep going through (and re-filling) the pool
        // until there are [limit] clips or too many dry rounds.
        var dryRounds = 0
        // The limit is checked only before each chunk, so the result can hold up to limit +
        // RESOLVE_CHUNK - 1 clips, e.g. 6 + 7 = 13.
        while (out.size < limit && dryRounds < 10) {
            if (cursor >= pool.size) {
                val before = pool.size
                refillPool()
                // A refill that made no progress counts as a dry round.
                if (pool.size == before && cursor >= pool.size) { dryRounds++; continue }
            }
            val chunk = pool.drop(cursor).take(RESOLVE_CHUNK)
            cursor += chunk.size
            if (chunk.isEmpty()) { dryRounds++; continue }
            // Titles are marked seen before resolving, so a title with no trailer is not picked
            // again in this window.
            seen += chunk.map { key(it) }
            val resolved = coroutineScope {
                // awaitAll keeps chunk order; if any resolve throws, coroutineScope cancels the
                // rest and the exception leaves resolveNext.
                chunk.map { t -> async { repository.resolveTrailer(t) } }.awaitAll()
            }
            out += resolved.filterNotNull()
        }
        return out
    }

    companion object {
        private const val INITIAL_BATCH = 6
        private const val MORE_BATCH = 6
        private const val RESOLVE_CHUNK = 8

        fun factory(repository: DalmetixRepository): ViewModelProvider.Factory =
            viewModelFactory { initializer { TrailersViewModel(repository) } }
    }
}
