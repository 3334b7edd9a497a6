/*
 * Shows one catalog shelf as a title row. Beneath it, a pager control appears only when three
 * things hold: the shelf is the final entry in state.shelves, a shelf is selected, and morePage is
 * still below moreTotal.
 */
package com.dalmetix.mobile.ui.screens.anime

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalmetix.mobile.data.model.CatalogShelf
import com.dalmetix.mobile.data.model.Title
import com.dalmetix.mobile.ui.components.ThemeSpinner
import com.dalmetix.mobile.ui.components.TitleRow

/**
 * One anime shelf. Under the last shelf of a selected AniList shelf, a button loads its next page
 * while AniList reports more.
 */
@Composable
fun AnimeShelfSection(
    shelf: CatalogShelf,
    viewModel: AnimeViewModel,
    onTitleClick: (Title) -> Unit,
    state: AnimeUiState,
) {
    Column {
        TitleRow(shelf.heading, shelf.titles, onTitleClick)
        // Shelves are compared by key, not by object, so only the shelf whose key matches the
        // final entry in state.shelves gets the pager.
        val last = state.shelves.lastOrNull()?.key == shelf.key
        // For example, morePage 2 with moreTotal 3 shows the control, while 3 with 3 hides it.
        if (last && state.selectedShelf != null && state.morePage < state.moreTotal) {
            Box(Modifier.fillMaxWidth().padding(top = 12.dp), contentAlignment = Alignment.Center) {
                // While loadingMore is set, the button is replaced by a spinner, so no second load
                // can be tapped off until the flag clears.
                if (state.loadingMore) {
                    ThemeSpinner()
                } else {
                    OutlinedButton(onClick = viewModel::loadMore) { Text("Load more") }
                }
            }
        }
    }
}
