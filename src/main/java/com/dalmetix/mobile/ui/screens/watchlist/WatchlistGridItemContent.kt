package com.dalmetix.mobile.ui.screens.watchlist

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier

import com.dalmetix.mobile.data.offline.OfflineItem
import com.dalmetix.mobile.ui.components.PosterCard

/**
 * Draws one offline item as a poster card in a lazy grid cell, looking the item up by index in
 * items.
 */
class WatchlistGridItemContent(
    private val items: List<OfflineItem>,
    private val onPlayOffline: (OfflineItem) -> Unit,
    private val onTitleClick: (String, String, Int?) -> Unit,
    private val pendingDownload: MutableState<DownloadKey?>,
) : (LazyGridItemScope, Int, Composer, Int) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(scope: LazyGridItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "CN(it)539@23988L22:LazyGridDsl.kt#7791vq")
        // Compare scope and index only when the caller has not already done so.
        var dirty = changed
        if ((changed and 6) == 0) {
            dirty = dirty or (if (composer.changed(scope)) 4 else 2)
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // When shouldExecute says no, the cell keeps its earlier output and nothing below runs.
        if (!composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -1117249557, dirty, -1,
                "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:539)"
            )
        }
        val item = items[index]
        composer.startReplaceGroup(-924129931)
        sourceInformation(composer, "CN(item)*165@7193L22,166@7255L26,161@6992L372:WatchlistScreen.kt#zavl00")
        sourceInformationMarkerStart(composer, 1078574096, "CC(remember):WatchlistScreen.kt#9igjgp")
        // The play action is rebuilt only when either callback or the item instance changes, so
        // the card gets the same lambda across recompositions otherwise.
        val playChanged = composer.changed(onPlayOffline) or composer.changed(onTitleClick) or
            composer.changedInstance(item)
        var onPlay = composer.rememberedValue()
        if (playChanged || onPlay === Composer.Empty) {
            onPlay = WatchlistPosterPlayAction(item, onPlayOffline, onTitleClick)
            composer.updateRememberedValue(onPlay)
        }
        sourceInformationMarkerEnd(composer)
        sourceInformationMarkerStart(composer, 1078576084, "CC(remember):WatchlistScreen.kt#9igjgp")
        // The download action depends only on the item, since pendingDownload is fixed for this
        // instance.
        val downloadChanged = composer.changedInstance(item)
        var onDownload = composer.rememberedValue()
        if (downloadChanged || onDownload === Composer.Empty) {
            onDownload = WatchlistPosterDownloadAction(item, pendingDownload)
            composer.updateRememberedValue(onDownload)
        }
        sourceInformationMarkerEnd(composer)
        // Both casts rely on these remember slots holding the actions stored above.
        PosterCard(
            title = item.label,
            subtitle = downloadSubtitle(item),
            posterUrl = item.posterUrl,
            modifier = Modifier.fillMaxWidth(),
            onClick = onPlay as () -> Unit,
            onDownload = onDownload as () -> Unit,
        )
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
