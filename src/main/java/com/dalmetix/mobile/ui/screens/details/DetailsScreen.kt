/*
 * Builds a title's page from DetailsViewModel state, showing an error or loading placeholder until
 * details exist and then one LazyColumn of keyed items. Download status is not stored here: each
 * recomposition matches the viewModel's downloads list against the title through
 * detailsScreenDownloadState, and films always use the pair season 1, episode 1. Episode rows are
 * drawn by EpisodeListItemContent, which gets the State holders themselves so its click handlers
 * read current values at tap time. The film delete confirmation lives in remembered local state,
 * and its AlertDialog is composed next to the list rather than inside it.
 */
package com.dalmetix.mobile.ui.screens.details

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.DownloadDone
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import coil3.compose.AsyncImage
import com.dalmetix.mobile.dalmetixApp
import com.dalmetix.mobile.data.model.Title
import com.dalmetix.mobile.data.model.TitleDetails
import com.dalmetix.mobile.data.offline.OfflineStatus
import com.dalmetix.mobile.ui.adaptive.LocalWidthSizeClass
import com.dalmetix.mobile.ui.adaptive.contentPadding
import com.dalmetix.mobile.ui.components.ErrorState
import com.dalmetix.mobile.ui.components.LoadingState
import com.dalmetix.mobile.ui.components.TitleRow
import com.dalmetix.mobile.ui.theme.Accent
import com.dalmetix.mobile.ui.theme.Background
import com.dalmetix.mobile.ui.theme.Gold
import com.dalmetix.mobile.ui.theme.OnSurfaceVariant

/**
 * A title's page: backdrop, facts and overview, Play, the Watchlist and Remind-me toggles, the
 * trailer, seasons with their episodes (play, download, remove), the cast and similar titles.
 * [onPlay] gets the season and episode (null for films) and [preferredServerId].
 */
@Composable
fun DetailsScreen(
    onBack: () -> Unit,
    onPlay: (title: Title, season: Int?, episode: Int?, serverId: String?) -> Unit,
    onTitleClick: (Title) -> Unit,
    preferredServerId: String,
    modifier: Modifier = Modifier,
    viewModel: DetailsViewModel = LocalContext.current.dalmetixApp().appContainer.let { container ->
        viewModel(factory = DetailsViewModel.factory(container.repository, container.offlineDownloads))
    },
) {
    // The State object is kept as well as its value, because EpisodeListItemContent reads
    // uiState.value later, inside click handlers.
    val uiState = viewModel.uiState.collectAsState()
    // This is passed on as State for the same reason, so episode rows see download progress as it
    // changes.
    val downloads = viewModel.downloads.collectAsState()
    // This snapshot drives this composition; lambdas built below capture it and not later values.
    val state = uiState.value
    val context = LocalContext.current
    // One horizontal padding, chosen by width class, is shared by every section so their edges
    // line up.
    val pad = contentPadding(LocalWidthSizeClass.current)
    // The film download waiting for the "Delete download?" confirmation.
    var confirmDelete by remember { mutableStateOf(false) }
    val details = state.details
    // The order of the branches matters: an error only shows while details are null, so an error
    // after details have loaded leaves the page on screen.
    when {
        // The retry action re-runs viewModel.load.
        details == null && state.error != null -> ErrorState(state.error, viewModel::load, modifier.fillMaxSize())
        details == null -> LoadingState(modifier.fillMaxSize())
        else -> {
            val title = details.title
            // Any media other than "tv" is handled as a film.
            val isTv = title.media == "tv"
            // For tv this stays null, because each episode row looks up its own download. For
            // films, detailsScreenDownloadState ignores the season and episode, so 1, 1 is only
            // the fixed film pair.
            val filmDownload = if (isTv) null else detailsScreenDownloadState(state, downloads.value, 1, 1)
            LazyColumn(modifier.fillMaxSize().background(Background), contentPadding = PaddingValues(bottom = 32.dp)) {
                // Every outer item has a fixed string key, so sections keep their place and state
                // when others appear or disappear.
                item(key = "header") { DetailsHeader(details, onBack) }
                item(key = "actions") {
                    Column(Modifier.padding(horizontal = pad), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                            // An unreleased title shows the reminder toggle where Play would be.
                            if (title.isReleased) {
                                // For tv, Play sends the season and episode currently selected in
                                // state, while films send nulls for both.
                                Button(
                                    onClick = {
                                        if (isTv) onPlay(title, state.season, state.episode, preferredServerId)
                                        else onPlay(title, null, null, preferredServerId)
                                    },
                                    colors = ButtonDefaults.buttonColors(containerColor = Accent),
                                ) {
                                    Icon(Icons.Filled.PlayArrow, contentDescription = null)
                                    // For example, season 2, episode 5 gives the label "Play S2
                                    // E5".
                                    Text(if (isTv) "Play S${state.season} E${state.episode}" else "Play")
                                }
                            } else {
                                OutlinedButton(onClick = ToggleReminderFunction(viewModel)) {
                                    Icon(if (state.reminded) Icons.Filled.NotificationsActive else Icons.Filled.Notifications, contentDescription = null)
                                    Text(if (state.reminded) "Reminder set" else "Remind me")
                                }
                            }
                            OutlinedButton(onClick = ToggleWatchlistFunction(viewModel)) {
                                Icon(if (state.saved) Icons.Filled.Check else Icons.Filled.Add, contentDescription = null)
                                Text(if (state.saved) "In Watchlist" else "Watchlist")
                            }
                            // Only released films get a download button here, because tv downloads
                            // are per episode in the rows below.
                            if (!isTv && title.isReleased) {
                                // A Ready download asks for delete confirmation, and a missing or
                                // Failed one starts a download. Queued, Preparing and Downloading
                                // fall through both branches, so a tap on them does nothing.
                                IconButton(onClick = {
                                    if (filmDownload?.status == OfflineStatus.Ready) {
                                        confirmDelete = true
                                    } else if (filmDownload == null || filmDownload.status == OfflineStatus.Failed) {
                                        // The notification permission is asked for before the
                                        // download is queued.
                                        detailsScreenRequestNotify(context)
                                        viewModel.enqueueDownload(1, 1, preferredServerId)
                                    }
                                }) {
                                    // Only Ready shows the done icon; work in progress still shows
                                    // the plain Download icon.
                                    Icon(
                                        if (filmDownload?.status == OfflineStatus.Ready) Icons.Filled.DownloadDone else Icons.Filled.Download,
                                        contentDescription = if (filmDownload?.status == OfflineStatus.Ready) "Downloaded" else "Download",
                                    )
                                }
                            }
                        }
                        // A blank overview or director is left out instead of drawing an empty
                        // line.
                        if (title.overview.isNotBlank()) Text(title.overview, color = Color.White.copy(alpha = 0.85f))
                        if (details.director.isNotBlank()) Text("Director: ${details.director}", color = OnSurfaceVariant)
                    }
                }
                // The trailer item exists only when details carry a trailerKey.
                details.trailerKey?.let { key ->
                    item(key = "trailer") {
                        AndroidView(
                            factory = { createTrailerWebView(it).apply {
                                // Autoplay is off and sound is on, so the trailer waits for a tap
                                // and then plays unmuted.
                                loadDataWithBaseURL("https://www.youtube-nocookie.com/", trailerHtml(key, autoplay = false, unmute = true), "text/html", "utf-8", null)
                            } },
                            modifier = Modifier.padding(horizontal = pad, vertical = 16.dp).fillMaxWidth().aspectRatio(16f / 9f),
                        )
                    }
                }
                // Season chips and episode rows appear only for tv with at least one season.
                // Episode items are added straight into the outer LazyColumn, not nested in their
                // own list.
                if (isTv && details.seasons.isNotEmpty()) {
                    item(key = "seasons") {
                        val selectSeason = SelectSeasonFunction(viewModel)
                        LazyRow(
                            contentPadding = PaddingValues(horizontal = pad, vertical = 12.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Chips are keyed by season number, so season numbers must be distinct
                            // within the row.
                            items(details.seasons, key = { it.number }) { season ->
                                FilterChip(
                                    selected = season.number == state.season,
                                    onClick = { selectSeason(season.number) },
                                    label = { Text(season.name) },
                                )
                            }
                        }
                    }
                    // This count and the key and content-type helpers all read this same list, so
                    // they agree on size within one composition.
                    val episodes = state.episodes
                    // A new content object is built on each recomposition. It holds this episode
                    // snapshot, but it takes uiState and downloads as State so it can read live
                    // values.
                    val content = EpisodeListItemContent(episodes, viewModel, details, onPlay, uiState, preferredServerId, context, pad, downloads)
                    // Keys take the form "episode-3", built from the episode number, so two
                    // episodes with the same number in one list would collide.
                    items(
                        episodes.size,
                        key = EpisodeListKeyAt({ _, episode -> "episode-${episode.number}" }, episodes),
                        contentType = EpisodeListNoContentType(episodes),
                    ) { index -> content(this, index) }
                }
                if (details.cast.isNotEmpty()) {
                    item(key = "cast") {
                        Column(Modifier.padding(top = 20.dp)) {
                            Text("Cast", Modifier.padding(horizontal = pad), style = MaterialTheme.typography.titleMedium)
                            LazyRow(
                                contentPadding = PaddingValues(horizontal = pad, vertical = 10.dp),
                                horizontalArrangement = Arrangement.spacedBy(14.dp),
                            ) {
                                // Cast entries have no key, so they are identified by position.
                                items(details.cast) { member ->
                                    Column(Modifier.width(84.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                                        // When there is no profile picture, the faint circular
                                        // background stays visible as a placeholder.
                                        AsyncImage(
                                            member.profileUrl,
                                            contentDescription = null,
                                            modifier = Modifier.size(72.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.08f)),
                                            contentScale = ContentScale.Crop,
                                        )
                                        // Names may wrap to two lines, but the character name is
                                        // cut to one.
                                        Text(member.name, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
                                        Text(member.character, maxLines = 1, overflow = TextOverflow.Ellipsis, color = OnSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                                    }
                                }
                            }
                        }
                    }
                }
                if (details.similar.isNotEmpty()) {
                    item(key = "similar") {
                        // Similar titles reuse TitleRow, and taps go to onTitleClick rather than
                        // onPlay.
                        Box(Modifier.padding(top = 20.dp)) { TitleRow("More like this", details.similar, onTitleClick) }
                    }
                }
            }
            // The dialog shows while confirmDelete is true. Dismissing it, Cancel and Delete all
            // clear the flag, and Delete then removes the film download using the same 1, 1 pair
            // used to queue it.
            if (confirmDelete) {
                AlertDialog(
                    onDismissRequest = { confirmDelete = false },
                    title = DeleteDownloadDialogLabels.title,
                    confirmButton = {
                        TextButton(
                            onClick = {
                                confirmDelete = false
                                viewModel.removeDownload(1, 1)
                            },
                            content = DeleteDownloadDialogLabels.delete,
                        )
                    },
                    dismissButton = {
                        TextButton(onClick = { confirmDelete = false }, content = DeleteDownloadDialogLabels.cancel)
                    },
                )
            }
        }
    }
}

/** Backdrop with the back button, then the name and the facts line. */
@Composable
private fun DetailsHeader(details: TitleDetails, onBack: () -> Unit) {
    // The header draws a backdrop with the back button over it, then the name, the facts line and
    // the rating.
    val title = details.title
    Column {
        Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f)) {
            // The backdrop falls back to the poster when no backdrop URL exists.
            AsyncImage(
                title.backdropUrl ?: title.posterUrl,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // The gradient fades the image into the page Background towards the bottom edge.
            Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color.Transparent, Background))))
            // The back button is drawn last so it sits on top of the image and the gradient.
            IconButton(onClick = onBack, modifier = Modifier.padding(8.dp)) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.White)
            }
        }
        Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(title.name, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            // Blank parts are dropped before joining. For example, year "2021", runtime "2h 5m",
            // blank genres and a released title give "2021 · 2h 5m". The coming-soon label is
            // added only while the title is unreleased.
            val facts = listOfNotNull(
                title.year.takeIf { it.isNotBlank() },
                details.runtimeLabel.takeIf { it.isNotBlank() },
                details.genres.takeIf { it.isNotBlank() },
                if (title.isReleased) null else title.comingSoonLabel,
            ).joinToString(" · ")
            // If every part was dropped, the joined string is empty and the facts line is skipped.
            if (facts.isNotBlank()) Text(facts, color = OnSurfaceVariant)
            // A rating of 0 or below is hidden. Otherwise it has one decimal, so 7.46 becomes "★
            // 7.5", with the decimal separator taken from the default locale.
            if (title.voteAverage > 0) Text("★ %.1f".format(title.voteAverage), color = Gold)
        }
        // A 4dp spacer separates the header from the actions item that follows.
        Box(Modifier.height(4.dp))
    }
}
