/*
 * Lays out one episode row and its download control. EpisodeListItemContent works out the
 * selection, the divider flag, the download item and the callbacks; this file only places them.
 * The row tap, the Play icon and the download control each call their own callback.
 * EpisodeDownloadControl chooses its widget from the item's status: a ring while work is under
 * way, remove when Ready, retry when Failed, and download when there is no item.
 */
package com.dalmetix.mobile.ui.screens.details

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.DownloadDone
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import com.dalmetix.mobile.data.offline.OfflineItem
import com.dalmetix.mobile.data.offline.OfflineStatus
import com.dalmetix.mobile.ui.theme.OnSurfaceVariant
import com.dalmetix.mobile.ui.theme.SurfaceElevated

/**
 * One episode of the details episode list: still, "E<n> · name", runtime, two lines of overview,
 * a Play button and the download control. Tapping the row selects the episode.
 */
@Composable
fun EpisodeListRow(
    episode: Episode,
    selected: Boolean,
    showDivider: Boolean,
    onSelect: () -> Unit,
    onPlay: () -> Unit,
    download: OfflineItem?,
    onDownload: () -> Unit,
    onRemove: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier.fillMaxWidth()) {
        // Modifier order matters here. clip comes before background and clickable so the highlight
        // and ripple follow the rounded corners, and padding comes after clickable so the padded
        // area is tappable too.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(if (selected) SurfaceElevated else Color.Transparent)
                .clickable(onClick = onSelect)
                .padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The thumbnail slot has a fixed 128 by 72 size, so rows keep one height whether or
            // not a still loads.
            Box(
                modifier = Modifier
                    .width(128.dp)
                    .height(72.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(Color.White.copy(alpha = 0.08f)),
            ) {
                // With no still URL only the faint background shows.
                episode.stillUrl?.let {
                    AsyncImage(
                        model = it,
                        contentDescription = episode.name,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                }
            }
            Spacer(Modifier.width(12.dp))
            // Weight 1f gives the text column whatever width the thumbnail and buttons leave, so
            // long text is cut off with an ellipsis instead of pushing the buttons out of the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // For example, episode 3 named "Pilot" shows as "E3 · Pilot" on a single line.
                Text(
                    text = "E${episode.number} · ${episode.name}",
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // A blank runtime or overview is skipped, so short rows have no empty gaps.
                if (episode.runtimeLabel.isNotBlank()) {
                    Text(episode.runtimeLabel, color = OnSurfaceVariant, fontSize = 13.sp)
                }
                if (episode.overview.isNotBlank()) {
                    Text(
                        text = episode.overview,
                        color = Color.White.copy(alpha = 0.62f),
                        fontSize = 13.sp,
                        lineHeight = 18.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // Play only calls onPlay. EpisodeListItemContent does the selection itself, and only
            // for released titles.
            IconButton(onClick = onPlay) {
                Icon(Icons.Filled.PlayArrow, contentDescription = "Play", tint = Color.White)
            }
            // The control gets both callbacks and calls at most one of them, depending on status.
            EpisodeDownloadControl(download, onDownload, onRemove)
        }
        // EpisodeListItemContent decides the divider so that none appears next to the highlighted
        // row.
        if (showDivider) {
            HorizontalDivider(color = Color.White.copy(alpha = 0.08f))
        }
    }
}

/**
 * Picks the download widget from the item's status. The branches cover all five statuses plus a
 * null item.
 */
@Composable
private fun EpisodeDownloadControl(
    item: OfflineItem?,
    onDownload: () -> Unit,
    onRemove: () -> Unit,
) {
    // A null item and a null status both land in the null branch, which offers a new download.
    when (item?.status) {
        // Queued and Preparing have no progress yet, so they show an empty ring.
        OfflineStatus.Queued, OfflineStatus.Preparing, OfflineStatus.Downloading -> Box(
            modifier = Modifier.size(48.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Progress is clamped, so a reported 1.3 draws a full ring and -0.2 an empty one. The
            // ring sits centred in a fixed 48dp box.
            CircularProgressIndicator(
                progress = { if (item.status == OfflineStatus.Downloading) item.progress.coerceIn(0f, 1f) else 0f },
                modifier = Modifier.size(20.dp),
                color = Color.White,
                strokeWidth = 2.dp,
                trackColor = Color.White.copy(alpha = 0.22f),
            )
        }
        // A Ready episode is removed at once, with no confirmation dialog like the one used for
        // the film download.
        OfflineStatus.Ready -> IconButton(onClick = onRemove) {
            Icon(Icons.Filled.DownloadDone, contentDescription = "Remove download", tint = Color.White.copy(alpha = 0.85f))
        }
        // Retry reuses onDownload, so a failed episode is queued again along the same path as a
        // first download.
        OfflineStatus.Failed -> IconButton(onClick = onDownload) {
            Icon(Icons.Filled.Refresh, contentDescription = "Retry download", tint = Color.White.copy(alpha = 0.85f))
        }
        null -> IconButton(onClick = onDownload) {
            Icon(Icons.Filled.Download, contentDescription = "Download", tint = Color.White.copy(alpha = 0.85f))
        }
    }
}
