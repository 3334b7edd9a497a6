/*
 * Drives a search page from the view model's UI state. The text field takes focus once on entry
 * and sends each edit to onQueryChange. Below it, the state decides what to show: recent searches,
 * a spinner, an error, a no-matches line or a poster grid. The grid asks for the next page when
 * its last card is composed. Tapping a card saves the current query before handing the title to
 * the caller, and the recent-search chips feed their text back through onQueryChange.
 */
package com.dalmetix.mobile.ui.screens.search

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalmetix.mobile.dalmetixApp
import com.dalmetix.mobile.data.model.Title
import com.dalmetix.mobile.ui.adaptive.LocalWidthSizeClass
import com.dalmetix.mobile.ui.adaptive.contentPadding
import com.dalmetix.mobile.ui.adaptive.posterGridCells
import com.dalmetix.mobile.ui.components.PosterCard
import com.dalmetix.mobile.ui.components.ThemeSpinner
import com.dalmetix.mobile.ui.theme.OnSurfaceVariant

/**
 * By default the view model comes from a factory built on the app container's repository.
 * viewModel() ties it to the current owner, so the same instance and its state survive
 * recomposition.
 */
@Composable
fun SearchScreen(
    onTitleClick: (Title) -> Unit,
    modifier: Modifier = Modifier,
    viewModel: SearchViewModel = viewModel(
        factory = SearchViewModel.factory(LocalContext.current.dalmetixApp().appContainer.repository)
    ),
) {
    // Each new uiState emission recomposes the screen, so every branch below sees one consistent
    // snapshot.
    val state by viewModel.uiState.collectAsState()
    val focusRequester = remember { FocusRequester() }
    val size = LocalWidthSizeClass.current
    val contentPadding = contentPadding(size)

    // Keyed on Unit, this runs once when the screen enters composition. Keystrokes and new results
    // recompose the screen without asking for focus again.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }

    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = contentPadding, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text("Search", style = MaterialTheme.typography.headlineSmall)
        OutlinedTextField(
            value = state.query,
            onValueChange = viewModel::onQueryChange,
            modifier = Modifier
                .focusRequester(focusRequester)
                .fillMaxWidth(),
            placeholder = { Text("Search movies and TV shows") },
            singleLine = true,
        )

        // The checks run in a fixed order and each returns early: blank query, then loading, then
        // error (only while no results are shown: a failed later page keeps them, and scrolling
        // back to the last one asks again), then no results. A whitespace-only query counts as
        // blank.
        if (state.query.isBlank()) {
            // Before the user types: show recent searches instead of an empty state.
            RecentSearches(
                recent = state.recent,
                onSearch = viewModel::onQueryChange,
                onRemove = viewModel::removeRecent,
                onClear = viewModel::clearRecent,
                modifier = Modifier.fillMaxWidth(),
            )
            return@Column
        }

        if (state.isLoading) {
            // weight(1f) gives the box the Column's remaining height, so the spinner is centred in
            // the space under the field rather than just under it.
            Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                ThemeSpinner()
            }
            return@Column
        }

        // takeIf returns null while results exist, so the chain is skipped and the grid renders
        // despite the error.
        state.error?.takeIf { state.results.isEmpty() }?.let { message ->
            Text(message, color = MaterialTheme.colorScheme.error)
            return@Column
        }

        if (state.query.isNotBlank() && state.results.isEmpty()) {
            Text("No matches")
            return@Column
        }

        // The grid's column setup follows the width size class, the same value that sets the
        // horizontal padding above.
        val columnCount = posterGridCells(size)
        LazyVerticalGrid(
            columns = columnCount,
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            contentPadding = PaddingValues(bottom = 24.dp),
        ) {
            // Lazy grid keys must be unique, so media and id are joined. Two titles that share an
            // id but differ in media still get distinct keys.
            itemsIndexed(state.results, key = { _, it -> "${it.media}-${it.id}" }) { index, title ->
                // Infinite scroll: request the next page once the last item is shown.
                if (index == state.results.lastIndex) {
                    // The effect restarts only when index or page changes. With 20 results,
                    // showing index 19 calls loadMore. Once the next page arrives, lastIndex
                    // becomes 39, so the trigger moves there. If a load adds nothing, the keys
                    // stay the same and no repeat call happens while the item stays composed.
                    LaunchedEffect(index, state.page) { viewModel.loadMore() }
                }
                // The query is recorded before onTitleClick runs, so it is saved ahead of
                // navigation. The badge is an empty string for released titles, and also when
                // comingSoonLabel is null.
                PosterCard(
                    title = title.name,
                    posterUrl = title.posterUrl,
                    onClick = {
                        viewModel.rememberCurrentQuery()
                        onTitleClick(title)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    badgeText = (if (title.isReleased) null else title.comingSoonLabel).orEmpty(),
                )
            }
        }
    }
}

/**
 * FlowRow needs the ExperimentalLayoutApi opt-in.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun RecentSearches(
    recent: List<String>,
    onSearch: (String) -> Unit,
    onRemove: (String) -> Unit,
    onClear: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // With no history, a hint replaces the header and the Clear button.
    if (recent.isEmpty()) {
        Text(
            "Start typing to search",
            modifier = modifier,
            color = OnSurfaceVariant,
        )
        return
    }
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            Text(
                "Recent searches",
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.weight(1f),
            )
            TextButton(onClick = onClear) { Text("Clear") }
        }
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A chip tap passes its text to onSearch, which fills the field and starts a search.
            // Only the small close icon removes the entry, through its own clickable.
            recent.forEach { search ->
                InputChip(
                    selected = false,
                    onClick = { onSearch(search) },
                    label = { Text(search) },
                    trailingIcon = {
                        Icon(
                            Icons.Filled.Close,
                            contentDescription = "Remove $search",
                            modifier = Modifier
                                .size(16.dp)
                                .clickable { onRemove(search) },
                        )
                    },
                )
            }
        }
    }
}
