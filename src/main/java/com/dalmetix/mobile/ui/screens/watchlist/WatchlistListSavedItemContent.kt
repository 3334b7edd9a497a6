package com.dalmetix.mobile.ui.screens.watchlist

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.dalmetix.mobile.data.local.PreferencesRepository
import com.dalmetix.mobile.data.model.SavedTitle

import kotlinx.coroutines.CoroutineScope

/**
 * Draws one saved title as a swipeable row that snaps back after a swipe. Its remove action is
 * built from coroutineScope, preferences and the title.
 */
@Composable
internal fun LazyItemScope.WatchlistListSavedItemContent(
    index: Int,
    items: List<SavedTitle>,
    onTitleClick: (SavedTitle) -> Unit,
    coroutineScope: CoroutineScope,
    preferences: PreferencesRepository,
) {
    val title = items[index]
    // The row key joins media and id, e.g. media movie and id 7 give movie-7, so the same id
    // under two media types stays distinct.
    val key = "${title.media}-${title.id}"
    val name = title.name
    val posterUrl = title.posterUrl
    val subtitle = savedSubtitle(title)
    // Play depends only on onTitleClick and the title, so it is rebuilt just when one of them
    // changes.
    val onPlay = remember(onTitleClick, title) { OpenSavedAction(title, onTitleClick) }
    // Remove is rebuilt when the scope, the repository or the title instance differs from the
    // last composition.
    val onRemove = remember(coroutineScope, preferences, title) { RemoveSavedAction(coroutineScope, preferences, title) }
    SwipeWatchlistRow(
        rowKey = key,
        title = name,
        posterUrl = posterUrl,
        subtitle = subtitle,
        onClick = onPlay,
        onSwipeDelete = onRemove,
        dismissOnSwipe = false,
    )
}
