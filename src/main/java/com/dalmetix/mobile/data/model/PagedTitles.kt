/*
 * One page of Title results, plus its page number and the total page count.
 */
package com.dalmetix.mobile.data.model

data class PagedTitles(
    val page: Int,
    val totalPages: Int,
    val results: List<Title>,
)
