/*
 * A key function for offline items that returns null for every item.
 */
package com.dalmetix.mobile.ui.screens.watchlist

import com.dalmetix.mobile.data.offline.OfflineItem

object WatchlistGridNoKey : (OfflineItem) -> Nothing? {
    override fun invoke(item: OfflineItem): Nothing? = null
}
