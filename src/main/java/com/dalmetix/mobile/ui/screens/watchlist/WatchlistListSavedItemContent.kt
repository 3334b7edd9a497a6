package com.dalmetix.mobile.ui.screens.watchlist

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.dalmetix.mobile.data.local.PreferencesRepository
import com.dalmetix.mobile.data.model.SavedTitle

import kotlinx.coroutines.CoroutineScope

/**
 * Draws one saved title as a swipeable row marked with isSaved true. Its remove action is built
 * from coroutineScope, preferences and the title.
 */
class WatchlistListSavedItemContent(
    private val items: List<SavedTitle>,
    private val onTitleClick: (String, String, Int?) -> Unit,
    private val coroutineScope: CoroutineScope,
    private val preferences: PreferencesRepository,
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
        val title = items[index]
        composer.startReplaceGroup(-687298488)
        sourceInformation(composer, "CN(item)*133@5861L19,134@5922L110,128@5596L506:WatchlistScreen.kt#zavl00")
        // The row key joins media and id, e.g. media movie and id 7 give movie-7, so the same id
        // under two media types stays distinct.
        val key = "${title.media}-${title.id}"
        val name = title.name
        val posterUrl = title.posterUrl
        val subtitle = savedSubtitle(title)
        sourceInformationMarkerStart(composer, -2100372908, "CC(remember):WatchlistScreen.kt#9igjgp")
        // Play depends only on onTitleClick and the title, so it is rebuilt just when one of them
        // changes.
        val playChanged = composer.changed(onTitleClick) or composer.changedInstance(title)
        var onPlay = composer.rememberedValue()
        if (playChanged || onPlay === Composer.Empty) {
            onPlay = WatchlistSavedPlayAction(title, onTitleClick)
            composer.updateRememberedValue(onPlay)
        }
        sourceInformationMarkerEnd(composer)
        sourceInformationMarkerStart(composer, -2100370865, "CC(remember):WatchlistScreen.kt#9igjgp")
        // Remove is rebuilt when the scope, the repository or the title instance differs from the
        // last composition.
        val removeChanged = composer.changedInstance(coroutineScope) or composer.changedInstance(preferences) or
            composer.changedInstance(title)
        var onRemove = composer.rememberedValue()
        if (removeChanged || onRemove === Composer.Empty) {
            onRemove = WatchlistSavedRemoveAction(coroutineScope, preferences, title)
            composer.updateRememberedValue(onRemove)
        }
        sourceInformationMarkerEnd(composer)
        SwipeWatchlistRow(
            key = key,
            title = name,
            posterUrl = posterUrl,
            subtitle = subtitle,
            onClick = onPlay as () -> Unit,
            onRemove = onRemove as () -> Unit,
            isSaved = true,
        )
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
