package com.dalmetix.mobile.ui.components

import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.dalmetix.mobile.data.model.SavedTitle
import com.dalmetix.mobile.ui.adaptive.continueRowWidth
import com.dalmetix.mobile.ui.adaptive.LocalWidthSizeClass

// Renders one Saved row tile as a continue card sized for the current width class.
@Composable
internal fun SavedRowItem(
    index: Int,
    items: List<SavedTitle>,
    onSelect: (SavedTitle) -> Unit
) {
    val saved = items[index]
    // Remembered per onSelect and item, so the click lambda stays the same across recompositions
    // until the callback or the tile's item changes.
    val onClick = remember(onSelect, saved) { { onSelect(saved) } }
    val widthSizeClass = LocalWidthSizeClass.current
    ContinueCard(saved, onClick, Modifier.width(continueRowWidth(widthSizeClass)))
}
