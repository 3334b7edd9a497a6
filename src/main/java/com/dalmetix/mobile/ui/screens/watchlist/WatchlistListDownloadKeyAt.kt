/*
 * Maps an index to the key of the offline item at that position; out-of-range indexes throw.
 */
package com.dalmetix.mobile.ui.screens.watchlist

import com.dalmetix.mobile.data.offline.OfflineItem

class WatchlistListDownloadKeyAt(
    private val key: (OfflineItem) -> Any,
    private val items: List<OfflineItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
