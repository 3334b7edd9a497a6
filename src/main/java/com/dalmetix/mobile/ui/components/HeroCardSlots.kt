/*
 * Supplies the loading slot for a Coil subcompose async image. While the hero logo is in the
 * Loading state, a blank full-width spacer 64 dp tall holds its place. The lambda is created once,
 * when the object initializes.
 */
package com.dalmetix.mobile.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import coil3.compose.AsyncImagePainter
import coil3.compose.SubcomposeAsyncImageScope

internal object HeroCardSlots {
    // Placeholder shown while the hero's logo image is loading.
    internal val logoLoading:
        @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit = {
        Spacer(Modifier.fillMaxWidth().height(64.dp))
    }
}
