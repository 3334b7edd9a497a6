/*
 * Draws the offline item at a given index as a full-width poster card in a lazy grid. A tap runs
 * an OpenDownloadAction built from the item and both callbacks. The swipe-delete gesture runs a
 * SetPendingDownloadAction that holds the item and the shared pendingDownload state.
 */
package com.dalmetix.mobile.ui.screens.watchlist

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.dalmetix.mobile.data.model.SavedTitle
import com.dalmetix.mobile.data.offline.OfflineItem
import com.dalmetix.mobile.ui.components.PosterCard

@Composable
internal fun LazyGridItemScope.WatchlistGridItemContent(
    index: Int,
    items: List<OfflineItem>,
    onPlayOffline: (OfflineItem) -> Unit,
    onTitleClick: (SavedTitle) -> Unit,
    pendingDownload: MutableState<OfflineItem?>,
) {
    val item = items[index]
    // Rebuilt only when the item or either callback changes, so the card keeps the same click
    // handler across recompositions.
    val onPlay = remember(onPlayOffline, onTitleClick, item) { OpenDownloadAction(item, onPlayOffline, onTitleClick) }
    // pendingDownload is not a remember key, so the cached action keeps the state object it was
    // first built with for this item.
    val onDownload = remember(item) { SetPendingDownloadAction(item, pendingDownload) }
    PosterCard(
        title = item.label,
        subtitle = downloadSubtitle(item),
        posterUrl = item.posterUrl,
        modifier = Modifier.fillMaxWidth(),
        onClick = onPlay,
        onSwipeDelete = onDownload,
    )
}
