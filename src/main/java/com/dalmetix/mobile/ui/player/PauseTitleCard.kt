/*
 * Draws a full-size overlay that calls onResume when tapped anywhere; the caller owns the actual
 * playback change. The current orientation decides the insets, the width and anchor of the text
 * column, the title size and the overview line limit. The metadata row and the overview are left
 * out when they are blank. The only state held across recompositions is the remembered interaction
 * source.
 */
package com.dalmetix.mobile.ui.player

import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Full-frame tap target shown while a title is paused.
 * Left-weighted gradient over the video, title + metadata + overview stacked on the left,
 * and a quiet "Paused" badge in the corner.
 * Tapping it resumes playback.
 */
@Composable
fun PauseTitleCard(
    title: String,
    year: String,
    runtime: String,
    episodeLabel: String,
    overview: String,
    onResume: () -> Unit
) {
    // Any orientation other than landscape, including undefined, takes the portrait values below.
    val orientation = LocalConfiguration.current.orientation
    // Wider insets in landscape.
    val isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE
    val horizontalPadding = if (isLandscape) 36.dp else 24.dp
    val verticalPadding = if (isLandscape) 28.dp else 20.dp

    // Blank parts are dropped before joining with three spaces, e.g. year "2019", episodeLabel "",
    // runtime "1h 52m" gives "2019   1h 52m"; all three blank gives an empty string.
    val metaLine = listOf(year, episodeLabel, runtime)
        .filter { it.isNotBlank() }
        .joinToString("   ")

    // This one shadow is reused by all five text styles in the card.
    val shadow = Shadow(
        color = Color.Black.copy(alpha = 0.7f),
        offset = Offset(0f, 2f),
        blurRadius = 10f
    )

    // Remembered so the same source survives recomposition; with indication = null below, a tap
    // draws no ripple or highlight.
    val interaction = remember { MutableInteractionSource() }

    // clickable comes before padding, so the padded margins also accept taps; the vertical
    // gradient is drawn over the horizontal one, so their darkening adds up at the left edge.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .clickable(
                interactionSource = interaction,
                indication = null,
                onClick = onResume
            )
            .background(
                Brush.horizontalGradient(
                    0f to Color.Black.copy(alpha = 0.72f),
                    0.42f to Color.Black.copy(alpha = 0.38f),
                    0.78f to Color.Black.copy(alpha = 0.12f),
                    1f to Color.Transparent
                )
            )
            .background(
                // Slight top/bottom darkening.
                Brush.verticalGradient(
                    0f to Color.Black.copy(alpha = 0.18f),
                    0.45f to Color.Transparent,
                    1f to Color.Black.copy(alpha = 0.28f)
                )
            )
            .padding(horizontal = horizontalPadding, vertical = verticalPadding)
    ) {
        // Landscape centres the column vertically at 62% of the padded width; portrait anchors it
        // at the bottom and lifts it a further 28dp above the row where the badge sits. The 640dp
        // cap wins on wide screens, e.g. a 1200dp-wide landscape box leaves 1128dp after 36dp
        // insets, and 62% of that is about 699dp, so the column is held to 640dp.
        Column(
            modifier = Modifier
                .align(if (isLandscape) Alignment.CenterStart else Alignment.BottomStart)
                .padding(bottom = if (isLandscape) 0.dp else 28.dp)
                .fillMaxWidth(if (isLandscape) 0.62f else 0.92f)
                .widthIn(max = 640.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            BasicText(
                text = "You're watching",
                style = TextStyle(
                    color = Color.White.copy(alpha = 0.82f),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    shadow = shadow
                )
            )
            // A blank title shows "Untitled", and long titles stop at two lines with an ellipsis.
            BasicText(
                text = title.ifBlank { "Untitled" },
                style = TextStyle(
                    color = Color.White,
                    fontSize = if (isLandscape) 32.sp else 26.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = (-0.4).sp,
                    shadow = shadow
                ),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            // Leaving the row out rather than showing empty text means spacedBy adds no empty 10dp
            // gap.
            if (metaLine.isNotBlank()) {
                BasicText(
                    text = metaLine,
                    style = TextStyle(
                        color = Color.White.copy(alpha = 0.9f),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                        shadow = shadow
                    )
                )
            }
            // The overview is capped at three lines in landscape and four in portrait, and its 2dp
            // top padding adds to the 10dp column spacing.
            if (overview.isNotBlank()) {
                BasicText(
                    text = overview,
                    style = TextStyle(
                        color = Color.White.copy(alpha = 0.82f),
                        fontSize = 14.sp,
                        lineHeight = 20.sp,
                        shadow = shadow
                    ),
                    maxLines = if (isLandscape) 3 else 4,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 2.dp)
                )
            }
        }

        // Quiet corner badge showing that playback is paused.
        BasicText(
            text = "Paused",
            style = TextStyle(
                color = Color.White.copy(alpha = 0.78f),
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                shadow = shadow
            ),
            modifier = Modifier.align(Alignment.BottomEnd)
        )
    }
}
