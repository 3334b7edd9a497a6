/*
 * Maps a list index to the key of the saved title at that position.
 */
package com.dalmetix.mobile.ui.screens.watchlist

import com.dalmetix.mobile.data.model.SavedTitle

class WatchlistListSavedKeyAt(
    private val key: (SavedTitle) -> Any,
    private val items: List<SavedTitle>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
