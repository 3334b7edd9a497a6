package com.dalmetix.mobile.data.local

import androidx.datastore.preferences.core.Preferences
import com.dalmetix.mobile.data.model.WatchProfile
import kotlinx.coroutines.flow.FlowCollector

/**
 * A flow collector that maps a raw [Preferences] emission into a
 * normalized list of mapped profile models.
 *
 * Parameters:
 * - [collector]: The downstream [FlowCollector] that receives the mapped profile list.
 * - [repository]: The PreferencesRepository instance to normalize and transform profiles.
 *
 */
internal class ProfilesCollector(
    private val collector: FlowCollector<List<WatchProfile>>,
    private val repository: PreferencesRepository,
) : FlowCollector<Preferences> {

    /**
     * Receives a [Preferences] emission, normalizes it, maps each
     * profile entity to a model, and forwards the resulting list to
     * [collector].
     *
     * Parameter [value]: The [Preferences] snapshot to process.
     */
    override suspend fun emit(value: Preferences) {
        // Profiles come from the normalized snapshot, not the raw preferences, so every emission
        // passes through normalize first.
        val snapshot = repository.normalize(value)
        val models = snapshot.profiles.map { repository.toModel(it) }
        // One list per emission; an empty profile list is still forwarded downstream.
        collector.emit(models)
    }
}
