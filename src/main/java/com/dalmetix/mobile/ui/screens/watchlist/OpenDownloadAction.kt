/*
 * A no-argument callback that, when invoked, hands its captured offline item and both click
 * callbacks to openDownload.
 */
package com.dalmetix.mobile.ui.screens.watchlist

import com.dalmetix.mobile.data.model.SavedTitle
import com.dalmetix.mobile.data.offline.OfflineItem

internal class OpenDownloadAction(private val item: OfflineItem, private val onPlayOffline: (OfflineItem) -> Unit, private val onTitleClick: (SavedTitle) -> Unit) : Function0<Unit> {
    override fun invoke() {
        openDownload(onPlayOffline, onTitleClick, item)
    }
}
