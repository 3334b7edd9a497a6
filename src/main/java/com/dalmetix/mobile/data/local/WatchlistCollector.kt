package com.dalmetix.mobile.data.local

import androidx.datastore.preferences.core.Preferences
import com.dalmetix.mobile.data.model.SavedTitle
import kotlinx.coroutines.flow.FlowCollector

internal class WatchlistCollector<T>(
    private val collector: FlowCollector<List<SavedTitle>>,
    private val repository: PreferencesRepository
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // T is unchecked here: an upstream value that is not Preferences throws
        // ClassCastException.
        val active = repository.normalize(value as Preferences)
        collector.emit(repository.shelf(active).watchlist.map(repository::toModel))
    }
}
