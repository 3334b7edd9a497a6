/*
 * Converts each Preferences snapshot into the continue-watching list of the shelf the repository
 * resolves from the normalized data, mapping every entry to a SavedTitle before emitting.
 */
package com.dalmetix.mobile.data.local

import androidx.datastore.preferences.core.Preferences
import com.dalmetix.mobile.data.model.SavedTitle
import kotlinx.coroutines.flow.FlowCollector

internal class ContinueWatchingCollector(
    private val collector: FlowCollector<List<SavedTitle>>,
    private val repository: PreferencesRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val active = repository.normalize(value)
        collector.emit(repository.shelf(active).continueWatching.map(repository::toModel))
    }
}
