package com.dalmetix.mobile.player

/**
 * A caption file found beside a stream; kind is its format: "vtt", "srt" or "ass".
 */
data class ResolvedSubtitle(
    val url: String,
    val language: String,
    val label: String,
    val kind: String,
)
