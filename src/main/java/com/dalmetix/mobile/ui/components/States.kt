/*
 * Holds the shared placeholder screens: an error message with a Retry button, a centred spinner,
 * and the wordmark over a spinner. The last two draw their spinner through ThemeSpinner, so its
 * colour, stroke and 28 dp default size are set in one place.
 */
package com.dalmetix.mobile.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dalmetix.mobile.R
import com.dalmetix.mobile.ui.theme.SpinnerRed

/** A failed load: the message and a Retry button that calls [onRetry]. */
@Composable
fun ErrorState(message: String, onRetry: () -> Unit, modifier: Modifier = Modifier) {
    // The 24 dp padding sits inside the caller's modifier. spacedBy with CenterVertically keeps 16
    // dp between the message and the button, and centres the pair in whatever height the caller
    // gives.
    Column(
        modifier.padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(message, textAlign = TextAlign.Center, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Button(onClick = onRetry, content = ErrorStateSlots.retryLabel)
    }
}

/** A centred spinner while a screen loads. */
@Composable
fun LoadingState(modifier: Modifier = Modifier) {
    Box(modifier, contentAlignment = Alignment.Center) { ThemeSpinner() }
}

/** The wordmark over a spinner, shown while Home loads its first rows. */
@Composable
fun LogoSplash(modifier: Modifier = Modifier) {
    Column(
        modifier,
        verticalArrangement = Arrangement.spacedBy(24.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Fit scales the wordmark to the 40 dp height while keeping its proportions, so its width
        // follows the drawable's ratio.
        Image(
            painter = painterResource(R.drawable.dalmetix_wordmark),
            contentDescription = "DalmeTix",
            modifier = Modifier.height(40.dp),
            contentScale = ContentScale.Fit,
        )
        ThemeSpinner()
    }
}

/** The app's red progress spinner. */
@Composable
fun ThemeSpinner(modifier: Modifier = Modifier, size: Dp = 28.dp) {
    // The size is chained after the caller's modifier, so a caller can add padding or alignment
    // without touching the default diameter.
    CircularProgressIndicator(modifier.size(size), color = SpinnerRed, strokeWidth = 3.dp)
}
