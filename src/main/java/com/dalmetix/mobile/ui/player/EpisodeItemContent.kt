/*
 * Renders one episode card of a lazy list by index. It reads the episode from items and marks it
 * playing when its season and number match the current pair. It then queries progress and download
 * state by that pair, and wraps the three callbacks into per-episode actions passed to
 * EpisodeStripCard.
 */
package com.dalmetix.mobile.ui.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.dalmetix.mobile.data.model.Episode
import com.dalmetix.mobile.data.offline.OfflineItem

class EpisodeItemContent(
    private val items: List<Episode>,
    private val currentSeason: Int,
    private val currentEpisode: Int,
    private val progressOf: (Int, Int) -> Float,
    private val downloadOf: (Int, Int) -> OfflineItem?,
    private val onPlay: (Int, Int) -> Unit,
    private val onDownload: (Episode) -> Unit,
    private val onRemoveDownload: (Episode) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val episode = items[index]
        val isCurrent = episode.season == currentSeason && episode.number == currentEpisode
        val progress = progressOf(episode.season, episode.number)
        val download = downloadOf(episode.season, episode.number)
        // Keying remember on the callback and the episode keeps the same action object across
        // recompositions; a new episode or callback builds a fresh one.
        val onPlayAction = remember(onPlay, episode) { PlayEpisodeAction(onPlay, episode) }
        val onDownloadAction = remember(onDownload, episode) { DownloadEpisodeAction(onDownload, episode) }
        val onRemoveDownloadAction = remember(onRemoveDownload, episode) { RemoveDownloadEpisodeAction(onRemoveDownload, episode) }
        EpisodeStripCard(
            episode = episode,
            playing = isCurrent,
            progress = progress,
            download = download,
            onPlay = onPlayAction,
            onDownload = onDownloadAction,
            onRemoveDownload = onRemoveDownloadAction,
        )
    }
}
