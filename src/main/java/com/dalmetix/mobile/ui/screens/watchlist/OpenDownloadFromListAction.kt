package com.dalmetix.mobile.ui.screens.watchlist

import com.dalmetix.mobile.data.model.SavedTitle
import com.dalmetix.mobile.data.offline.OfflineItem

/**
 * Same body as OpenDownloadAction; keep both in step when changing how downloads open.
 */
internal class OpenDownloadFromListAction(private val item: OfflineItem, private val onPlayOffline: (OfflineItem) -> Unit, private val onTitleClick: (SavedTitle) -> Unit) : Function0<Unit> {
    override fun invoke() {
        openDownload(onPlayOffline, onTitleClick, item)
    }
}
