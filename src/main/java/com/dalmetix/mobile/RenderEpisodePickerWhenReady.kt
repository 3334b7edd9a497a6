/*
 * Draws the episode picker once the catalog loads, unless the activity closed.
 */
package com.dalmetix.mobile

internal suspend fun PlayerActivity.renderEpisodePickerWhenReady() {
    ensureEpisodeCatalog()
    if (!isFinishing && !isDestroyed) renderEpisodePicker()
}
