/*
 * Binds an episode to the download callback, yielding a no-argument click action.
 */
package com.dalmetix.mobile.ui.player

import com.dalmetix.mobile.data.model.Episode

internal class DownloadEpisodeAction(
    private val onDownload: (Episode) -> Unit,
    private val episode: Episode,
) : () -> Unit {
    override fun invoke() {
        onDownload(episode)
    }
}
