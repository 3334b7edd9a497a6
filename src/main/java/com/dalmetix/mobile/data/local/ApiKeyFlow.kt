package com.dalmetix.mobile.data.local

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

/**
 * [Flow] decorator that maps a [Preferences] flow to a [String] API-key
 * flow, extracting the stored API key and falling back to the default key
 * when the stored value is blank.
 *
 * Parameters:
 * - [upstream]: The upstream [Flow] of [Preferences] snapshots.
 * - [repository]: The PreferencesRepository instance providing the default key.
 *
 */
internal class ApiKeyFlow(
    private val upstream: Flow<Preferences>,
    private val repository: PreferencesRepository,
) : Flow<String> {

    /**
     * Collects from [upstream], transforms each [Preferences] emission
     * into its API-key [String], and forwards it to [collector].
     *
     * Parameter [collector]: The downstream collector that receives API-key strings.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        // Each collect call wraps the downstream collector in a new ApiKeyCollector and collects
        // upstream again, so every emission updates the cached key before it is forwarded.
        upstream.collect(ApiKeyCollector(collector, repository))
    }
}
