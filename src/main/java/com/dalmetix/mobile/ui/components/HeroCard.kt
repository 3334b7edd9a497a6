/*
 * Renders a rounded hero banner for one title: a cropped backdrop under a darkening gradient, with
 * an eyebrow label, a logo or text title, a stats line, the overview and an action row stacked at
 * the bottom. HeroCard looks up the logo URL and the reminder flag in an effect keyed on the
 * title's media and id. It passes them to HeroTitle and HeroActionButtons as plain values.
 * HeroActionButtons shows Play for released titles and a reminder toggle otherwise. The toggle's
 * click launches a coroutine that writes the repository's returned state back into the card's
 * `reminded` state.
 */
package com.dalmetix.mobile.ui.components

import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import coil3.compose.SubcomposeAsyncImage
import com.dalmetix.mobile.data.model.Title
import com.dalmetix.mobile.data.model.TitleDetails
import com.dalmetix.mobile.data.model.toReleaseReminder
import com.dalmetix.mobile.dalmetixApp
import com.dalmetix.mobile.ui.adaptive.LocalWidthSizeClass
import com.dalmetix.mobile.ui.adaptive.isWide
import com.dalmetix.mobile.ui.theme.Accent
import kotlinx.coroutines.launch

@Composable
fun HeroCard(
    title: Title,
    details: TitleDetails?,
    playLabel: String,
    onPlay: () -> Unit,
    onMore: () -> Unit,
    modifier: Modifier = Modifier,
    eyebrow: String = "TRENDING NOW",
) {
    // `wide` and `landscape` choose the card height and the text column width. Wide and landscape
    // gives 280 dp, wide otherwise gives 400 dp, and any narrow layout, landscape included, gives
    // 420 dp.
    val wide = LocalWidthSizeClass.current.isWide
    val landscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    val context = LocalContext.current
    val container = context.dalmetixApp().appContainer
    val repository = container.repository
    val scope = rememberCoroutineScope()
    // These states are remembered per media and id, so switching titles starts from null and false
    // instead of carrying over the previous title's logo or reminder flag.
    var logoUrl by remember(title.media, title.id) { mutableStateOf<String?>(null) }
    var logoResolved by remember(title.media, title.id) { mutableStateOf(false) }
    var reminded by remember(title.media, title.id) { mutableStateOf(false) }
    // The effect restarts whenever media or id changes. Resetting first makes HeroTitle show its
    // placeholder while the lookup runs. `runCatching` turns a failed lookup into null, which
    // HeroTitle treats as "no logo" and renders as text. `logoResolved` becomes true whether or
    // not a URL came back. The reminder flag is read only after the logo lookup has finished.
    LaunchedEffect(title.media, title.id) {
        logoUrl = null
        logoResolved = false
        logoUrl = runCatching {
            repository.titleLogoUrl(title.media, title.id)
        }.getOrNull()
        logoResolved = true
        reminded = repository.preferences.isReminded(title.media, title.id)
    }
    Box(
        modifier =
            modifier
                .fillMaxWidth()
                .height(if (landscape && wide) 280.dp else if (wide) 400.dp else 420.dp)
                .clip(RoundedCornerShape(24.dp)),
    ) {
        // The backdrop is preferred, with the poster as a fallback. If both are null, no image is
        // drawn and the gradient sits over an empty box.
        val image = title.backdropUrl ?: title.posterUrl
        if (image != null) {
            AsyncImage(
                model = image,
                contentDescription = title.name,
                alignment = Alignment.Center,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        }
        // The scrim is light at the top (0.25 alpha), lightest at 45% of the height (0.15) and
        // nearly opaque at the bottom (0.92). The bottom-anchored white text therefore sits on
        // near-black.
        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            0f to Color.Black.copy(alpha = 0.25f),
                            0.45f to Color.Black.copy(alpha = 0.15f),
                            1f to Color.Black.copy(alpha = 0.92f),
                        ),
                    ),
        )
        // The column is pinned to the bottom-left. On wide layouts it takes 70% of the width so
        // the text does not span the whole banner.
        Column(
            modifier =
                Modifier
                    .align(Alignment.BottomStart)
                    .fillMaxWidth(if (wide) 0.7f else 1f)
                    .padding(start = 18.dp, end = 18.dp, bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                eyebrow,
                color = Accent,
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.Bold,
            )
            HeroTitle(name = title.name, logoUrl = logoUrl, resolved = logoResolved, wide = wide)
            // Missing pieces are skipped rather than left as blank separators. A zero or negative
            // rating is dropped, and genres have " · " swapped for " / ". For example, rating 7.84
            // with no details gives "7.8  •  " followed by the year. If every piece is absent, the
            // text is empty but still takes a slot in the 10 dp spacing.
            val stats =
                listOfNotNull(
                    title.voteAverage.takeIf { it > 0.0 }?.let { "%.1f".format(it) },
                    title.year.takeIf { it.isNotBlank() },
                    details?.runtimeLabel?.takeIf { it.isNotBlank() },
                    details?.genres?.takeIf { it.isNotBlank() }?.replace(" · ", " / "),
                ).joinToString("  •  ")
            Text(
                stats,
                color = Color.White.copy(alpha = 0.9f),
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                title.overview,
                color = Color.White.copy(alpha = 0.88f),
                style = MaterialTheme.typography.bodyMedium,
                maxLines = if (wide) 3 else 2,
                overflow = TextOverflow.Ellipsis,
                lineHeight = 20.sp,
            )
            // The detailed title is used once loaded and the list title before that. The notify
            // callback makes the same choice, so the reminder is built from the richest data
            // available at click time.
            val released = (details?.title ?: title).isReleased
            val onNotify: () -> Unit = {
                val playable = details?.title ?: title
                scope.launch { reminded = repository.preferences.toggleReleaseReminder(playable.toReleaseReminder()) }
            }
            HeroActionButtons(
                playLabel, onPlay, onMore,
                released = released, reminded = reminded, onNotify = onNotify
            )
        }
    }
}

/**
 * Play or the reminder toggle fills the first slot and More Info the second. The defaults
 * (released, not reminded, no-op notify) let callers without reminder support get Play plus More
 * Info.
 */
@Composable
fun HeroActionButtons(
    playLabel: String,
    onPlay: () -> Unit,
    onMore: () -> Unit,
    modifier: Modifier = Modifier,
    released: Boolean = true,
    reminded: Boolean = false,
    onNotify: () -> Unit = {},
) {
    Row(modifier = modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        if (released) {
            HeroActionButton(playLabel, Icons.Filled.PlayArrow, 22.dp, Color.White, Color.Black, onPlay)
        } else {
            // A set reminder is shown as a filled white button with black content. An unset one
            // uses the same dark grey fill as More Info with near-white content.
            HeroActionButton(
                if (reminded) "Reminder on" else "Notify me",
                if (reminded) Icons.Filled.NotificationsActive else Icons.Filled.Notifications,
                20.dp, if (reminded) Color.White else Color(0xFF3A3A3A), if (reminded) Color.Black else Color.White.copy(alpha = 0.92f), onNotify
            )
        }
        HeroActionButton("More Info", Icons.Filled.Info, 22.dp, Color(0xFF3A3A3A), Color.White, onMore)
    }
}

/**
 * As a RowScope extension, each button can use `weight(1f)`, so the two buttons split the row
 * equally. The clip comes before `clickable`, so the press indication stays inside the rounded
 * shape.
 */
@Composable
private fun RowScope.HeroActionButton(
    label: String,
    icon: ImageVector,
    iconSize: Dp,
    container: Color,
    content: Color,
    onClick: () -> Unit,
) {
    Row(
        modifier =
            Modifier
                .weight(1f)
                .height(48.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(container)
                .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the label text next to it already names the
        // action.
        Icon(icon, null, modifier = Modifier.size(iconSize), tint = content)
        Spacer(Modifier.width(6.dp))
        Text(
            label,
            color = content,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
private fun HeroTitle(name: String, logoUrl: String?, resolved: Boolean, wide: Boolean) {
    // The logo's height is capped, and `ContentScale.Fit` with `CenterStart` keeps its aspect
    // ratio and left-aligns it with the text below.
    val maxLogoHeight = if (wide) 104.dp else 84.dp
    // Shows the title's logo artwork when one was found, falling back to the plain text title.
    // Until the logo lookup has finished only a placeholder gap is shown.
    if (!resolved) {
        // This 64 dp gap matches the image's loading slot, so the column keeps the same height
        // from "unresolved" through "loading".
        Spacer(Modifier.fillMaxWidth().height(64.dp))
    } else if (logoUrl.isNullOrBlank()) {
        HeroTitleText(name)
    } else {
        // If the image request fails, the error slot falls back to the text title, so a broken
        // logo URL still shows the name.
        SubcomposeAsyncImage(
            model = logoUrl,
            contentDescription = name,
            contentScale = ContentScale.Fit,
            alignment = Alignment.CenterStart,
            loading = { Spacer(Modifier.fillMaxWidth().height(64.dp)) },
            error = { HeroTitleText(name) },
            modifier =
                Modifier
                    .fillMaxWidth()
                    .heightIn(max = maxLogoHeight),
        )
    }
}

/**
 * The text title is bold white headline type, cut to two lines with an ellipsis so long names
 * don't push the stats and buttons down.
 */
@Composable
private fun HeroTitleText(name: String) {
    Text(
        name,
        color = Color.White,
        style = MaterialTheme.typography.headlineMedium,
        fontWeight = FontWeight.Bold,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
    )
}
