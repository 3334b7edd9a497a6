package com.dalmetix.mobile.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class WatchlistViewCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    /**
     * A missing key or any value other than "list" yields false.
     */
    override suspend fun emit(value: Preferences) {
        // Emits true when the stored watchlist view mode is "list".
        collector.emit(value[PreferencesRepository.KEY_WATCHLIST_VIEW] == "list")
    }
}
