/*
 * A top-level composable lambda that shows a Close icon tinted with the theme's OnSurfaceVariant.
 * It sets no size modifier, so the Icon sizes itself by its own defaults.
 */
package com.dalmetix.mobile.ui.player

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.dalmetix.mobile.ui.theme.OnSurfaceVariant

internal val pickerCloseIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Close, contentDescription = "Close", tint = OnSurfaceVariant)
}
