/*
 * Drives a title details screen. It reads the media kind and id from the navigation arguments,
 * loads the title's details through the repository and, for TV, chooses a season and an episode to
 * show. All screen state lives in one StateFlow, which loading, the season and episode selectors
 * and the watchlist and reminder toggles each replace. Download state comes separately from the
 * offline download manager's item flow. The download helpers and the toggles read the loaded
 * details first, so they do nothing until a load has succeeded.
 */
package com.dalmetix.mobile.ui.screens.details

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.dalmetix.mobile.data.model.SavedTitle
import com.dalmetix.mobile.data.model.toReleaseReminder
import com.dalmetix.mobile.data.offline.OfflineDownloadManager
import com.dalmetix.mobile.data.offline.OfflineItem
import com.dalmetix.mobile.data.remote.userFacingMessage
import com.dalmetix.mobile.data.repository.DalmetixRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class DetailsViewModel(
    savedStateHandle: SavedStateHandle,
    private val repository: DalmetixRepository,
    private val offlineDownloads: OfflineDownloadManager
) : ViewModel() {
    /**
     * checkNotNull throws during construction if the arguments lack media or id, so the screen
     * cannot be built without both.
     */
    private val media: String = checkNotNull(savedStateHandle["media"])
    /**
     * The id is read as a Number and then converted, so a stored Int or Long both give the same
     * id.
     */
    private val id: Int = checkNotNull(savedStateHandle.get<Number>("id")).toInt()
    private val _uiState = MutableStateFlow(DetailsUiState())
    val uiState: StateFlow<DetailsUiState> = _uiState.asStateFlow()
    val downloads: StateFlow<List<OfflineItem>> = offlineDownloads.items

    init {
        load()
    }

    fun load() {
        viewModelScope.launch {
            // copy keeps any earlier details visible while reloading and clears a stale error
            // before the retry.
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)
            try {
                val details = repository.details(media, id)
                // Defaults are the first listed season, or 1 when none is listed, and episode 1.
                // Films keep these values unchanged.
                var season = details.seasons.firstOrNull()?.number ?: 1
                var episode = 1
                if (media == "tv") {
                    // When there is no continue entry, the null falls back to the defaults above.
                    val continueTitle = repository.preferences.continueTitle(media, id)
                    var targetSeason = continueTitle?.season ?: season
                    var targetEpisode = continueTitle?.episode ?: 1
                    // A nearly finished episode resumes at the next one instead
                    if ((continueTitle?.progress ?: 0f) >= 0.95f) {
                        // If the next-episode lookup fails, the saved position is kept instead of
                        // failing the whole load. For example, S2E5 at 0.97 progress moves to
                        // whatever nextEpisode returns, or stays at S2E5 on failure.
                        runCatching {
                            repository.nextEpisode(id, targetSeason, targetEpisode)
                        }.getOrNull()?.let {
                            targetSeason = it.season
                            targetEpisode = it.episode
                        }
                    }
                    season = targetSeason
                    episode = targetEpisode
                }
                val episodes = if (media == "tv") repository.episodes(id, season) else emptyList()
                // Example: the resume target is episode 9, but the season lists episodes 1 to 8,
                // so episode 1 is shown instead.
                if (episodes.isNotEmpty() && episodes.none { it.number == episode }) {
                    episode = episodes.first().number
                }
                val preferences = repository.preferences
                // The whole state is rebuilt rather than copied, so nothing from an earlier load
                // carries over.
                _uiState.value = DetailsUiState(
                    isLoading = false,
                    details = details,
                    saved = preferences.isSaved(media, id),
                    reminded = preferences.isReminded(media, id),
                    season = season,
                    episode = episode,
                    episodes = episodes
                )
            } catch (exception: Exception) {
                // A failure in details, episodes or preferences ends up here. Earlier details
                // stay, and only isLoading and error change.
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    error = exception.userFacingMessage()
                )
            }
        }
    }

    fun selectSeason(season: Int) {
        viewModelScope.launch {
            // A season that fails to load leaves the current one selected.
            val episodes = if (media == "tv") runCatching { repository.episodes(id, season) }.getOrElse { return@launch } else emptyList()
            // Every successful season change resets the episode to the season's first listed one,
            // or 1 when the list is empty.
            _uiState.value = _uiState.value.copy(
                season = season,
                episode = episodes.firstOrNull()?.number ?: 1,
                episodes = episodes
            )
        }
    }

    fun selectEpisode(episode: Int) {
        // No check is made that the episode exists in the loaded list.
        _uiState.value = _uiState.value.copy(episode = episode)
    }

    fun enqueueDownload(season: Int, episode: Int, serverId: String) {
        // Identity fields come from the loaded title, not from the navigation arguments.
        val details = _uiState.value.details ?: return
        offlineDownloads.enqueue(
            media = details.title.media,
            titleId = details.title.id,
            season = season,
            episode = episode,
            name = details.title.name,
            posterUrl = details.title.posterUrl,
            year = details.title.year,
            imdbId = details.title.imdbId,
            serverId = serverId
        )
    }

    fun removeDownload(season: Int, episode: Int) {
        val details = _uiState.value.details ?: return
        // Nothing happens when the manager holds no item for this episode.
        offlineDownloads.item(details.title.media, details.title.id, season, episode)?.let {
            offlineDownloads.cancel(it.key)
        }
    }

    /**
     * This is a one-time lookup, and later changes arrive only through downloads.
     */
    fun downloadFor(season: Int, episode: Int): OfflineItem? {
        val details = _uiState.value.details ?: return null
        return offlineDownloads.item(details.title.media, details.title.id, season, episode)
    }

    fun toggleWatchlist() {
        val details = _uiState.value.details ?: return
        viewModelScope.launch {
            // The toggle returns the new saved flag, which is written back so the screen shows the
            // stored result.
            val saved = repository.preferences.toggleWatchlist(
                SavedTitle(
                    id = details.title.id,
                    media = details.title.media,
                    name = details.title.name,
                    posterUrl = details.title.posterUrl,
                    year = details.title.year
                )
            )
            _uiState.value = _uiState.value.copy(saved = saved)
        }
    }

    fun toggleReminder() {
        val details = _uiState.value.details ?: return
        viewModelScope.launch {
            // The stored reminder flag is returned and mirrored into state in the same way as the
            // watchlist toggle.
            val reminded = repository.preferences.toggleReleaseReminder(details.title.toReleaseReminder())
            _uiState.value = _uiState.value.copy(reminded = reminded)
        }
    }

    companion object {
        fun factory(repository: DalmetixRepository, offlineDownloads: OfflineDownloadManager): ViewModelProvider.Factory = viewModelFactory {
            // createSavedStateHandle builds the handle from the creation extras, so the media and
            // id arguments reach the constructor.
            initializer { DetailsViewModel(createSavedStateHandle(), repository, offlineDownloads) }
        }
    }
}
