/*
 * Key function for offline list items that yields null for every item.
 */
package com.dalmetix.mobile.ui.screens.watchlist

import com.dalmetix.mobile.data.offline.OfflineItem

object WatchlistListNoKey : (OfflineItem) -> Nothing? {
    override fun invoke(item: OfflineItem): Nothing? = null
}
