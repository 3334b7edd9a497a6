/*
 * Plays a full-screen launch overlay in which a profile's circular icon travels from where it was
 * tapped to a point just above screen centre, grows, and then shows the profile name and a spinner
 * before calling onFinished. ProfileLaunchOverlay runs two Animatables in order from one effect.
 * The progress value drives the icon's position and size, the name's alpha and the background
 * darkening. The spinner value only fades in the spinner. ProfileIconFace draws the circle that
 * moves, and startBounds and rootOffset must share a coordinate space so that subtracting them
 * gives overlay-local positions.
 */
package com.dalmetix.mobile.ui.screens.profile

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.util.lerp
import androidx.compose.ui.zIndex
import coil3.compose.AsyncImage
import com.dalmetix.mobile.data.model.WatchProfile
import com.dalmetix.mobile.ui.components.ThemeSpinner
import kotlinx.coroutines.delay

/** Cinematic "who's watching" transition: selected icon leads a red/black loading reveal. */
@Composable
fun ProfileLaunchOverlay(
    profile: WatchProfile,
    onFinished: () -> Unit,
    modifier: Modifier = Modifier,
    startBounds: Rect? = null,
    rootOffset: Offset = Offset.Zero,
) {
    val density = LocalDensity.current
    var viewport by remember { mutableStateOf(IntSize.Zero) }
    val progress = remember { Animatable(0f) }
    val spinner = remember { Animatable(0f) }

    // The steps run in sequence: a 560 ms move, a 240 ms spinner fade-in, then a 1150 ms hold, so
    // onFinished fires about 1.95 s after start. A change of profile.id cancels the running
    // sequence and launches it again.
    LaunchedEffect(profile.id) {
        progress.animateTo(1f, tween(560, easing = FastOutSlowInEasing))
        spinner.animateTo(1f, tween(240))
        delay(1_150)
        onFinished()
    }

    Box(modifier = modifier
        .fillMaxSize()
        .zIndex(8f)
        .onSizeChanged { viewport = it }
        .drawBehind {
            drawRect(Brush.radialGradient(
                0f to Color(0xFF4A0C0C),
                0.42f to Color(0xFF1A0505),
                1f to Color(0xFF050101),
                center = Offset(size.width * 0.5f, size.height * 0.36f),
                radius = size.maxDimension * 0.82f,
            ))
            // Darkening rises with progress, from alpha 0.08 at the start to 0.26 at the end.
            drawRect(Color.Black.copy(alpha = 0.08f + progress.value * 0.18f))
        },
        contentAlignment = Alignment.TopStart) {
        // Until onSizeChanged reports a non-zero size, only the background is drawn, because the
        // fallback start point and the target are computed from viewport.
        if (viewport.width == 0 || viewport.height == 0) return@Box

        // Only the tapped bounds' width is used, so the start icon is square. Without bounds it
        // starts at 96dp.
        val startSize = startBounds?.let { it.width } ?: with(density) { 96.dp.toPx() }
        val endSize = with(density) { 112.dp.toPx() }
        // Bounds are shifted into overlay space, then to the tile centre. For example, left 100,
        // rootOffset.x 20 and width 80 give 100 - 20 + 40 = 120.
        val startX = startBounds?.let { it.left - rootOffset.x + it.width / 2f } ?: viewport.width / 2f
        val startY = startBounds?.let { it.top - rootOffset.y + it.height / 2f } ?: viewport.height * 0.5f
        val endX = viewport.width / 2f
        // The target is 36dp above the vertical centre. With no startBounds the icon only rises by
        // that amount and grows.
        val endY = viewport.height / 2f - with(density) { 36.dp.toPx() }
        val t = progress.value
        // Linear blend by t. For example, a start of 240px, an end of 280px and t = 0.5 give
        // 260px.
        val iconSize = lerp(startSize, endSize, t)
        val cx = lerp(startX, endX, t)
        val cy = lerp(startY, endY, t)
        val iconDp = with(density) { iconSize.toDp() }

        Column(
            modifier = Modifier.offset {
                // The Column's top-left corner is placed half an icon up and left of (cx, cy). The
                // offset lambda reads the current values on each placement.
                val half = iconSize / 2f
                IntOffset((cx - half).toInt(), (cy - half).toInt())
            },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            ProfileIconFace(profile, iconDp)
            Spacer(Modifier.height(12.dp))
            // The name fades from 20% to full opacity along with t.
            Text(profile.name,
                color = Color.White.copy(alpha = 0.2f + 0.8f * t),
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(18.dp))
            // The spinner takes up its space from the start but stays invisible until the second
            // animation raises its alpha.
            ThemeSpinner(Modifier.graphicsLayer { alpha = spinner.value }, 32.dp)
        }
    }
}

@Composable
fun ProfileIconFace(profile: WatchProfile, size: Dp, modifier: Modifier = Modifier) {
    Box(modifier = modifier
        .size(size)
        .shadow(16.dp, CircleShape, ambientColor = Color.Black, spotColor = Color.Black.copy(alpha = 0.7f))
        .clip(CircleShape)
        .background(Color(profile.color))
        .border(2.dp, Color.White.copy(alpha = 0.28f), CircleShape),
        contentAlignment = Alignment.Center) {
        // With no avatar URL, the initial is shown at 38% of the icon's dp size. For example,
        // 112dp gives about 42.6sp. An empty name shows no letter.
        profile.avatarUrl?.let { avatar ->
            AsyncImage(avatar,
                profile.name,
                Modifier.fillMaxSize().clip(CircleShape),
                contentScale = ContentScale.Crop)
        } ?: Text(profile.name.take(1).uppercase(),
            color = Color.White,
            fontSize = (size.value * 0.38f).sp,
            fontWeight = FontWeight.Bold)
    }
}
