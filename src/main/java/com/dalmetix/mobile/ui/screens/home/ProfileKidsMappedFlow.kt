package com.dalmetix.mobile.ui.screens.home

import com.dalmetix.mobile.data.model.WatchProfile

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps the active profile to its id and whether it is a kids profile.
internal class ProfileKidsMappedFlow(
    private val upstream: Flow<WatchProfile?>
) : Flow<Pair<String?, Boolean>> {
    /**
     * Cold: each collect subscribes to upstream anew, and every profile emission is forwarded
     * without filtering duplicates.
     */
    override suspend fun collect(collector: FlowCollector<Pair<String?, Boolean>>) {
        upstream.collect(
            ProfileKidsMapCollector(collector)
        )
    }
}
