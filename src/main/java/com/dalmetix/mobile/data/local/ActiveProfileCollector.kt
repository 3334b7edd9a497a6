/*
 * Maps each Preferences snapshot to the active WatchProfile by normalizing it, picking the profile
 * whose id matches activeProfileId, and converting that entry.
 */
package com.dalmetix.mobile.data.local

import androidx.datastore.preferences.core.Preferences
import com.dalmetix.mobile.data.model.WatchProfile
import kotlinx.coroutines.flow.FlowCollector

internal class ActiveProfileCollector(
    private val collector: FlowCollector<WatchProfile?>,
    private val repository: PreferencesRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val normalized = repository.normalize(value)
        val active = normalized.profiles.firstOrNull { it.id == normalized.activeProfileId }?.let(repository::toModel)
        // This is set before emitting, so cachedActive is current when downstream sees the value;
        // when no profile matches, it stores null.
        repository.cachedActive = active
        collector.emit(active)
    }
}
