/*
 * Suspending helper that saves the watchlist list-view preference as false.
 */
package com.dalmetix.mobile.ui.screens.watchlist

import com.dalmetix.mobile.data.local.PreferencesRepository

private suspend fun setWatchlistListViewFalse(preferences: PreferencesRepository) {
    preferences.setWatchlistListView(false)
}
