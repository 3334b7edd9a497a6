package com.dalmetix.mobile.data.model

/** A title with its YouTube trailer key. */
data class TrailerClip(
    val title: Title,
    val youtubeKey: String,
)
