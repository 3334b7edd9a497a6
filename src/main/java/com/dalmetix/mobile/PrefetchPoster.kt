package com.dalmetix.mobile

import android.graphics.BitmapFactory

import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Downloads the poster into a bitmap, then swaps it in on the main thread,
// recycling the previous frame (or the new one if the activity is gone).
internal suspend fun PlayerActivity.prefetchPoster(url: String) {
    // Network or decode failures, including a null bitmap, keep the current poster frame.
    val image = runCatching {
        URL(url).openStream().use { BitmapFactory.decodeStream(it) }
    }.getOrNull() ?: return
    withContext(Dispatchers.Main) {
        if (isFinishing || isDestroyed) {
            image.recycle()
        } else {
            posterFrame?.recycle()
            posterFrame = image
        }
    }
}
