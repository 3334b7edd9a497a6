package com.dalmetix.mobile.ui.screens.watchlist

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.dalmetix.mobile.data.model.SavedTitle
import com.dalmetix.mobile.data.offline.OfflineItem

/**
 * Draws one offline item as a swipeable row in a lazy list; the row snaps back after a swipe.
 */
@Composable
internal fun LazyItemScope.WatchlistListItemContent(
    index: Int,
    items: List<OfflineItem>,
    onPlayOffline: (OfflineItem) -> Unit,
    onTitleClick: (SavedTitle) -> Unit,
    pendingDownload: MutableState<OfflineItem?>,
) {
    val item = items[index]
    // The dl- prefix tags the row key as an offline item, e.g. item key abc gives dl-abc.
    val key = "dl-${item.key}"
    val title = item.label
    val posterUrl = item.posterUrl
    val subtitle = downloadSubtitle(item)
    // Play is rebuilt when either callback or the item changes; otherwise the remembered
    // action is reused.
    val onPlay = remember(onPlayOffline, onTitleClick, item) { OpenDownloadAction(item, onPlayOffline, onTitleClick) }
    // The action passed as onSwipeDelete depends only on the item, since pendingDownload is fixed
    // for this instance.
    val onDownload = remember(item) { SetPendingDownloadAction(item, pendingDownload) }
    SwipeWatchlistRow(
        rowKey = key,
        title = title,
        posterUrl = posterUrl,
        subtitle = subtitle,
        onClick = onPlay,
        onSwipeDelete = onDownload,
        dismissOnSwipe = false,
    )
}
