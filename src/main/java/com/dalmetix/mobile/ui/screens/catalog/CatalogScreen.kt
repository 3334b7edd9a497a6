/*
 * Shows the movie or TV catalog: a header with the media label and a genre toggle, a genre menu
 * that overlays the list, and then a loading view, an error view, or a list of a hero card and
 * titled shelves. Everything shown comes from CatalogViewModel.uiState. Picking a genre calls
 * selectGenre and closes the menu. While a genre is selected, composing the last shelf calls
 * loadMore to fetch the next page. Whether the menu is open is local state, and it controls the
 * back handler, the button styling and whether the list can scroll.
 */
package com.dalmetix.mobile.ui.screens.catalog

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.lifecycle.viewmodel.compose.viewModel

import com.dalmetix.mobile.dalmetixApp
import com.dalmetix.mobile.data.model.CatalogGenre
import com.dalmetix.mobile.data.model.Title
import com.dalmetix.mobile.data.model.playButtonLabel
import com.dalmetix.mobile.ui.adaptive.LocalWidthSizeClass
import com.dalmetix.mobile.ui.adaptive.contentPadding
import com.dalmetix.mobile.ui.adaptive.isCompact
import com.dalmetix.mobile.ui.components.ErrorState
import com.dalmetix.mobile.ui.components.HeroCard
import com.dalmetix.mobile.ui.components.LoadingState
import com.dalmetix.mobile.ui.components.TitleRow
import com.dalmetix.mobile.ui.theme.Gold

/**
 * The view model is keyed by media, so "tv" and any other media value each get their own instance
 * and state. The factory takes the repository from the application's container.
 */
@Composable
fun CatalogScreen(
    media: String,
    onTitleClick: (Title) -> Unit,
    onPlay: (Title) -> Unit,
    modifier: Modifier = Modifier,
    viewModel: CatalogViewModel = viewModel(
        key = media,
        factory = CatalogViewModel.factory(LocalContext.current.dalmetixApp().appContainer.repository, media)
    )
) {
    val state by viewModel.uiState.collectAsState()
    // Only the exact value "tv" gives "TV Shows"; every other media string is labelled "Movies".
    val label = if (media == "tv") "TV Shows" else "Movies"
    val widthSizeClass = LocalWidthSizeClass.current
    val horizontalPadding = contentPadding(widthSizeClass)
    // This flag is kept with remember only, so the menu starts closed again whenever this screen
    // re-enters composition.
    var genreMenuOpen by remember { mutableStateOf(false) }
    // A null name means no genre filter is active, and the button then reads "Genres".
    val selectedGenre = state.selectedGenre?.name
    val genreMenuColumns = if (widthSizeClass.isCompact) 2 else 3

    // While the menu is open, Back only closes it. When the menu is closed, this handler is
    // disabled and Back reaches the normal navigation.
    BackHandler(enabled = genreMenuOpen) { genreMenuOpen = false }
    Column(modifier = modifier.fillMaxSize()) {
        // The zIndex lifts this header Box above the sibling list in the Column, so the menu drawn
        // inside it can overlap the shelves.
        Box(
            Modifier.zIndex(1f).padding(
                start = horizontalPadding,
                top = 8.dp,
                end = horizontalPadding,
                bottom = 0.dp,
            ),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    label,
                    style = MaterialTheme.typography.headlineSmall,
                )
                OutlinedButton(
                    onClick = { genreMenuOpen = !genreMenuOpen },
                    border = BorderStroke(
                        1.dp,
                        if (genreMenuOpen || selectedGenre != null) Gold else Color.White.copy(alpha = 0.85f),
                    ),
                    contentPadding = PaddingValues(horizontal = 14.dp, vertical = 4.dp),
                ) {
                    // For example, with Drama selected and the menu open this reads "Drama ▴";
                    // with no filter and the menu closed it reads "Genres ▾".
                    Text("${selectedGenre ?: "Genres"} ${if (genreMenuOpen) "▴" else "▾"}", color = Color.White)
                }
            }
            // The menu is drawn in the same Box as the header, 48dp down and raised by zIndex, so
            // it overlays the list instead of pushing it down: it reports no height, so the header
            // keeps its own. It only appears once genres have loaded. While it is open, list
            // scrolling is disabled.
            if (genreMenuOpen && state.genres.isNotEmpty()) {
                GenreMenu(
                    genres = state.genres,
                    selectedGenreId = state.selectedGenreId,
                    columns = genreMenuColumns,
                    onSelect = { genreId ->
                        viewModel.selectGenre(genreId)
                        genreMenuOpen = false
                    },
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .layout { measurable, constraints ->
                            val placeable = measurable.measure(constraints)
                            layout(placeable.width, 0) { placeable.place(0, 0) }
                        }
                        .padding(top = 48.dp)
                        .zIndex(1f),
                )
            }
        }
        // The full-screen loading and error views appear only when there are no shelves yet. If
        // shelves already exist, the list stays visible during a reload or after a failure. Retry
        // calls load again.
        if (state.isLoading && state.shelves.isEmpty()) LoadingState(Modifier.fillMaxSize())
        else if (state.error != null && state.shelves.isEmpty()) ErrorState(state.error ?: "Error", viewModel::load, Modifier.fillMaxSize())
        else LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(top = 16.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(22.dp),
            userScrollEnabled = !genreMenuOpen,
        ) {
            // The hero item exists only when the state has a hero. Its fixed key keeps its
            // identity separate from the shelf keys.
            state.hero?.let { hero ->
                item(key = "hero") {
                    HeroCard(
                        hero.title,
                        state.heroDetails,
                        playButtonLabel(hero.title.media, 1, 1),
                        { onPlay(hero.title) },
                        { onTitleClick(hero.title) },
                        modifier = Modifier.padding(horizontal = horizontalPadding),
                        eyebrow = hero.eyebrow,
                    )
                }
            }
            // Shelf keys are used as LazyColumn item keys, so each key must be unique within the
            // list.
            itemsIndexed(state.shelves, key = { _, shelf -> shelf.key }) { index, shelf ->
                if (state.selectedGenreId != null && index == state.shelves.lastIndex) {
                    // The effect is keyed on the index, page and genre, so it runs again when a
                    // new page arrives, when another shelf becomes last, or when the genre
                    // changes. In the unfiltered view, no paging happens.
                    LaunchedEffect(index, state.morePage, state.selectedGenreId) { viewModel.loadMore() }
                }
                TitleRow(
                    title = shelf.heading,
                    items = shelf.titles,
                    onTitleClick = onTitleClick,
                    onAllClick = shelf.genreId?.takeIf { state.selectedGenreId == null }?.let { id -> { viewModel.selectGenre(id) } },
                )
            }
        }
    }
}

/**
 * Lays out an "All" entry followed by the genres in a grid with a fixed number of columns. Each
 * cell reports its genre id, or null for "All", through onSelect.
 */
@Composable
private fun GenreMenu(
    genres: List<CatalogGenre>,
    selectedGenreId: Int?,
    columns: Int,
    onSelect: (Int?) -> Unit,
    modifier: Modifier = Modifier,
) {
    // "All" uses id 0, and that id is turned into null when the cells are built.
    val allGenres = listOf(CatalogGenre(0, "All")) + genres
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        color = Color.Black,
        shadowElevation = 8.dp,
        border = BorderStroke(1.dp, Color.White.copy(alpha = 0.12f)),
    ) {
        Column(Modifier.background(Color.Black).padding(horizontal = 8.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // For example, 7 genres plus "All" with 3 columns makes rows of 3, 3 and 2.
            allGenres.chunked(columns).forEach { row ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                    row.forEach { genre ->
                        val id = genre.id.takeIf { it != 0 }
                        Text(
                            text = genre.name,
                            color = if (selectedGenreId == id) Gold else Color.White,
                            modifier = Modifier
                                .weight(1f)
                                .clickable { onSelect(id) }
                                .padding(horizontal = 10.dp, vertical = 10.dp),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    // Short last rows are padded with empty weighted boxes so their cells keep the
                    // same width as cells in full rows. A 2-item row with 3 columns gets one
                    // filler.
                    repeat(columns - row.size) { Box(Modifier.weight(1f)) }
                }
            }
        }
    }
}
