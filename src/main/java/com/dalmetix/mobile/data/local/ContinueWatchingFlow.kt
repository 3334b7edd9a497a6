/*
 * Turns a Preferences flow into a flow of saved titles by sending each snapshot through a
 * ContinueWatchingCollector that shares the repository.
 */
package com.dalmetix.mobile.data.local

import androidx.datastore.preferences.core.Preferences
import com.dalmetix.mobile.data.model.SavedTitle
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ContinueWatchingFlow(
    private val flow: Flow<Preferences>,
    private val repository: PreferencesRepository,
) : Flow<List<SavedTitle>> {
    override suspend fun collect(collector: FlowCollector<List<SavedTitle>>) {
        // Each call to collect starts a new collection of the wrapped upstream flow.
        flow.collect(ContinueWatchingCollector(collector, repository))
    }
}
