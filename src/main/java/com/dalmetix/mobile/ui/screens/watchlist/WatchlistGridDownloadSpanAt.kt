/*
 * Adapts a per-item grid span function into an index-based one: invoke fetches the offline item at
 * the index and passes it, with the scope, to span.
 */
package com.dalmetix.mobile.ui.screens.watchlist

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.dalmetix.mobile.data.offline.OfflineItem

class WatchlistGridDownloadSpanAt(
    private val span: (LazyGridItemSpanScope, OfflineItem) -> GridItemSpan,
    private val items: List<OfflineItem>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
