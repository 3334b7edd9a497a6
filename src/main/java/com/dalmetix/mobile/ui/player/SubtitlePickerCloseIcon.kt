package com.dalmetix.mobile.ui.player

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.dalmetix.mobile.ui.theme.OnSurfaceVariant

/**
 * Same icon and tint as the source picker close icon.
 */
internal val subtitlePickerCloseIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Close, contentDescription = "Close", tint = OnSurfaceVariant)
}
