/*
 * Shows a notifications bell and a dropdown of feed entries built from stored preferences and
 * repository lookups. NotificationsBell owns all the state: it rebuilds the list in a
 * LaunchedEffect, lets the icon toggle an open flag, and drives a MutableTransitionState so the
 * Popup stays composed through its exit animation. NotificationsPanel lays out a capped,
 * scrollable column and hands each entry to NotificationRow. A tap goes back up through onSelect,
 * which stores the dismissal, drops the entry locally, closes the panel and only then calls
 * onOpenTitle.
 */
package com.dalmetix.mobile.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import coil3.compose.AsyncImage
import com.dalmetix.mobile.data.NotificationsFeed
import com.dalmetix.mobile.data.model.AppNotification
import com.dalmetix.mobile.data.repository.DalmetixRepository
import com.dalmetix.mobile.ui.theme.Accent
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

// Bell icon with an unread dot; tapping it opens a dropdown panel of notifications
// anchored under the icon.
@Composable
fun NotificationsBell(
    repository: DalmetixRepository,
    profileId: String?,
    kidsMode: Boolean,
    onOpenTitle: (mediaType: String, tmdbId: Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // open is the single source for the panel: the icon toggles it, onDismissRequest and onSelect
    // clear it, and it is copied into panel.targetState on every recomposition.
    var open by remember { mutableStateOf(false) }
    // Starts empty, so no dot shows until the first feed build finishes; the effect replaces it
    // wholesale and a selection filters it in place.
    var notifications by remember { mutableStateOf<List<AppNotification>>(emptyList()) }
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    // Because the initial value is an empty list, the effect below first runs with no reminders
    // and is restarted once the stored reminders arrive, which cancels the earlier run.
    val reminders by repository.preferences.releaseRemindersFlow.collectAsState(initial = emptyList())

    // Rebuild the feed whenever the profile, kids mode or the release reminders change.
    LaunchedEffect(profileId, kidsMode, reminders) {
        // first() takes one snapshot, so later changes to the continue list don't restart this
        // effect; only changes to its three keys do.
        val continueList = repository.preferences.continueFlow.first()
        val dismissed = repository.preferences.dismissedNotificationIds()
        // A failed episode-drop lookup just leaves those entries out of the feed.
        val drops = runCatching { repository.watchlistEpisodeDrops() }.getOrDefault(emptyList())
        notifications = NotificationsFeed.build(
            continueList, drops,
            dismissed, reminders,
        )
    }

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        IconButton(onClick = { open = !open }) {
            Box(contentAlignment = Alignment.TopEnd) {
                Icon(
                    imageVector = if (open) Icons.Filled.Notifications else Icons.Outlined.Notifications,
                    contentDescription = "Notifications",
                    tint = Color.White,
                )
                // The dot appears whenever the feed holds any entry, offset 2dp right and 1dp up
                // from the icon's top-end corner.
                if (notifications.isNotEmpty()) {
                    Box(
                        Modifier
                            .offset(x = 2.dp, y = (-1).dp)
                            .size(9.dp)
                            .clip(CircleShape)
                            .background(Accent),
                    )
                }
            }
        }
        // Starts hidden, so opening plays the enter animation; the popup stays until the exit
        // animation has run.
        val panel = remember { MutableTransitionState(false) }.apply { targetState = open }
        // Composed while opening, open or closing. On close the target turns false but
        // currentState stays true until the exit animation ends; after that both are false and the
        // Popup leaves composition.
        if (panel.currentState || panel.targetState) {
            // Aligned to the top-end of the bell's Box and pushed 44dp down, converted to pixels
            // with the current density, so the panel hangs below the icon. Being focusable lets
            // outside taps and back presses reach onDismissRequest.
            Popup(
                alignment = Alignment.TopEnd,
                offset = IntOffset(0, with(density) { 44.dp.roundToPx() }),
                onDismissRequest = { open = false },
                properties = PopupProperties(focusable = true),
            ) {
                // The slide lambdas return -12 pixels, so the panel slides in from just above its
                // spot and slides back up on exit. The exit timings are a little shorter than the
                // enter ones.
                AnimatedVisibility(
                    visibleState = panel,
                    enter = fadeIn(tween(160)) + slideInVertically(tween(200)) { -12 },
                    exit = fadeOut(tween(140)) + slideOutVertically(tween(160)) { -12 },
                ) {
                    NotificationsPanel(
                        notifications = notifications,
                        onSelect = { item ->
                            scope.launch {
                                // The dismissal is stored before navigating. The local filter is
                                // still needed because dismissing changes none of the effect's
                                // keys, so the feed isn't rebuilt and the entry would otherwise
                                // stay in the list.
                                repository.preferences.dismissNotification(item.id)
                                notifications = notifications.filterNot { it.id == item.id }
                                open = false
                                // Called last, after the panel has been closed, with the entry's
                                // media type and title id.
                                onOpenTitle(item.media, item.titleId)
                            }
                        },
                    )
                }
            }
        }
    }
}

@Composable
private fun NotificationsPanel(
    notifications: List<AppNotification>,
    onSelect: (AppNotification) -> Unit,
) {
    // Width is fixed at 340dp. Height is capped at 460dp, and verticalScroll comes after the cap,
    // so a longer list scrolls inside the panel. Clipping before background and border keeps both
    // within the rounded corners. Padding after the scroll puts the 8dp top and bottom gap inside
    // the scrolled content.
    Column(
        modifier = Modifier
            .width(340.dp)
            .widthIn(max = 380.dp)
            .heightIn(max = 460.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0xF2141414))
            .border(1.dp, Color.White.copy(alpha = 0.08f), RoundedCornerShape(10.dp))
            .verticalScroll(rememberScrollState())
            .padding(vertical = 8.dp),
    ) {
        // An empty feed shows a single message instead of rows.
        if (notifications.isEmpty()) {
            Text(
                "You're all caught up",
                color = Color.White.copy(alpha = 0.7f),
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(horizontal = 18.dp, vertical = 22.dp),
            )
        } else {
            notifications.forEach { item ->
                NotificationRow(item, onClick = { onSelect(item) })
            }
        }
    }
}

@Composable
private fun NotificationRow(
    item: AppNotification,
    onClick: () -> Unit,
) {
    // clickable sits before the padding, so the whole padded row is the tap target.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A fixed 96 by 56dp thumbnail slot whose faint background acts as a placeholder. With no
        // imageUrl nothing is drawn over it; otherwise Crop fills the slot with the image.
        Box(
            Modifier
                .width(96.dp)
                .height(56.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(Color.White.copy(alpha = 0.08f)),
        ) {
            item.imageUrl?.let { url ->
                AsyncImage(
                    model = url,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
        }
        // Takes whatever width is left after the thumbnail and the 14dp gap.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            // The headline gets up to two lines and the body one line, both ellipsized; the age
            // label below has no line limit.
            Text(
                text = item.headline,
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = item.body,
                color = Color.White.copy(alpha = 0.88f),
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = item.ageLabel,
                color = Color.White.copy(alpha = 0.55f),
                fontSize = 12.sp,
            )
        }
    }
}
