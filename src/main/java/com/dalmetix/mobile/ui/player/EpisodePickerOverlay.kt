/*
 * Renders a full-screen black overlay for picking an episode. At the top sit a back button and a
 * season label that can open a season menu; below them is a horizontally snapping strip of episode
 * cards. The caller supplies the season being viewed, the season and episode now playing, and
 * lookups that give watch progress and offline state for a (season, episode) pair; user actions go
 * back out through the callbacks. The overlay itself keeps only the scroll position and whether
 * the menu is open. Each card shows a still, a progress bar, a title with a download control, the
 * runtime and an overview, and the download control picks its icon and action from the item's
 * offline status.
 */
package com.dalmetix.mobile.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.DownloadDone
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.dalmetix.mobile.data.model.Episode
import com.dalmetix.mobile.data.model.SeasonInfo
import com.dalmetix.mobile.data.offline.OfflineItem
import com.dalmetix.mobile.data.offline.OfflineStatus
import com.dalmetix.mobile.ui.theme.Accent
import com.dalmetix.mobile.ui.theme.SpinnerRed

/**
 * Episode picker shown inside the player.
 *
 * Behaviour:
 *   - A season selector (menu enabled when there is more than one season).
 *   - Horizontal strip of episode cards from [episodes].
 *   - Tapping a card calls onPlay(season, episode).
 *   - Auto-scrolls to the current episode.
 */
@Composable
fun EpisodePickerOverlay(
    seasons: List<SeasonInfo>,
    episodes: List<Episode>,
    viewingSeason: Int,
    currentSeason: Int,
    currentEpisode: Int,
    progressOf: (Int, Int) -> Float,
    downloadOf: (Int, Int) -> OfflineItem?,
    onBack: () -> Unit,
    onSeason: (Int) -> Unit,
    onPlay: (Int, Int) -> Unit,
    onDownload: (Episode) -> Unit,
    onRemoveDownload: (Episode) -> Unit,
) {
    // The season's own name is used only when a season with that number exists and its name is not
    // blank; otherwise the label falls back to "Season N". For example, viewingSeason 3 with no
    // matching entry, or a matching entry with a blank name, both give "Season 3".
    val currentSeasonLabel = seasons
        .firstOrNull { it.number == viewingSeason }
        ?.let { it.name.takeIf { n -> n.isNotBlank() } ?: "Season $viewingSeason" }
        ?: "Season $viewingSeason"

    // The same list state drives both the snap fling behaviour and the programmatic scroll below,
    // so the effect's jump and the user's flings act on one scroll position.
    val listState = rememberLazyListState()
    val snapFling = rememberSnapFlingBehavior(listState)
    // indexOfFirst returns -1 when the playing episode is not in this list, for example while
    // another season is being viewed, and coerceAtLeast turns that into 0 so the strip starts at
    // its first card.
    val currentEpIndex =
        episodes.indexOfFirst { it.season == currentSeason && it.number == currentEpisode }.coerceAtLeast(0)

    // Auto-scroll to the currently-playing episode whenever the viewed
    // season, the episode count or the current index changes.
    LaunchedEffect(viewingSeason, episodes.size, currentEpIndex) {
        // The fallback index 0 only points at a real card when the list has items, so an empty
        // strip is left unscrolled.
        if (episodes.isNotEmpty()) listState.scrollToItem(currentEpIndex)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(bottom = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack, content = episodePickerBackIcon)
            Spacer(Modifier.weight(1f))
            // The menu-open flag is remembered here and read only by the dropdown below;
            // dismissing the menu or picking a season sets it back to false.
            var seasonMenu by remember { mutableStateOf(false) }
            Box(contentAlignment = Alignment.TopStart) {
                // Clicking is enabled only when there are at least two seasons, so with zero or
                // one season the label is plain text and the menu can never open.
                Text(
                    text = currentSeasonLabel,
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .clickable(enabled = seasons.size > 1) { seasonMenu = true }
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                )
                // Each menu entry uses the same blank-name fallback as the header label. Choosing
                // one closes the menu first and then passes the season's number, not its position
                // in the list, to onSeason.
                DropdownMenu(expanded = seasonMenu, onDismissRequest = { seasonMenu = false }) {
                    seasons.forEach { s ->
                        DropdownMenuItem(
                            text = { Text(s.name.ifBlank { "Season ${s.number}" }) },
                            onClick = { seasonMenu = false; onSeason(s.number) },
                        )
                    }
                }
            }
        }
        LazyRow(
            state = listState,
            flingBehavior = snapFling,
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 8.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // All per-episode inputs and callbacks are handed to EpisodeItemContent once, and each
            // lazy slot then renders itself by calling Content with its own index.
            val itemContent = EpisodeItemContent(
                episodes, currentSeason, currentEpisode, progressOf, downloadOf, onPlay, onDownload, onRemoveDownload,
            )
            // Keys are built from season and number, so season 2 episode 5 becomes "2-5". Keys
            // must be unique within a lazy list, so each (season, number) pair may appear only
            // once in episodes.
            items(
                count = episodes.size,
                key = EpisodeKeyLookup({ "${it.season}-${it.number}" }, episodes),
                contentType = EpisodeContentTypeLookup(EpisodeNoContentType, episodes),
            ) { index -> with(itemContent) { Content(index) } }
        }
    }
}

/**
 * Draws one card of fixed width 228dp. Tapping the thumbnail calls onPlay, while the download
 * button at the title row handles offline actions separately, so the two taps do not overlap.
 */
@Composable
internal fun EpisodeStripCard(
    episode: Episode,
    playing: Boolean,
    progress: Float,
    download: OfflineItem?,
    onPlay: () -> Unit,
    onDownload: () -> Unit,
    onRemoveDownload: () -> Unit,
) {
    Column(
        modifier = Modifier.width(228.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(128.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(Color.White.copy(alpha = 0.08f))
                .clickable(onClick = onPlay),
            contentAlignment = Alignment.Center,
        ) {
            // When stillUrl is null no image is drawn, and the card shows only the translucent
            // background behind the play badge.
            episode.stillUrl?.let {
                AsyncImage(
                    model = it,
                    contentDescription = episode.name,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .border(2.dp, Color.White, CircleShape)
                    .background(Color.Black.copy(alpha = 0.28f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Filled.PlayArrow,
                    contentDescription = "Play",
                    modifier = Modifier.size(24.dp),
                    tint = Color.White,
                )
            }
            // Progress of 0.02 or less draws no bar at all. Above that, the fill width is clamped
            // to between 0.02 and 1, so 0.5 fills half the width and 1.4 fills all of it. The
            // playing card uses Accent and every other card uses SpinnerRed.
            if (progress > 0.02f) {
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .fillMaxWidth()
                        .height(3.dp)
                        .background(Color.White.copy(alpha = 0.28f)),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(progress.coerceIn(0.02f, 1f))
                            .height(3.dp)
                            .background(if (playing) Accent else SpinnerRed),
                    )
                }
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The title reads as "number. name" on a single ellipsized line. The weight of 1f
            // gives it the space left over after the fixed 32dp download button.
            Text(
                text = "${episode.number}. ${episode.name}",
                modifier = Modifier.weight(1f),
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            EpisodeDownloadButton(
                item = download,
                onDownload = onDownload,
                onCancelOrRemove = onRemoveDownload,
            )
        }
        // A blank runtime label removes the line entirely rather than leaving an empty gap under
        // the title.
        if (episode.runtimeLabel.isNotBlank()) {
            Text(
                text = episode.runtimeLabel,
                color = Color.White.copy(alpha = 0.55f),
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
            )
        }
        // A blank overview is skipped; otherwise it is capped at four lines and ellipsized.
        if (episode.overview.isNotBlank()) {
            Text(
                text = episode.overview,
                color = Color.White.copy(alpha = 0.62f),
                fontSize = 13.sp,
                lineHeight = 18.sp,
                maxLines = 4,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Queued, Preparing and Downloading count as active and show a progress ring, while Ready shows a
 * done icon. A null item or any other status shows the plain download icon. A tap in the active or
 * ready state calls onCancelOrRemove, and a tap in any other state calls onDownload.
 */
@Composable
private fun EpisodeDownloadButton(
    item: OfflineItem?,
    onDownload: () -> Unit,
    onCancelOrRemove: () -> Unit,
) {
    val active = item?.status == OfflineStatus.Queued ||
        item?.status == OfflineStatus.Preparing ||
        item?.status == OfflineStatus.Downloading
    val ready = item?.status == OfflineStatus.Ready
    IconButton(
        onClick = { if (ready || active) onCancelOrRemove() else onDownload() },
        modifier = Modifier.size(32.dp),
    ) {
        if (active) {
            CircularProgressIndicator(
                progress = {
                    if (item?.status == OfflineStatus.Downloading) {
                        // The status check above means item is not null here. Reported progress is
                        // clamped to the range 0 to 1, and the queued and preparing states show an
                        // empty ring at 0.
                        item.progress.coerceIn(0f, 1f)
                    } else {
                        0f
                    }
                },
                modifier = Modifier.size(18.dp),
                color = Color.White,
                strokeWidth = 2.dp,
                trackColor = Color.White.copy(alpha = 0.22f),
            )
        } else {
            Icon(
                imageVector = if (ready) Icons.Filled.DownloadDone else Icons.Filled.Download,
                contentDescription = if (ready) "Remove download" else "Download",
                modifier = Modifier.size(20.dp),
                tint = Color.White.copy(alpha = 0.85f),
            )
        }
    }
}
