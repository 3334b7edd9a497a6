/*
 * Draws the anime catalog screen: a heading, a row of shelf filter chips, and then a body chosen
 * from the view model's UI state. The state is collected from viewModel.uiState. Tapping a chip
 * sends the chosen shelf to selectShelf, and the error view's retry calls load. The loaded body is
 * an optional hero card followed by one AnimeShelfSection per shelf, which gets the same view
 * model and state.
 */
package com.dalmetix.mobile.ui.screens.anime

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalmetix.mobile.data.model.Title
import com.dalmetix.mobile.data.model.playButtonLabel
import com.dalmetix.mobile.data.remote.AnimeShelf
import com.dalmetix.mobile.dalmetixApp
import com.dalmetix.mobile.ui.adaptive.LocalWidthSizeClass
import com.dalmetix.mobile.ui.adaptive.contentPadding
import com.dalmetix.mobile.ui.components.ErrorState
import com.dalmetix.mobile.ui.components.HeroCard
import com.dalmetix.mobile.ui.components.LoadingState

// Filter chips shown above the catalog; a null shelf stands for all anime.
private val animeShelves =
    listOf(
        null to "All",
        AnimeShelf.Trending to "Trending",
        AnimeShelf.Season to "This season",
        AnimeShelf.Popular to "Popular",
        AnimeShelf.Movies to "Movies",
    )

/**
 * By default the view model is built by a factory that receives the repository held in the app's
 * container, taken from the current context.
 */
@Composable
fun AnimeScreen(
    onTitleClick: (Title) -> Unit,
    onPlay: (Title) -> Unit,
    modifier: Modifier = Modifier,
    viewModel: AnimeViewModel =
        viewModel(
            factory = AnimeViewModel.factory(LocalContext.current.dalmetixApp().appContainer.repository),
        ),
) {
    val state by viewModel.uiState.collectAsState()
    val adaptive = LocalWidthSizeClass.current
    // One horizontal inset, derived from the width size class, is used for the heading, the chip
    // row and the hero card, so they line up at every width.
    val contentPadding = contentPadding(adaptive)

    Column(modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text("Anime", Modifier.padding(start = contentPadding, top = 8.dp, end = contentPadding), style = MaterialTheme.typography.headlineSmall)
        LazyRow(
            contentPadding = PaddingValues(top = 12.dp, bottom = 8.dp, start = contentPadding, end = contentPadding),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The null "All" entry has no name to use as a key, so it uses "all" instead. When
            // selectedShelf is null, only that chip is shown as selected.
            items(animeShelves, key = { it.first?.name ?: "all" }) { (shelf, label) ->
                FilterChip(
                    selected = state.selectedShelf == shelf,
                    onClick = { viewModel.selectShelf(shelf) },
                    label = { Text(label) },
                )
            }
        }
        when {
            // The full-screen spinner appears only while nothing has loaded yet. A reload that
            // already has shelves keeps showing the old content.
            state.isLoading && state.shelves.isEmpty() -> LoadingState(Modifier.fillMaxSize())
            // An error replaces the screen only when there are no shelves to show. The elvis
            // fallback just makes the text non-null, since the condition already checked it.
            state.error != null && state.shelves.isEmpty() -> ErrorState(state.error ?: "Error", viewModel::load, Modifier.fillMaxSize())
            else -> {
                // This list sets only vertical padding, so the hero adds the horizontal inset
                // itself.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(top = 8.dp, bottom = 28.dp),
                    verticalArrangement = Arrangement.spacedBy(22.dp),
                ) {
                    // The hero item is added only when state.hero is non-null. Its play label
                    // always points at season 1, episode 1.
                    state.hero?.let { h ->
                        item(key = "hero") {
                            HeroCard(
                                title = h.title,
                                details = state.heroDetails,
                                playLabel = playButtonLabel(h.title.media, season = 1, episode = 1),
                                onPlay = { onPlay(h.title) },
                                onMore = { onTitleClick(h.title) },
                                eyebrow = h.eyebrow,
                                modifier = Modifier.padding(horizontal = contentPadding),
                            )
                        }
                    }
                    val shelves = state.shelves
                    // Each shelf's key must be unique in this list, including against "hero", or
                    // Compose rejects the duplicate key.
                    itemsIndexed(shelves, key = { _, sh -> sh.key }) { _, sh ->
                        AnimeShelfSection(sh, viewModel, onTitleClick, state)
                    }
                }
            }
        }
    }
}
