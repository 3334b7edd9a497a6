/*
 * Adapts a per-item content-type function into an index lookup over a fixed list of offline items.
 */
package com.dalmetix.mobile.ui.screens.watchlist

import com.dalmetix.mobile.data.offline.OfflineItem

class WatchlistListDownloadContentTypeAt(
    private val contentType: (OfflineItem) -> Any?,
    private val items: List<OfflineItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
