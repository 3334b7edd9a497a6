package com.dalmetix.mobile.ui.player

import com.dalmetix.mobile.data.model.Episode

// Per-item click actions are `remember`ed inside the items() lambda.
internal class PlayEpisodeAction(
    private val onPlay: (Int, Int) -> Unit,
    private val episode: Episode,
) : () -> Unit {
    /**
     * Forwards season and number only; onPlay never receives the Episode itself.
     */
    override fun invoke() {
        onPlay(episode.season, episode.number)
    }
}
