/*
 * Wraps a Preferences flow as a Flow of SavedTitle lists; collecting it routes every source
 * emission through a new WatchlistCollector, so the output follows the stored watchlist.
 */
package com.dalmetix.mobile.data.local

import androidx.datastore.preferences.core.Preferences
import com.dalmetix.mobile.data.model.SavedTitle
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class WatchlistFlow(
    private val flow: Flow<Preferences>,
    private val repository: PreferencesRepository
) : Flow<List<SavedTitle>> {
    override suspend fun collect(collector: FlowCollector<List<SavedTitle>>) {
        flow.collect(WatchlistCollector(collector, repository))
    }
}
