/*
 * Maps each Preferences snapshot to release-reminder titles.
 */
package com.dalmetix.mobile.data.local

import androidx.datastore.preferences.core.Preferences
import com.dalmetix.mobile.data.model.SavedTitle
import kotlinx.coroutines.flow.FlowCollector

class ReleaseRemindersCollector(
    private val collector: FlowCollector<List<SavedTitle>>,
    private val repository: PreferencesRepository,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val normalized = repository.normalize(value)
        // The shelf is built from the normalized snapshot, not the raw one, and each stored
        // reminder is then converted by toModel.
        collector.emit(repository.shelf(normalized).releaseReminders.map(repository::toModel))
    }
}
