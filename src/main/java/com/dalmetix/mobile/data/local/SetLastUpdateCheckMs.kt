package com.dalmetix.mobile.data.local

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Stores [ms] as the timestamp of the most recent update check.
 *
 * Parameter [ms]: The epoch-millis timestamp of the check.
 */
internal fun MutablePreferences.setLastUpdateCheckMs(ms: Long) {
    // Overwrites the previous timestamp; only the latest check time is kept.
    this[PreferencesRepository.KEY_LAST_UPDATE_CHECK] = ms
}
