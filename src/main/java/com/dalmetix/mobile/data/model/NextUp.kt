/*
 * An episode's season, number and name, with an optional still image URL.
 */
package com.dalmetix.mobile.data.model

data class NextUp(
    val season: Int,
    val episode: Int,
    val name: String,
    val stillUrl: String? = null,
)
