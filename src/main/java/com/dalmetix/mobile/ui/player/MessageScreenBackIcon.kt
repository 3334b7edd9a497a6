/*
 * A top-level composable lambda that draws a white back arrow for message screens, the same as
 * episodePickerBackIcon except at 22dp instead of 24dp.
 */
package com.dalmetix.mobile.ui.player

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * The auto-mirrored arrow flips in right-to-left layouts, and "Back" is the label screen readers
 * announce.
 */
internal val messageScreenBackIcon: @Composable () -> Unit = {
    Icon(
        Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "Back",
        modifier = Modifier.size(22.dp),
        tint = Color.White,
    )
}
