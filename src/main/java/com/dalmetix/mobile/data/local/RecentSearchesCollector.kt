package com.dalmetix.mobile.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class RecentSearchesCollector<T>(
    private val collector: FlowCollector<List<String>>,
    private val repository: PreferencesRepository,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Unchecked cast: values must be Preferences at runtime, otherwise emit throws
        // ClassCastException.
        val preferences = value as Preferences
        collector.emit(repository.shelf(repository.normalize(preferences)).recentSearches)
    }
}
