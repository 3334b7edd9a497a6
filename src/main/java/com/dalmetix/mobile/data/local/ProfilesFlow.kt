/*
 * Wraps a Preferences flow as a Flow of WatchProfile lists; each collection passes the downstream
 * collector and the repository to a new ProfilesCollector over the source flow.
 */
package com.dalmetix.mobile.data.local

import androidx.datastore.preferences.core.Preferences
import com.dalmetix.mobile.data.model.WatchProfile
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ProfilesFlow(
    private val flow: Flow<Preferences>,
    private val repository: PreferencesRepository
) : Flow<List<WatchProfile>> {
    override suspend fun collect(collector: FlowCollector<List<WatchProfile>>) {
        flow.collect(ProfilesCollector(collector, repository))
    }
}
