/*
 * Content-type function for offline list items that yields null for every item.
 */
package com.dalmetix.mobile.ui.screens.watchlist

import com.dalmetix.mobile.data.offline.OfflineItem

object WatchlistListNoContentType : (OfflineItem) -> Nothing? {
    override fun invoke(item: OfflineItem): Nothing? = null
}
