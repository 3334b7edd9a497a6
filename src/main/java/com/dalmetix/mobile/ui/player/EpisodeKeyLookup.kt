/*
 * Maps a list index to its episode's key; an out-of-range index throws.
 */
package com.dalmetix.mobile.ui.player

import com.dalmetix.mobile.data.model.Episode

class EpisodeKeyLookup(
    private val key: (Episode) -> Any,
    private val items: List<Episode>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
