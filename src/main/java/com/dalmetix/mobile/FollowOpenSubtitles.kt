/*
 * Searches OpenSubtitles for a caption, downloads one match and applies it to the player, dropping
 * the result if the activity closed or captionFollowEpoch changed meanwhile.
 */
package com.dalmetix.mobile

import com.dalmetix.mobile.player.CaptionQuery
import com.dalmetix.mobile.player.OpenSubtitles

suspend fun PlayerActivity.followOpenSubtitles(epoch: Int, name: String, query: CaptionQuery) {
    val hits = runCatching { OpenSubtitles.search(query) }.getOrElse { emptyList() }
    if (epoch != captionFollowEpoch || isFinishing || isDestroyed) return
    // Prefers the follow-up match for name, else the first hit; with no hits it stops here.
    val hit = OpenSubtitles.followupHit(hits, name) ?: hits.firstOrNull() ?: return
    val content = runCatching { OpenSubtitles.download(hit.fileId) }.getOrNull().orEmpty()
    if (content.isBlank() || epoch != captionFollowEpoch || isFinishing || isDestroyed) return
    selectedOsFileId = hit.fileId
    rememberCaption("opensubtitles", hit.name)
    nativePlayer?.applySubtitleText(content)
}
