/*
 * Binds an episode to the remove-download callback, yielding a no-argument click action for its
 * card.
 */
package com.dalmetix.mobile.ui.player

import com.dalmetix.mobile.data.model.Episode

internal class RemoveDownloadEpisodeAction(
    private val onRemoveDownload: (Episode) -> Unit,
    private val episode: Episode,
) : () -> Unit {
    override fun invoke() {
        onRemoveDownload(episode)
    }
}
