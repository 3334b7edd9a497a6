package com.dalmetix.mobile.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberSwipeToDismissBoxState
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
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.dalmetix.mobile.ui.theme.Accent
import com.dalmetix.mobile.ui.theme.Background
import com.dalmetix.mobile.ui.theme.OnSurface
import com.dalmetix.mobile.ui.theme.OnSurfaceVariant

/** Rounded corners shared by every poster tile and thumbnail. */
val posterTileShape: Shape = RoundedCornerShape(8.dp)

/**
 * A 2:3 poster with the title below it, and the [subtitle] under that when it is not blank.
 * A non-empty [badgeText] is pinned over the poster's top-left corner. With [onSwipeDelete] set,
 * the card can be swiped from end to start; when [dismissOnSwipe] is false it snaps back after
 * reporting the swipe, leaving the outcome to the caller.
 */
@Composable
fun PosterCard(
    title: String,
    posterUrl: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    subtitle: String = "",
    badgeText: String = "",
    onSwipeDelete: (() -> Unit)? = null,
    dismissOnSwipe: Boolean = false,
) {
    if (onSwipeDelete == null) {
        PosterCardContent(title, posterUrl, onClick, modifier, subtitle, badgeText)
        return
    }
    val dismissState = rememberSwipeToDismissBoxState()
    // Guards against calling onSwipeDelete more than once for a single swipe if this effect
    // relaunches while the state is still at EndToStart.
    var handled by remember { mutableStateOf(false) }
    LaunchedEffect(dismissState.currentValue) {
        if (dismissState.currentValue == SwipeToDismissBoxValue.EndToStart && !handled) {
            handled = true
            onSwipeDelete()
            // reset() suspends until the card has animated back, so the next swipe fires again.
            if (!dismissOnSwipe) {
                dismissState.reset()
                handled = false
            }
        }
    }
    SwipeToDismissBox(
        state = dismissState,
        modifier = modifier,
        enableDismissFromStartToEnd = false,
        backgroundContent = {
            // The red area with a delete icon shows through as the card slides away.
            Box(
                Modifier
                    .fillMaxSize()
                    .clip(posterTileShape)
                    .background(Accent)
                    .padding(end = 16.dp),
                contentAlignment = Alignment.CenterEnd,
            ) {
                Icon(Icons.Filled.Delete, contentDescription = "Remove", tint = Color.White)
            }
        },
    ) {
        // The opaque background keeps the red area hidden until the card moves.
        PosterCardContent(title, posterUrl, onClick, Modifier.background(Background), subtitle, badgeText)
    }
}

@Composable
private fun PosterCardContent(
    title: String,
    posterUrl: String?,
    onClick: () -> Unit,
    modifier: Modifier,
    subtitle: String,
    badgeText: String,
) {
    Column(modifier.clickable(onClick = onClick)) {
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(2f / 3f)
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
                // Without a poster, the tile shows the title's first character.
                Text(title.take(1), style = MaterialTheme.typography.headlineMedium, color = OnSurfaceVariant)
            }
            if (badgeText.isNotEmpty()) {
                Text(
                    badgeText,
                    color = Color.White,
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(6.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(Accent)
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                )
            }
        }
        Text(
            title,
            color = OnSurface,
            style = MaterialTheme.typography.labelLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 6.dp),
        )
        // A blank subtitle is left out, so the card has no empty line under the title.
        if (subtitle.isNotBlank()) {
            Text(
                subtitle,
                color = OnSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
