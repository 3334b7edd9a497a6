/*
 * Holds one subtitle search result: file id, name, language and download count.
 */
package com.dalmetix.mobile.player

data class SubtitleHit(
    val fileId: Long,
    val name: String,
    val language: String,
    val downloads: Int,
)
