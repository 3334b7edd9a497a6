/*
 * Draws one continue-watching tile as a column: a padded row holding a 56 by 84 dp poster box
 * beside a text column, then a thin full-width progress bar along the bottom edge. The whole tile
 * is one click target that calls onClick. The poster falls back to a letter, and the detail line
 * depends on the media kind.
 */
package com.dalmetix.mobile.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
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
import coil3.compose.AsyncImage
import com.dalmetix.mobile.data.model.SavedTitle
import com.dalmetix.mobile.data.model.episodeCode
import com.dalmetix.mobile.ui.theme.Accent
import com.dalmetix.mobile.ui.theme.OnSurface
import com.dalmetix.mobile.ui.theme.OnSurfaceVariant
import com.dalmetix.mobile.ui.theme.Surface

/**
 * A continue-watching tile: poster thumbnail, name, and the episode code for tv (the year
 * otherwise), over a bar showing the saved progress.
 */
@Composable
fun ContinueCard(saved: SavedTitle, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Clip comes before background and clickable, so both the fill and the touch ripple follow the
    // 10 dp corners. The caller's modifier goes first, so its size and placement wrap the clipped
    // tile.
    Column(
        modifier
            .clip(RoundedCornerShape(10.dp))
            .background(Surface)
            .clickable(onClick = onClick),
    ) {
        Row(
            Modifier.padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // 56 by 84 dp is the same 2:3 ratio that PosterCard uses, and posterTileShape gives
            // the same corners. The faint white fill shows wherever no image covers the box.
            Box(
                Modifier
                    .width(56.dp)
                    .height(84.dp)
                    .clip(posterTileShape)
                    .background(Color.White.copy(alpha = 0.06f)),
                contentAlignment = Alignment.Center,
            ) {
                if (saved.posterUrl != null) {
                    // Crop fills the box and cuts off whatever overflows, so posters of other
                    // ratios keep the tile's size.
                    AsyncImage(
                        model = saved.posterUrl,
                        contentDescription = saved.name,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    // Without a poster, the tile shows the title's first character.
                    Text(saved.name.take(1), style = MaterialTheme.typography.titleMedium, color = OnSurfaceVariant)
                }
            }
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    saved.name,
                    color = OnSurface,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // Movies have no episode, so they show the year; a blank year leaves the line out.
                val detail = if (saved.media == "tv") episodeCode(saved.season, saved.episode) else saved.year
                // isNotBlank also drops a year made only of spaces, and an episode code that comes
                // back blank.
                if (detail.isNotBlank()) {
                    Text(detail, color = OnSurfaceVariant, style = MaterialTheme.typography.labelMedium, maxLines = 1)
                }
            }
        }
        // The lambda form reads saved.progress when the bar draws. A gapSize of 0 and an empty
        // drawStopIndicator turn off the Material 3 gap and end dot, leaving one plain track with
        // the filled fraction; for example, 0.25 fills a quarter of the width.
        LinearProgressIndicator(
            progress = { saved.progress },
            modifier = Modifier.fillMaxWidth().height(3.dp),
            color = Accent,
            trackColor = Color.White.copy(alpha = 0.15f),
            gapSize = 0.dp,
            drawStopIndicator = {},
        )
    }
}
