/*
 * Adapts a per-title content-type function into an index lookup over a fixed list of saved titles.
 */
package com.dalmetix.mobile.ui.screens.watchlist

import com.dalmetix.mobile.data.model.SavedTitle

class WatchlistGridSavedContentTypeAt(
    private val contentType: (SavedTitle) -> Any?,
    private val items: List<SavedTitle>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
