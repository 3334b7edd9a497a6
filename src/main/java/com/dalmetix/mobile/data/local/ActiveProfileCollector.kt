package com.dalmetix.mobile.data.local

import androidx.datastore.preferences.core.Preferences
import com.dalmetix.mobile.data.model.WatchProfile
import kotlinx.coroutines.flow.FlowCollector

internal class ActiveProfileCollector<T>(
    private val collector: FlowCollector<WatchProfile?>,
    private val repository: PreferencesRepository
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val normalized = repository.normalize(value as Preferences)
        // Yields null when no stored profile matches activeProfileId; the cache is updated before
        // downstream receives the value.
        val active = normalized.profiles.firstOrNull { it.id == normalized.activeProfileId }?.let(repository::toModel)
        repository.cachedActive = active
        collector.emit(active)
    }
}
