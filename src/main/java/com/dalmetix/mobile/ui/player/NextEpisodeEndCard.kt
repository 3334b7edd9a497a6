/*
 * Shows a tappable "Next Episode" pill over the player and counts it down once per second, then
 * calls the play callback. A single remembered int state is shared: the effect decrements it and
 * the pill label reads it, so each tick recomposes the text. The tap and the countdown both lead
 * to the same callback.
 */
package com.dalmetix.mobile.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * End-of-episode overlay: a white pill pinned bottom-right with an
 * auto-advance countdown. When the countdown hits zero (or the user taps
 * the pill) it calls [onPlay]. The countdown restarts whenever
 * [titleName] changes.
 */
@Composable
fun NextEpisodeEndCard(
    titleName: String,
    artUrl: String?,   // unused
    onBack: () -> Unit, // unused
    onPlay: () -> Unit,
) {
    // Remembered without a key, so the count survives recomposition and is reset only inside the
    // effect below.
    val secondsLeft = remember { mutableIntStateOf(COUNTDOWN_SECONDS) }

    LaunchedEffect(titleName) {
        // Needed because the remembered state is not keyed. A new title would otherwise resume
        // from the previous count, possibly 0.
        secondsLeft.intValue = COUNTDOWN_SECONDS
        // Starting at 15, the loop runs 15 one-second ticks, then calls onPlay once. If the key
        // changes or the card leaves composition, the coroutine is cancelled during delay and
        // onPlay is not reached.
        while (secondsLeft.intValue > 0) {
            delay(1000)
            secondsLeft.intValue -= 1
        }
        onPlay()
    }

    Box(Modifier.fillMaxSize()) {
        // White pill, dark text.
        Row(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 28.dp, bottom = 28.dp)
                .clip(RoundedCornerShape(50))
                .background(Color.White)
                .clickable(onClick = onPlay)
                .padding(horizontal = 18.dp, vertical = 11.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Filled.PlayArrow, null,
                Modifier.size(18.dp), tint = Color.Black,
            )
            // Reads "Next Episode · 15s" down to "· 1s". At 0 the range check fails and the bare
            // label shows.
            Text(
                text = if (secondsLeft.intValue in 1..COUNTDOWN_SECONDS)
                    "Next Episode · ${secondsLeft.intValue}s"
                else "Next Episode",
                color = Color.Black, fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold, maxLines = 1,
                softWrap = false, overflow = TextOverflow.Clip,
            )
        }
    }
}

/**
 * Serves as both the starting count and the upper bound of the label's range check.
 */
private const val COUNTDOWN_SECONDS = 15
