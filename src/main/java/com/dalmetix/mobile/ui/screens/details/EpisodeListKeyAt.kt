package com.dalmetix.mobile.ui.screens.details

import com.dalmetix.mobile.data.model.Episode

// Item key of the episode list: applies the key lambda to the index and the item at that index.
internal class EpisodeListKeyAt(
    private val key: (Int, Episode) -> Any,
    private val items: List<Episode>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // An index outside items throws IndexOutOfBoundsException.
        return key(index, items[index])
    }
}
