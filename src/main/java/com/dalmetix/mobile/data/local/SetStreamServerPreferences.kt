package com.dalmetix.mobile.data.local

import androidx.datastore.preferences.core.MutablePreferences

/** Stores the chosen stream server and marks the default-server migration as done. */
suspend fun MutablePreferences.setStreamServerPreferences(next: String) {
    // Written in the same MutablePreferences as the migration flag, so both are saved together.
    this[PreferencesRepository.KEY_SERVER] = next
    this[PreferencesRepository.KEY_MIGRATED_DEFAULT_SERVER] = true
}
