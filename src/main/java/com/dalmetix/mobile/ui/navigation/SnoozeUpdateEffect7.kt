package com.dalmetix.mobile.ui.navigation

import androidx.compose.runtime.MutableState
import com.dalmetix.mobile.data.AppUpdate
import com.dalmetix.mobile.data.local.PreferencesRepository

/** Snoozes the offered update, then clears the update notice. */
internal class SnoozeUpdateEffect7(
    private val prefs: PreferencesRepository,
    private val update: AppUpdate.Available,
    private val updateAvailable: MutableState<AppUpdate.Available?>
) {
    suspend operator fun invoke() {
        // The notice is cleared only after the snooze completes; if snoozing throws, the state
        // keeps the update.
        AppUpdate.snooze(prefs, update)
        updateAvailable.value = null
    }
}
