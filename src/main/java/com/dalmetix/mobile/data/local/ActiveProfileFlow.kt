/*
 * Exposes a Preferences flow as a Flow of the active profile; each collect call wraps the
 * downstream collector in a new ActiveProfileCollector and collects the source flow through it.
 */
package com.dalmetix.mobile.data.local

import androidx.datastore.preferences.core.Preferences
import com.dalmetix.mobile.data.model.WatchProfile
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ActiveProfileFlow(
    private val flow: Flow<Preferences>,
    private val repository: PreferencesRepository
) : Flow<WatchProfile?> {
    override suspend fun collect(collector: FlowCollector<WatchProfile?>) {
        flow.collect(ActiveProfileCollector(collector, repository))
    }
}
