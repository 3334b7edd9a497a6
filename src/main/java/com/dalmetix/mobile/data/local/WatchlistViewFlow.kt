/*
 * Exposes list-versus-other watchlist view as one Boolean per Preferences emission, which is false
 * when the key is absent.
 */
package com.dalmetix.mobile.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class WatchlistViewFlow(private val flow: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) = flow.collect(
        WatchlistViewCollector(collector),
    )
}
