package com.dalmetix.mobile.data.local

import androidx.datastore.preferences.core.Preferences
import com.dalmetix.mobile.data.model.SavedTitle
import kotlinx.coroutines.flow.FlowCollector

class ReleaseRemindersCollector<T>(
    private val collector: FlowCollector<List<SavedTitle>>,
    private val repository: PreferencesRepository,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The cast throws ClassCastException if a value isn't Preferences; normalize runs before
        // shelf is read.
        val preferences = value as Preferences
        val normalized = repository.normalize(preferences)
        collector.emit(repository.shelf(normalized).releaseReminders.map(repository::toModel))
    }
}
