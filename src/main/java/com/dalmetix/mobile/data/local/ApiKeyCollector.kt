package com.dalmetix.mobile.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * [FlowCollector] adapter that pulls the current API-key string from
 * each [Preferences] emission before re-emitting it.
 *
 * Parameters:
 * - [collector]: The downstream collector receiving the resolved key string.
 * - [repository]: The `PreferencesRepository` instance holding the fallback key.
 *
 */
internal class ApiKeyCollector(
    private val collector: FlowCollector<String>,
    private val repository: PreferencesRepository,
) : FlowCollector<Preferences> {

    /**
     * Receives a [Preferences] snapshot, extracts the stored API key,
     * falls back to [PreferencesRepository.defaultApiKey] if it is missing
     * or blank, caches the value, and forwards it downstream.
     *
     * Parameter [value]: The raw [Preferences] snapshot from DataStore.
     */
    override suspend fun emit(value: Preferences) {
        // A missing key becomes an empty string, so absent and blank values both take the default.
        val raw = value[PreferencesRepository.KEY_API].orEmpty()
        val key = raw.ifBlank { repository.defaultApiKey }
        // Cached before emitting, so memoryKey already holds whatever key downstream receives,
        // including the default.
        repository.memoryKey = key
        collector.emit(key)
    }
}
