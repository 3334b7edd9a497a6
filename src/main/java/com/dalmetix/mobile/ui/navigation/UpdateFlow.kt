/*
 * Runs the app-update UI: a manual check from the About dialog, and a dialog that offers,
 * downloads and installs a newer build. checkForUpdatesManually moves the About notice from
 * Checking to UpToDate or Failed. When it finds a build, it closes About and stores the build in
 * updateAvailable, which the root shows as UpdateDialog. UpdateDialog keeps snoozing, downloading,
 * failed and progress for each offered update and turns each flag into an effect. Both the snooze
 * path and a completed install clear updateAvailable, which removes the dialog.
 */
package com.dalmetix.mobile.ui.navigation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalmetix.mobile.data.AppUpdate
import com.dalmetix.mobile.data.local.PreferencesRepository
import com.dalmetix.mobile.ui.screens.profile.ProfileGateLabels
import com.dalmetix.mobile.ui.theme.Error
import com.dalmetix.mobile.ui.theme.OnSurfaceVariant
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The About dialog's check. The notice shows Checking at once, then UpToDate or Failed; a newer
 * build, snoozed or not, closes About and is offered through [updateAvailable].
 */
internal fun checkForUpdatesManually(
    scope: CoroutineScope,
    aboutOpen: MutableState<Boolean>,
    updateNotice: MutableState<UpdateCheckNotice?>,
    prefs: PreferencesRepository,
    updateAvailable: MutableState<AppUpdate.Available?>,
) {
    // Set synchronously, so AboutDialog disables its check button before the coroutine starts and
    // a second tap can't launch another check.
    updateNotice.value = UpdateCheckNotice.Checking
    scope.launch {
        val update = try {
            AppUpdate.check(prefs)
        } catch (e: IOException) {
            updateNotice.value = UpdateCheckNotice.Failed
            return@launch
        }
        // A null result means no newer build. Otherwise the notice is cleared and About closed in
        // the same step, so only UpdateDialog shows.
        if (update == null) {
            updateNotice.value = UpdateCheckNotice.UpToDate
        } else {
            updateNotice.value = null
            aboutOpen.value = false
            updateAvailable.value = update
        }
    }
}

/** The app's name and version, with "Check for updates" and the check's [notice]. */
@Composable
internal fun AboutDialog(notice: UpdateCheckNotice?, onCheck: () -> Unit, onDismiss: () -> Unit) {
    // Remembered, so the version is read once per dialog composition.
    val version = remember { AppUpdate.currentVersion() }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Dalmetix") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Version $version")
                // A null notice shows no line, as before the first check; only Failed uses the
                // error colour.
                val message = when (notice) {
                    UpdateCheckNotice.Checking -> "Checking for updates…"
                    UpdateCheckNotice.UpToDate -> "You're up to date"
                    UpdateCheckNotice.Failed -> "Couldn't check for updates"
                    null -> null
                }
                message?.let { Text(it, color = if (notice == UpdateCheckNotice.Failed) Error else OnSurfaceVariant) }
            }
        },
        confirmButton = {
            TextButton(
                onClick = onCheck,
                enabled = notice != UpdateCheckNotice.Checking,
                content = ProfileGateLabels.checkForUpdates,
            )
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Close") } },
    )
}

/**
 * Offers [update]. Update downloads the build and hands it to the system installer; Later, or
 * dismissing, snoozes the version. Leaving composition stops a download in progress.
 */
@Composable
internal fun UpdateDialog(
    update: AppUpdate.Available,
    prefs: PreferencesRepository,
    updateAvailable: MutableState<AppUpdate.Available?>,
) {
    // Every flag is keyed on update, so offering a different build resets all of them to idle and
    // zero progress.
    var snoozing by remember(update) { mutableStateOf(false) }
    var downloading by remember(update) { mutableStateOf(false) }
    var failed by remember(update) { mutableStateOf(false) }
    var progress by remember(update) { mutableFloatStateOf(0f) }
    // The effect starts once snoozing becomes true and, keyed on update, runs once; the effect
    // clears updateAvailable itself, which removes this dialog.
    if (snoozing) LaunchedEffect(update) { SnoozeUpdateEffect(prefs, update, updateAvailable)() }
    if (downloading) {
        // The cancel hook is in composition only while downloading. Leaving composition
        // mid-download, or downloading turning false after a failure, disposes it and calls
        // cancelDownload.
        DisposableEffect(update) { CancelDownloadOnDispose() }
        LaunchedEffect(update) {
            try {
                // download reports progress through the lambda, which writes the float the
                // progress bar reads. Its result goes to install, and the offer is cleared only
                // after install returns.
                AppUpdate.install(AppUpdate.download(update) { progress = it })
                updateAvailable.value = null
            } catch (e: IOException) {
                failed = true
                downloading = false
            }
        }
    }
    // Dismissing snoozes rather than merely hiding the dialog, so the same version is not offered
    // again by the automatic check.
    AlertDialog(
        onDismissRequest = { snoozing = true },
        title = { Text("Update available") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Version ${update.version} is ready to download.")
                update.notes?.let { Text(it, color = OnSurfaceVariant) }
                when {
                    // While downloading, the bar replaces any failure text; failed is shown only
                    // once downloading is false.
                    downloading -> LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
                    failed -> Text("Download failed", color = Error)
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    failed = false
                    progress = 0f
                    downloading = true
                },
                enabled = !downloading && !snoozing,
            ) { Text("Update") }
        },
        dismissButton = { TextButton(onClick = { snoozing = true }, enabled = !snoozing) { Text("Later") } },
    )
}
