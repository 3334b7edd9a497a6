/*
 * A season's number, its name and how many episodes it holds.
 */
package com.dalmetix.mobile.data.model

data class SeasonInfo(
    val number: Int,
    val name: String,
    val episodeCount: Int,
)
