/*
 * Removes a title from the watchlist, then clears the shared pending-removal state.
 */
package com.dalmetix.mobile.ui.screens.watchlist

import androidx.compose.runtime.MutableState

import com.dalmetix.mobile.data.local.PreferencesRepository
import com.dalmetix.mobile.data.model.SavedTitle

private suspend fun removeAndClearPending(preferences: PreferencesRepository, removing: SavedTitle, pendingRemove: MutableState<SavedTitle?>) {
    preferences.removeFromWatchlist(removing)
    // Runs only after the removal returns; if the removal throws, the pending title stays set.
    pendingRemove.value = null
}
