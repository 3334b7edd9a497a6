/*
 * Builds the poster rows and the heading that SavedRow shares. TitleRow reads the width size class
 * once and derives both the side padding and the tile width from it. It then stacks RowHeading
 * over a LazyRow whose keys, content types and tiles come from helpers given the index and the
 * list. RowHeading places an optional icon, a title that takes the spare width, and an optional
 * See all link.
 */
package com.dalmetix.mobile.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dalmetix.mobile.data.model.Title
import com.dalmetix.mobile.ui.adaptive.LocalWidthSizeClass
import com.dalmetix.mobile.ui.adaptive.contentPadding
import com.dalmetix.mobile.ui.adaptive.posterRowWidth
import com.dalmetix.mobile.ui.theme.Accent
import com.dalmetix.mobile.ui.theme.OnSurfaceVariant

/**
 * A titled horizontal row of posters. With [ranked], the tiles are numbered from 1 as a top list.
 * [onAllClick], when set, adds a "See all" link to the heading. An empty [items] list renders
 * nothing.
 */
@Composable
fun TitleRow(
    title: String,
    items: List<Title>,
    onTitleClick: (Title) -> Unit,
    modifier: Modifier = Modifier,
    leadingIcon: ImageVector? = null,
    accent: Color = Accent,
    ranked: Boolean = false,
    onAllClick: (() -> Unit)? = null,
) {
    // An empty list returns before the heading is drawn, so no orphan title appears.
    if (items.isEmpty()) return
    val width = LocalWidthSizeClass.current
    val side = contentPadding(width)
    // tileWidth is passed to every item, so all tiles in a row share one width for the current
    // window class.
    val tileWidth = posterRowWidth(width)
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        RowHeading(title, leadingIcon, accent, onAllClick, side)
        // Ranked tiles sit only 4 dp apart because each one already leaves its left part for the
        // numeral. TitleRowNoContentType gives every item null, so all tiles share the default
        // content type.
        LazyRow(
            contentPadding = PaddingValues(horizontal = side),
            horizontalArrangement = Arrangement.spacedBy(if (ranked) 4.dp else 10.dp),
        ) {
            // Keys carry the position too, because a list may hold the same title twice.
            items(
                count = items.size,
                key = TitleRowKeyLookup({ index, item -> "${item.media}-${item.id}-$index" }, items),
                contentType = TitleRowNoContentType(items),
            ) { index ->
                TitleRowItem(index, items, ranked, tileWidth, onTitleClick)
            }
        }
    }
}

/** A row's heading: the optional [leadingIcon] tinted with [accent], the title and "See all". */
@Composable
internal fun RowHeading(
    title: String,
    leadingIcon: ImageVector?,
    accent: Color,
    onAllClick: (() -> Unit)?,
    horizontalPadding: Dp,
) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = horizontalPadding),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (leadingIcon != null) {
            // No content description is given: the icon only decorates, and the title text carries
            // the meaning.
            Icon(leadingIcon, contentDescription = null, tint = accent, modifier = Modifier.size(22.dp))
        }
        // weight(1f) gives the title all the width the icon and link leave, so a long title ends
        // in an ellipsis instead of pushing See all off the row.
        Text(
            title,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        if (onAllClick != null) {
            // clickable comes before the padding, so the 4 dp above and below are part of the
            // touch area.
            Row(
                Modifier.clickable(onClick = onAllClick).padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("See all", color = OnSurfaceVariant, style = MaterialTheme.typography.labelLarge)
                // The auto-mirrored arrow flips to point left in right-to-left layouts.
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = OnSurfaceVariant)
            }
        }
    }
}
