/*
 * Adapts a per-title grid span function into an index-based one by fetching the saved title at the
 * index; an out-of-range index throws.
 */
package com.dalmetix.mobile.ui.screens.watchlist

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.dalmetix.mobile.data.model.SavedTitle

class WatchlistGridSavedSpanAt(
    private val span: (LazyGridItemSpanScope, SavedTitle) -> GridItemSpan,
    private val items: List<SavedTitle>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
