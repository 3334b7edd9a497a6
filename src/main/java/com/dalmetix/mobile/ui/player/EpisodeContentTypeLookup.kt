/*
 * Maps a list index to its episode's content type; an out-of-range index throws.
 */
package com.dalmetix.mobile.ui.player

import com.dalmetix.mobile.data.model.Episode

class EpisodeContentTypeLookup(
    private val contentType: (Episode) -> Any?,
    private val items: List<Episode>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
