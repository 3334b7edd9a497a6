package com.dalmetix.mobile.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.dalmetix.mobile.data.model.Title
import com.dalmetix.mobile.ui.theme.OnSurfaceVariant

/**
 * A top-list tile of [width]: the outlined [rank] numeral at the bottom left, partly covered by
 * the poster, which takes the right 70% of the tile.
 */
@Composable
fun RankedPosterCard(
    rank: Int,
    title: Title,
    width: Dp,
    onClick: (Title) -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(modifier.width(width).clickable { onClick(title) }) {
        Text(
            "$rank",
            color = OnSurfaceVariant,
            style = TextStyle(fontSize = 96.sp, fontWeight = FontWeight.Black, lineHeight = 96.sp, drawStyle = Stroke(width = 4f)),
            maxLines = 1,
            modifier = Modifier.align(Alignment.BottomStart),
        )
        // Drawn after the numeral, so a two-digit rank such as 10 runs under the poster.
        Box(
            Modifier
                .align(Alignment.CenterEnd)
                .fillMaxWidth(0.7f)
                .aspectRatio(2f / 3f)
                .clip(posterTileShape)
                .background(Color.White.copy(alpha = 0.06f)),
            contentAlignment = Alignment.Center,
        ) {
            if (title.posterUrl != null) {
                AsyncImage(
                    model = title.posterUrl,
                    contentDescription = title.name,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                // Without a poster, the tile shows the title's first character.
                Text(title.name.take(1), style = MaterialTheme.typography.headlineMedium, color = OnSurfaceVariant)
            }
        }
    }
}
