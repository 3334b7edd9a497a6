/*
 * Removes the dismissed-update entry inside a DataStore edit, undoing dismissUpdateVersion.
 */
package com.dalmetix.mobile.data.local

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Clears any dismissed-update version.
 */
internal fun MutablePreferences.clearDismissedUpdateVersion() {
    // An absent key is left absent, so repeated calls change nothing.
    remove(PreferencesRepository.KEY_DISMISSED_UPDATE)
}
