/*
 * Adapts a Preferences flow into a flow of recent search strings, where each upstream emission
 * yields one list through RecentSearchesCollector.
 */
package com.dalmetix.mobile.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RecentSearchesFlow(
    private val flow: Flow<Preferences>,
    private val repository: PreferencesRepository,
) : Flow<List<String>> {
    override suspend fun collect(collector: FlowCollector<List<String>>) = flow.collect(
        RecentSearchesCollector(collector, repository),
    )
}
