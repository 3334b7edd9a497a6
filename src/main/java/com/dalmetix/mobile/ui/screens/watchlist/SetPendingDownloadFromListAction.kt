package com.dalmetix.mobile.ui.screens.watchlist

import androidx.compose.runtime.MutableState

import com.dalmetix.mobile.data.offline.OfflineItem

/**
 * Same as SetPendingDownloadAction; a newer item overwrites any earlier pending one.
 */
internal class SetPendingDownloadFromListAction(private val item: OfflineItem, private val pendingDownload: MutableState<OfflineItem?>) : Function0<Unit> {
    override fun invoke() {
        pendingDownload.value = item
    }
}
