/*
 * A no-argument callback that stores its offline item in shared Compose state as the pending
 * download.
 */
package com.dalmetix.mobile.ui.screens.watchlist

import androidx.compose.runtime.MutableState

import com.dalmetix.mobile.data.offline.OfflineItem

internal class SetPendingDownloadAction(private val item: OfflineItem, private val pendingDownload: MutableState<OfflineItem?>) : Function0<Unit> {
    override fun invoke() {
        // Replaces any item already pending.
        pendingDownload.value = item
    }
}
