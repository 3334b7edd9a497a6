package com.dalmetix.mobile.ui.screens.watchlist

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.dalmetix.mobile.data.offline.OfflineItem

/**
 * Draws one offline item as a swipeable row in a lazy list, marked with isSaved false.
 */
class WatchlistListItemContent(
    private val items: List<OfflineItem>,
    private val onPlayOffline: (OfflineItem) -> Unit,
    private val onTitleClick: (String, String, Int?) -> Unit,
    private val pendingDownload: MutableState<DownloadKey?>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // Compare scope and index only when the caller has not already done so.
        var dirty = changed
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or dirty
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // When shouldExecute says no, the row keeps its earlier output and the body is skipped.
        if (!composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                802480018, dirty, -1,
                "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
            )
        }
        val item = items[index]
        composer.startReplaceGroup(227330929)
        sourceInformation(composer, "CN(item)*115@5096L22,116@5160L26,110@4837L420:WatchlistScreen.kt#zavl00")
        // The dl- prefix tags the row key as an offline item, e.g. item key abc gives dl-abc.
        val key = "dl-${item.key}"
        val title = item.label
        val posterUrl = item.posterUrl
        val subtitle = downloadSubtitle(item)
        sourceInformationMarkerStart(composer, -1793774172, "CC(remember):WatchlistScreen.kt#9igjgp")
        // Play is rebuilt when either callback or the item changes; otherwise the remembered
        // action is reused.
        val playChanged = composer.changed(onPlayOffline) or composer.changed(onTitleClick) or
            composer.changedInstance(item)
        var onPlay = composer.rememberedValue()
        if (playChanged || onPlay === Composer.Empty) {
            onPlay = WatchlistRowPlayAction(item, onPlayOffline, onTitleClick)
            composer.updateRememberedValue(onPlay)
        }
        sourceInformationMarkerEnd(composer)
        sourceInformationMarkerStart(composer, -1793772120, "CC(remember):WatchlistScreen.kt#9igjgp")
        // The action passed as onRemove depends only on the item, since pendingDownload is fixed
        // for this instance.
        val downloadChanged = composer.changedInstance(item)
        var onDownload = composer.rememberedValue()
        if (downloadChanged || onDownload === Composer.Empty) {
            onDownload = WatchlistRowDownloadAction(item, pendingDownload)
            composer.updateRememberedValue(onDownload)
        }
        sourceInformationMarkerEnd(composer)
        SwipeWatchlistRow(
            key = key,
            title = title,
            posterUrl = posterUrl,
            subtitle = subtitle,
            onClick = onPlay as () -> Unit,
            onRemove = onDownload as () -> Unit,
            isSaved = false,
        )
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
