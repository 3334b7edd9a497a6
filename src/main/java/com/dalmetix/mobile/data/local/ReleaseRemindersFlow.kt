/*
 * Wraps a Preferences flow as a flow of reminder titles. Each collect subscribes upstream anew and
 * routes every snapshot through ReleaseRemindersCollector with the shared repository.
 */
package com.dalmetix.mobile.data.local

import androidx.datastore.preferences.core.Preferences
import com.dalmetix.mobile.data.model.SavedTitle
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ReleaseRemindersFlow(
    private val flow: Flow<Preferences>,
    private val repository: PreferencesRepository,
) : Flow<List<SavedTitle>> {
    override suspend fun collect(collector: FlowCollector<List<SavedTitle>>) = flow.collect(
        ReleaseRemindersCollector(collector, repository),
    )
}
