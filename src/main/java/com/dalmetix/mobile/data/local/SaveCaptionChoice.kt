package com.dalmetix.mobile.data.local

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Saves [next] as the caption source, together with the repository's
 * cached caption hint and title key.
 *
 * Parameters:
 * - [next]: The caption source id to persist.
 * - [repository]: The `PreferencesRepository` whose caption caches are
 *   stored alongside.
 */
internal fun MutablePreferences.saveCaptionChoice(
    next: String,
    repository: PreferencesRepository,
) {
    this[PreferencesRepository.KEY_CAPTION_SOURCE] = next
    // The repository's cached hint and title key go into the same edit, so all three caption
    // values are stored together.
    this[PreferencesRepository.KEY_CAPTION_OS_HINT] = repository.cachedCaptionOsHint
    this[PreferencesRepository.KEY_CAPTION_OS_TITLE] = repository.cachedCaptionOsTitleKey
}
