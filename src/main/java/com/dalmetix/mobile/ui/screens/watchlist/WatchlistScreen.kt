/*
 * Shows the profile's watchlist together with any offline downloads, as either a poster grid or a
 * swipeable list, chosen by a stored preference. WatchlistScreen reads the saved titles, the
 * download items and the view flag from the app container, and it recomposes whenever any of them
 * emits. Taps go through openSaved and openDownload, which open the title or, for finished
 * downloads, start offline playback. Deletions are staged in two nullable state holders that drive
 * confirmation dialogs. SwipeWatchlistRow turns a completed swipe into a single delete callback.
 */
package com.dalmetix.mobile.ui.screens.watchlist

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ViewList
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.dalmetix.mobile.DalmetixApplication
import com.dalmetix.mobile.data.model.SavedTitle
import com.dalmetix.mobile.data.offline.OfflineItem
import com.dalmetix.mobile.data.offline.OfflineStatus
import com.dalmetix.mobile.ui.adaptive.LocalWidthSizeClass
import com.dalmetix.mobile.ui.adaptive.contentPadding
import com.dalmetix.mobile.ui.adaptive.posterGridCells
import com.dalmetix.mobile.ui.components.PosterCard
import com.dalmetix.mobile.ui.components.posterTileShape
import com.dalmetix.mobile.ui.theme.Background
import com.dalmetix.mobile.ui.theme.OnSurfaceVariant
import kotlinx.coroutines.launch

/**
 * Both layouts emit the same sequence: a header with the view toggle, a Downloads section only
 * when downloads exist, then the saved section or an empty hint. The toggle writes the preference
 * rather than local state, so the chosen layout comes back through watchlistListViewFlow and
 * persists beyond this composition.
 */
@Composable
fun WatchlistScreen(
    onTitleClick: (SavedTitle) -> Unit,
    onPlayOffline: (OfflineItem) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // This cast throws ClassCastException unless the application class is DalmetixApplication.
    val container = (context.applicationContext as DalmetixApplication).appContainer
    val preferences = container.preferences
    val downloads = container.offlineDownloads

    // Both preference flows start from an empty list and false, so until stored values arrive the
    // first frame shows the grid with the empty hint. downloads.items is collected without an
    // initial value, which Compose only allows for a StateFlow, so its current value is used at
    // once.
    val saved by preferences.watchlistFlow.collectAsState(initial = emptyList())
    val offline by downloads.items.collectAsState()
    val listView by preferences.watchlistListViewFlow.collectAsState(initial = false)
    val width = LocalWidthSizeClass.current
    val horizontal = contentPadding(width)
    val scope = rememberCoroutineScope()

    // A non-null value here opens the matching dialog at the end of this function, and setting it
    // back to null closes it. Each dialog holds at most one pending item.
    var removing by remember { mutableStateOf<SavedTitle?>(null) }
    var cancelingDownload by remember { mutableStateOf<OfflineItem?>(null) }

    if (listView) {
        LazyColumn(
            modifier = modifier.fillMaxSize().padding(horizontal = horizontal),
            contentPadding = PaddingValues(top = 8.dp, bottom = 24.dp),
        ) {
            item {
                WatchlistHeader(
                    listView = true,
                    onToggle = { scope.launch { preferences.setWatchlistListView(false) } },
                )
            }

            if (offline.isNotEmpty()) {
                item { SectionLabel("Downloads") }
                // Download keys carry a dl- prefix so they cannot collide with saved-title keys in
                // the same lazy list, where a duplicate key makes Compose throw. For example, a
                // download keyed x becomes dl-x, while a saved movie with id 42 becomes movie-42.
                items(
                    offline,
                    key = { "dl-${it.key}" },
                ) { item ->
                    SwipeWatchlistRow(
                        rowKey = "dl-${item.key}",
                        title = item.label,
                        posterUrl = item.posterUrl,
                        subtitle = downloadSubtitle(item),
                        onClick = { openDownload(onPlayOffline, onTitleClick, item) },
                        onSwipeDelete = { cancelingDownload = item },
                        dismissOnSwipe = false,
                    )
                }
            }

            // The second heading reads Saved when there are no downloads and My List when the
            // Downloads section is shown above it.
            item { SectionLabel(if (offline.isEmpty()) "Saved" else "My List") }
            if (saved.isEmpty()) {
                item { EmptyWatchlistHint() }
            } else {
                // In this layout a swiped saved row calls removeFromWatchlist straight away in a
                // coroutine, without the removing dialog. The row snaps back and only leaves the
                // list once watchlistFlow emits a list without it.
                items(
                    saved,
                    key = { "${it.media}-${it.id}" },
                ) { item ->
                    SwipeWatchlistRow(
                        rowKey = "${item.media}-${item.id}",
                        title = item.name,
                        posterUrl = item.posterUrl,
                        subtitle = savedSubtitle(item),
                        onClick = { openSaved(onTitleClick, item) },
                        onSwipeDelete = { scope.launch { preferences.removeFromWatchlist(item) } },
                        dismissOnSwipe = false,
                    )
                }
            }
        }
    } else {
        LazyVerticalGrid(
            columns = posterGridCells(width),
            modifier = modifier.fillMaxSize().padding(horizontal = horizontal),
            contentPadding = PaddingValues(top = 8.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Headers, section labels and the empty hint span maxLineSpan, so they take a full
            // grid row whatever column count posterGridCells yields.
            item(span = { GridItemSpan(maxLineSpan) }) {
                WatchlistHeader(
                    listView = false,
                    onToggle = { scope.launch { preferences.setWatchlistListView(true) } },
                )
            }

            if (offline.isNotEmpty()) {
                item(span = { GridItemSpan(maxLineSpan) }) { SectionLabel("Downloads") }
                items(
                    offline,
                    key = { "dl-${it.key}" },
                ) { item ->
                    PosterCard(
                        title = item.label,
                        posterUrl = item.posterUrl,
                        onClick = { openDownload(onPlayOffline, onTitleClick, item) },
                        subtitle = downloadSubtitle(item),
                        onSwipeDelete = { cancelingDownload = item },
                        dismissOnSwipe = false,
                    )
                }
            }

            item(span = { GridItemSpan(maxLineSpan) }) {
                SectionLabel(if (offline.isEmpty()) "Saved" else "My List")
            }
            if (saved.isEmpty()) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    EmptyWatchlistHint()
                }
            } else {
                // Here a swipe only stages the title in removing, and the confirmation dialog
                // decides whether it is deleted.
                items(
                    saved,
                    key = { "${it.media}-${it.id}" },
                ) { item ->
                    PosterCard(
                        title = item.name,
                        posterUrl = item.posterUrl,
                        onClick = { openSaved(onTitleClick, item) },
                        subtitle = savedSubtitle(item),
                        onSwipeDelete = { removing = item },
                        dismissOnSwipe = false,
                    )
                }
            }
        }
    }

    // Confirming removes the title inside a coroutine and clears removing only after
    // removeFromWatchlist returns, so the dialog stays up while the removal runs. Dismissing or
    // pressing Cancel just drops the pending item.
    removing?.let { item ->
        AlertDialog(
            onDismissRequest = { removing = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        scope.launch {
                            preferences.removeFromWatchlist(item)
                            removing = null
                        }
                    },
                ) { Text("Remove") }
            },
            dismissButton = {
                TextButton(onClick = { removing = null }) { Text("Cancel") }
            },
            title = { Text("Remove from Watchlist?") },
            text = { Text("${item.name} will be removed from this profile.") },
        )
    }

    // downloads.remove is called directly in the click handler rather than in a coroutine, so the
    // dialog closes in the same click.
    cancelingDownload?.let { item ->
        AlertDialog(
            onDismissRequest = { cancelingDownload = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        downloads.remove(item.key)
                        cancelingDownload = null
                    },
                ) { Text("Delete") }
            },
            dismissButton = {
                TextButton(onClick = { cancelingDownload = null }) { Text("Cancel") }
            },
            title = { Text("Remove download?") },
            text = { Text("${item.label} will be removed from this phone.") },
        )
    }
}

@Composable
private fun WatchlistHeader(
    listView: Boolean,
    onToggle: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "Watchlist",
            style = MaterialTheme.typography.headlineSmall,
            modifier = Modifier.weight(1f),
        )
        // The icon shows the layout the button switches to: the grid icon while in list view and
        // the list icon while in grid view.
        IconButton(onClick = onToggle) {
            Icon(
                imageVector = if (listView) {
                    Icons.Filled.GridView
                } else {
                    Icons.AutoMirrored.Filled.ViewList
                },
                contentDescription = if (listView) "Grid view" else "List view",
            )
        }
    }
}

@Composable
internal fun SectionLabel(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.padding(top = 8.dp, bottom = 8.dp),
    )
}

@Composable
internal fun EmptyWatchlistHint() {
    Text(
        text = "Nothing saved yet. Open a title and add it to your watchlist.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

@Composable
internal fun SwipeWatchlistRow(
    rowKey: String,
    title: String,
    posterUrl: String?,
    subtitle: String,
    onClick: () -> Unit,
    onSwipeDelete: () -> Unit,
    /** When false, the row snaps back after [onSwipeDelete] instead of staying dismissed. */
    dismissOnSwipe: Boolean,
) {
    // key(rowKey) ties the remembered dismiss state and the handled flag to this row's identity,
    // so a row that moves or is replaced does not inherit another title's swipe state.
    key(rowKey) {
        val dismissState = rememberSwipeToDismissBoxState()
        // handled stops onSwipeDelete from firing a second time while the state still reads
        // EndToStart.
        var handled by remember(rowKey) { mutableStateOf(false) }

        // The effect restarts on every change of currentValue. When a swipe settles at EndToStart,
        // it calls onSwipeDelete once. With dismissOnSwipe false it then awaits reset, which
        // returns the row to Settled, and clears handled so a later swipe fires again. With
        // dismissOnSwipe true, handled stays set and the row stays dismissed.
        LaunchedEffect(dismissState.currentValue, rowKey) {
            if (dismissState.currentValue == SwipeToDismissBoxValue.EndToStart && !handled) {
                handled = true
                onSwipeDelete()
                if (!dismissOnSwipe) {
                    dismissState.reset()
                    handled = false
                }
            }
        }

        // Start-to-end dismissal is disabled, so only the EndToStart direction checked above can
        // settle the box, and nothing is drawn behind the row as it slides.
        SwipeToDismissBox(
            state = dismissState,
            enableDismissFromStartToEnd = false,
            backgroundContent = {},
        ) {
            WatchlistListRow(
                title = title,
                posterUrl = posterUrl,
                subtitle = subtitle,
                onClick = onClick,
            )
        }
    }
}

@Composable
private fun WatchlistListRow(
    title: String,
    posterUrl: String?,
    subtitle: String,
    onClick: () -> Unit,
) {
    // The background, click handler and padding are applied in that order, so the whole padded row
    // is tappable and painted with the screen Background.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Background)
            .clickable(onClick = onClick)
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // A fixed 56 by 80 dp tile with a faint white fill. Without a poster URL it shows the
        // first character of the title instead, or nothing for an empty title.
        Box(
            modifier = Modifier
                .width(56.dp)
                .height(80.dp)
                .clip(posterTileShape)
                .background(Color.White.copy(alpha = 0.06f)),
            contentAlignment = Alignment.Center,
        ) {
            if (posterUrl != null) {
                AsyncImage(
                    model = posterUrl,
                    contentDescription = title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                Text(
                    text = title.take(1),
                    style = MaterialTheme.typography.titleMedium,
                    color = OnSurfaceVariant,
                )
            }
        }

        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                style = MaterialTheme.typography.titleMedium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // Blank subtitles are skipped entirely, so rows without one do not keep the extra 4 dp
            // gap.
            if (subtitle.isNotBlank()) {
                Text(
                    text = subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = OnSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
        }
    }
}

/**
 * Joins the year and the upper-cased media type with a middle dot, dropping a blank year. For
 * example, year 2019 and media movie give 2019 · MOVIE, while a blank year gives just MOVIE.
 */
internal fun savedSubtitle(item: SavedTitle): String =
    listOfNotNull(item.year.takeIf { it.isNotBlank() }, item.media.uppercase()).joinToString(" · ")

/**
 * The when has no else branch, so every OfflineStatus value must be listed here or this stops
 * compiling. Downloading progress is multiplied by 100 and truncated, so 0.456 reads 45% saved. A
 * Failed item shows its own error text when it has one.
 */
internal fun downloadSubtitle(item: OfflineItem): String = when (item.status) {
    OfflineStatus.Ready -> "Ready offline"
    OfflineStatus.Preparing -> "Finding stream…"
    OfflineStatus.Downloading -> "${(item.progress * 100).toInt()}% saved"
    OfflineStatus.Queued -> "Waiting…"
    OfflineStatus.Failed -> item.error ?: "Failed"
}

internal fun openSaved(onTitleClick: (SavedTitle) -> Unit, item: SavedTitle) = onTitleClick(item)

/**
 * Only a Ready download plays offline. Any other status opens the title instead, using a
 * SavedTitle built from the download's own id, media, name, poster and year without looking it up
 * in the watchlist.
 */
internal fun openDownload(onPlayOffline: (OfflineItem) -> Unit, onTitleClick: (SavedTitle) -> Unit, item: OfflineItem) {
    if (item.status == OfflineStatus.Ready) {
        onPlayOffline(item)
    } else {
        onTitleClick(
            SavedTitle(
                id = item.titleId,
                media = item.media,
                name = item.name,
                posterUrl = item.posterUrl,
                year = item.year,
            ),
        )
    }
}
