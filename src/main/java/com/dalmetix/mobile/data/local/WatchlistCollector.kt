/*
 * Converts each Preferences snapshot into the watchlist of the shelf the repository derives from
 * the normalized data, mapping entries to SavedTitle and emitting one list per snapshot.
 */
package com.dalmetix.mobile.data.local

import androidx.datastore.preferences.core.Preferences
import com.dalmetix.mobile.data.model.SavedTitle
import kotlinx.coroutines.flow.FlowCollector

internal class WatchlistCollector(
    private val collector: FlowCollector<List<SavedTitle>>,
    private val repository: PreferencesRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val active = repository.normalize(value)
        collector.emit(repository.shelf(active).watchlist.map(repository::toModel))
    }
}
