package com.dalmetix.mobile

import com.dalmetix.mobile.data.offline.OfflinePlayable

import java.io.File

/**
 * Wraps a raw downloaded file as a playable offline source.
 */
fun offlineSource(raw: File): OfflinePlayable.Source =
    OfflinePlayable.source(raw)
