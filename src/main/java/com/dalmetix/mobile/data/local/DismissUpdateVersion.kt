package com.dalmetix.mobile.data.local

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Stores [version] as the dismissed update version.
 *
 * Parameter [version]: The version string the user dismissed.
 */
internal fun MutablePreferences.dismissUpdateVersion(version: String) {
    // Overwrites any earlier value; only one dismissed version is kept.
    this[PreferencesRepository.KEY_DISMISSED_UPDATE] = version
}
