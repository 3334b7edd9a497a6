package com.dalmetix.mobile.ui.navigation

import androidx.compose.runtime.MutableState
import com.dalmetix.mobile.data.local.PreferencesRepository

/** Reloads the saved stream server id from preferences into the given state. */
internal class ReloadServerIdEffect(
    private val prefs: PreferencesRepository,
    private val savedServerId: MutableState<String>
) {
    suspend operator fun invoke() {
        // Set only once the suspending read returns; a throwing read leaves the old value.
        savedServerId.value = prefs.streamServer()
    }
}
