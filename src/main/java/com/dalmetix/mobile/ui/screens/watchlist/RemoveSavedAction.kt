/*
 * A no-argument callback that launches a coroutine in the given scope to remove its captured title
 * from the watchlist.
 */
package com.dalmetix.mobile.ui.screens.watchlist

import com.dalmetix.mobile.data.local.PreferencesRepository
import com.dalmetix.mobile.data.model.SavedTitle

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RemoveSavedAction(private val scope: CoroutineScope, private val preferences: PreferencesRepository, private val item: SavedTitle) : Function0<Unit> {
    override fun invoke() {
        // invoke returns without waiting for the removal to finish.
        scope.launch {
            preferences.removeFromWatchlist(item)
        }
    }
}
