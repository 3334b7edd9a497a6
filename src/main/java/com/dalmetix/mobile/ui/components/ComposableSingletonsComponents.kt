package com.dalmetix.mobile.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * One shared instance of the Retry button's label content.
 */
internal object ComposableSingletonsComponentsKt {
    // Label of the Retry button.
    internal val `lambda$-1635239359`: @Composable RowScope.() -> Unit = {
        Text("Retry")
    }
}
