/*
 * Renders one watchlist entry as a full-width poster card in a lazy grid cell. A tap goes to
 * openSaved, and a swipe-delete writes the title into the shared pending-removal state.
 */
package com.dalmetix.mobile.ui.screens.watchlist

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.dalmetix.mobile.data.model.SavedTitle
import com.dalmetix.mobile.ui.components.PosterCard

@Composable
private fun WatchlistPosterItem(scope: LazyGridItemScope, index: Int, saved: List<SavedTitle>, onTitleClick: (SavedTitle) -> Unit, pendingRemove: MutableState<SavedTitle?>) {
    // index must lie within the bounds of saved, or the lookup throws.
    val title = saved[index]
    // A swipe only marks the title as pending; nothing is removed from the watchlist here.
    PosterCard(title = title.name, posterUrl = title.posterUrl, subtitle = savedSubtitle(title), onSwipeDelete = {
        pendingRemove.value = title
    }, onClick = { openSaved(onTitleClick, title) }, modifier = Modifier.fillMaxWidth())
}
