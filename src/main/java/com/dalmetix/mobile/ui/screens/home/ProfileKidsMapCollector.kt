/*
 * Turns each active-profile emission into an id and kids-flag pair and forwards it to the
 * downstream collector.
 */
package com.dalmetix.mobile.ui.screens.home

import com.dalmetix.mobile.data.model.WatchProfile

import kotlinx.coroutines.flow.FlowCollector

internal class ProfileKidsMapCollector(
    private val downstream: FlowCollector<Pair<String?, Boolean>>
) : FlowCollector<WatchProfile?> {
    override suspend fun emit(profile: WatchProfile?) {
        // A null profile yields (null, false), so no profile counts as not kids.
        val pair = profile?.id to (profile?.isKids ?: false)
        downstream.emit(pair)
    }
}
