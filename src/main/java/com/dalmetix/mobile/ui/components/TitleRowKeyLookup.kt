package com.dalmetix.mobile.ui.components

import com.dalmetix.mobile.data.model.Title

// Maps a lazy-list index to the key of the title at that index.
internal class TitleRowKeyLookup(
    private val key: (Int, Title) -> Any,
    private val items: List<Title>
) : (Int) -> Any {
    /**
     * The key also gets the position, so index-based keys change when items shift.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
