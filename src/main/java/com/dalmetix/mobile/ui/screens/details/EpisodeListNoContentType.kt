package com.dalmetix.mobile.ui.screens.details

// Item content type of the episode list: no content type is used.
internal class EpisodeListNoContentType(private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(it: Int): Any? {
        // The item is read but its value is discarded, so an out-of-range index still throws.
        items[it]
        return null
    }
}
