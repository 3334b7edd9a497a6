package com.dalmetix.mobile.ui.screens.watchlist

// Default per-item lambda of the lazy grid: every item maps to null.
class WatchlistGridNoContentType : Function1<Any, Nothing?> {
    /**
     * Ignores its argument; the result is null whatever the item type.
     */
    override fun invoke(it: Any): Nothing? = null
}
