package com.dalmetix.mobile.data.local

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Saves [id] as the chosen stream server and marks the default-server
 * migration as done.
 *
 * Parameter [id]: The server id to persist.
 */
internal fun MutablePreferences.saveStreamServer(id: String) {
    // Setting the migration flag in the same edit ties it to an explicit server choice.
    this[PreferencesRepository.KEY_SERVER] = id
    this[PreferencesRepository.KEY_MIGRATED_DEFAULT_SERVER] = true
}
