package com.dalmetix.mobile.ui.components

import com.dalmetix.mobile.data.model.SavedTitle

// Maps a lazy-list index to the content type of the Saved item at that index.
internal class SavedRowContentTypeLookup(
    private val contentType: (SavedTitle) -> Any?,
    private val items: List<SavedTitle>
) : (Int) -> Any? {
    /**
     * The index is resolved against the same items list, so an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
