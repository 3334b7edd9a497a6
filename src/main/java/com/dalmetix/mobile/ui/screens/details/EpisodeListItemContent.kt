/*
 * Builds one row of the episode list from its index. It takes that episode from the list, works
 * out whether the row is selected and whether a divider follows it, and wires the row's callbacks
 * to the view model and the play callback. The callbacks read the season from the UI state only
 * when they run, so they use the season that is current at click time.
 */
package com.dalmetix.mobile.ui.screens.details

import android.content.Context
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.dalmetix.mobile.data.model.Episode
import com.dalmetix.mobile.data.model.Title
import com.dalmetix.mobile.data.model.TitleDetails
import com.dalmetix.mobile.data.offline.OfflineItem

// Row content of the episode list.
internal class EpisodeListItemContent(private val items: List<Episode>, private val viewModel: DetailsViewModel, private val details: TitleDetails, private val onPlay: (title: Title, season: Int?, episode: Int?, serverId: String?) -> Unit, private val uiState: State<DetailsUiState>, private val preferredServerId: String, private val context: Context, private val pad: Dp, private val downloads: State<List<OfflineItem>>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val episode = items[index]
        // A row is selected when its episode number equals the state's episode, which starts at 1.
        val selected = episode.number == uiState.value.episode
        // A divider follows rows that are neither the selected one nor directly above it.
        var showDivider = false
        // Example: with episodes 1 to 5 and episode 3 selected, the rows for 1 and 4 get a
        // divider, while rows 2, 3 and the last row do not.
        if (index < uiState.value.episodes.lastIndex && !selected) {
            val next = uiState.value.episodes.getOrNull(index + 1)
            if (next == null || next.number != uiState.value.episode) {
                showDivider = true
            }
        }
        val onSelect = { viewModel.selectEpisode(episode.number) }
        // Does nothing for an unreleased title; otherwise it selects the episode first, then plays
        // it with the preferred server.
        val onPlayClick = {
            if (details.title.isReleased) {
                viewModel.selectEpisode(episode.number)
                onPlay(details.title, uiState.value.season, episode.number, preferredServerId)
            }
        }
        val item = detailsScreenDownloadState(uiState.value, downloads.value, uiState.value.season, episode.number)
        // Calls detailsScreenRequestNotify before queuing the download for this season and
        // episode.
        val onDownload = {
            detailsScreenRequestNotify(context)
            viewModel.enqueueDownload(uiState.value.season, episode.number, preferredServerId)
        }
        val onRemove = { viewModel.removeDownload(uiState.value.season, episode.number) }
        EpisodeListRow(episode, selected, showDivider, onSelect, onPlayClick, item, onDownload, onRemove, Modifier.padding(horizontal = pad))
    }
}
