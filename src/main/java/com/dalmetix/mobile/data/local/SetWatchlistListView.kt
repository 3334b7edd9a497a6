package com.dalmetix.mobile.data.local

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Stores the watchlist layout: "list" when [list] is `true`,
 * otherwise "grid".
 *
 * Parameter [list]: `true` for the list layout, `false` for the grid
 * layout.
 */
internal fun MutablePreferences.setWatchlistListView(list: Boolean) {
    // Only the strings "list" and "grid" are ever written to this key.
    val mode = if (list) "list" else "grid"
    this[PreferencesRepository.KEY_WATCHLIST_VIEW] = mode
}
