/*
 * Lays out saved titles as a heading over a horizontally scrolling LazyRow. It uses the same
 * RowHeading and width-class side padding as TitleRow. Each item's key, content type and content
 * come from helpers given the index and the list.
 */
package com.dalmetix.mobile.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.dalmetix.mobile.data.model.SavedTitle
import com.dalmetix.mobile.ui.adaptive.LocalWidthSizeClass
import com.dalmetix.mobile.ui.adaptive.contentPadding
import com.dalmetix.mobile.ui.theme.Accent

/**
 * A titled horizontal row of continue cards, one per save. Renders nothing when [saves] is empty.
 */
@Composable
fun SavedRow(
    title: String,
    saves: List<SavedTitle>,
    onSaveClick: (SavedTitle) -> Unit,
    modifier: Modifier = Modifier,
    leadingIcon: ImageVector? = null,
    accent: Color = Accent,
    onAllClick: (() -> Unit)? = null,
) {
    // Returning before any layout means an empty list leaves no heading and no gap in the parent.
    if (saves.isEmpty()) return
    // The same side value pads the heading and the row, so the first card starts in line with the
    // heading text. As content padding it still lets cards scroll out to the screen edge.
    val side = contentPadding(LocalWidthSizeClass.current)
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        RowHeading(title, leadingIcon, accent, onAllClick, side)
        LazyRow(
            contentPadding = PaddingValues(horizontal = side),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // One save per media and id, so that pair is a unique key.
            items(
                count = saves.size,
                key = SavedRowKeyLookup({ "${it.media}-${it.id}" }, saves),
                contentType = SavedRowContentTypeLookup(SavedRowNoContentType, saves),
            ) { index ->
                SavedRowItem(index, saves, onSaveClick)
            }
        }
    }
}
