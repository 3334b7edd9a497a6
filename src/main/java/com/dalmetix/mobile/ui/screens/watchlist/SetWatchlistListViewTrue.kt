/*
 * Suspending helper that saves the watchlist list-view preference as true.
 */
package com.dalmetix.mobile.ui.screens.watchlist

import com.dalmetix.mobile.data.local.PreferencesRepository

private suspend fun setWatchlistListViewTrue(preferences: PreferencesRepository) {
    preferences.setWatchlistListView(true)
}
