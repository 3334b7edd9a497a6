package com.dalmetix.mobile.ui.components

import com.dalmetix.mobile.data.model.Title

// Default content type for TitleRow items: reads the item at the index and always returns null.
internal class TitleRowNoContentType(private val items: List<Title>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The item is still read, so an out-of-range index throws before null is returned.
        items[index]
        return null
    }
}
