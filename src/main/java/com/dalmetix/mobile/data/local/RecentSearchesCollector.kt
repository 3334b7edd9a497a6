/*
 * Turns each Preferences snapshot into its recent-searches list by normalizing it, building a
 * shelf from the result through the repository, and emitting downstream.
 */
package com.dalmetix.mobile.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class RecentSearchesCollector(
    private val collector: FlowCollector<List<String>>,
    private val repository: PreferencesRepository,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(repository.shelf(repository.normalize(value)).recentSearches)
    }
}
