/*
 * Draws the tile at one index of a title list, either as a ranked card or as a plain poster card,
 * sized to the given tile width.
 */
package com.dalmetix.mobile.ui.components

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

import com.dalmetix.mobile.data.model.Title

// Renders one TitleRow tile: a ranked card when numbered, otherwise a plain poster card.
@Composable
internal fun LazyItemScope.TitleRowItem(
    index: Int,
    items: List<Title>,
    numbered: Boolean,
    tileWidth: Dp,
    onSelect: (Title) -> Unit
) {
    // The index must lie within items.
    val title = items[index]
    // Rank is one-based, so index 0 shows rank 1. The plain card's click lambda is remembered and
    // rebuilt only when onSelect or title changes.
    if (numbered) RankedPosterCard(rank = index + 1, title = title, width = tileWidth, onClick = onSelect)
    else PosterCard(title = title.name, posterUrl = title.posterUrl, onClick = remember(onSelect, title) { { onSelect(title) } }, modifier = Modifier.width(tileWidth))
}
