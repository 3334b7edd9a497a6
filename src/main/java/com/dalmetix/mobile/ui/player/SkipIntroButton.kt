/*
 * Draws a pill-shaped "Skip Intro" control in the bottom-end corner of the space it is given, and
 * calls onSkip when the pill is tapped.
 */
package com.dalmetix.mobile.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** "Skip Intro" jump control pinned to the bottom end of the player. */
@Composable
fun SkipIntroButton(onSkip: () -> Unit) {
    // The full-size Box exists so the pill can be aligned to the corner of whatever area the
    // caller provides.
    Box(Modifier.fillMaxSize()) {
        // Modifier order matters here. The first padding offsets the pill from the corner before
        // clipping, so the background and click ripple cover only the pill. The padding after
        // clickable sits inside the tappable region. RoundedCornerShape(50) gives fully rounded
        // ends.
        Row(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 20.dp, bottom = 96.dp)
                .clip(RoundedCornerShape(50))
                .background(Color.White.copy(alpha = 0.92f))
                .clickable(onClick = onSkip)
                .padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has no content description, so accessibility services read only the text
            // label beside it.
            Icon(
                Icons.Filled.FastForward, contentDescription = null,
                modifier = Modifier.size(18.dp), tint = Color.Black,
            )
            Text(
                "Skip Intro", color = Color.Black, fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold, maxLines = 1,
            )
        }
    }
}
