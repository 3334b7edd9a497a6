/*
 * Orders titles by popularity, highest first, by passing b before a to compareValues.
 */
package com.dalmetix.mobile.data.repository

import com.dalmetix.mobile.data.remote.dto.TitleDto

import kotlin.comparisons.compareValues

internal class PopularityDescendingComparator : Comparator<TitleDto> {
    override fun compare(a: TitleDto, b: TitleDto) = compareValues(b.popularity, a.popularity)
}
