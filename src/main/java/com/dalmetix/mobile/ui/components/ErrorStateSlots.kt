/*
 * Keeps the Retry button's label as one RowScope composable lambda, stored once on an object.
 */
package com.dalmetix.mobile.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ErrorStateSlots {
    // Label of the Retry button.
    internal val retryLabel: @Composable RowScope.() -> Unit = {
        Text("Retry")
    }
}
