/*
 * Records a snooze for the offered update in preferences, then clears the shared update state so
 * the notice disappears.
 */
package com.dalmetix.mobile.ui.navigation

import androidx.compose.runtime.MutableState
import com.dalmetix.mobile.data.AppUpdate
import com.dalmetix.mobile.data.local.PreferencesRepository

/** Snoozes the offered update, then clears the update notice. */
internal class SnoozeUpdateEffect(
    private val prefs: PreferencesRepository,
    private val update: AppUpdate.Available,
    private val updateAvailable: MutableState<AppUpdate.Available?>
) {
    suspend operator fun invoke() {
        AppUpdate.snooze(prefs, update)
        // Runs only after snooze returns; if it throws, the notice stays.
        updateAvailable.value = null
    }
}
