/*
 * Shows the first-run form that collects a TMDB API key and leaves storing it to SetupViewModel.
 * The view model is built from the app container's repository. Its uiState flow drives the text
 * field, the error line and the button. Edits go back through onKeyChange, and save receives
 * onConfigured, so the view model decides when the caller moves on.
 */
package com.dalmetix.mobile.ui.screens.setup

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalmetix.mobile.R
import com.dalmetix.mobile.dalmetixApp

/**
 * The factory runs only when the current ViewModelStoreOwner has no SetupViewModel yet, so later
 * recompositions reuse the same instance and its state.
 */
@Composable
fun SetupScreen(
    onConfigured: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: SetupViewModel = viewModel(
        factory = SetupViewModel.factory(LocalContext.current.dalmetixApp().appContainer.repository),
    ),
) {
    // Delegating with by reads the latest emission and recomposes the screen each time uiState
    // changes.
    val state by viewModel.uiState.collectAsState()
    Column(
        modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Image(
            painter = painterResource(R.drawable.dalmetix_wordmark),
            contentDescription = "DalmeTix",
            modifier = Modifier.height(40.dp),
            contentScale = ContentScale.Fit,
        )
        Text("DalmeTix for phones and tablets", style = MaterialTheme.typography.headlineSmall)
        Text(
            "Add the same TMDB API key used by the website. Get a free v3 key at themoviedb.org/settings/api",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The field shows state.key, not its own text, so typed input appears only after
        // onKeyChange updates uiState.
        OutlinedTextField(
            value = state.key,
            onValueChange = viewModel::onKeyChange,
            singleLine = true,
            placeholder = { Text("TMDB API v3 key") },
            modifier = Modifier.fillMaxWidth().widthIn(max = 520.dp),
        )
        // The error line appears only while error is non-null.
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // The button is disabled while saving is true, which stops a second save from starting
        // while one is running.
        Button(
            onClick = { viewModel.save(onConfigured) },
            enabled = !state.saving,
        ) {
            Text(if (state.saving) "Saving…" else "Save and continue")
        }
    }
}
