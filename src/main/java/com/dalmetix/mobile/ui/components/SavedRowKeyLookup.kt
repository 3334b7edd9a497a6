package com.dalmetix.mobile.ui.components

import com.dalmetix.mobile.data.model.SavedTitle

// Maps a lazy-list index to the key of the Saved item at that index.
internal class SavedRowKeyLookup(
    private val key: (SavedTitle) -> Any,
    private val items: List<SavedTitle>
) : (Int) -> Any {
    /**
     * The index must be below items.size, and duplicate keys make the lazy list throw.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
