/*
 * Orders logo images by vote average in ascending order, so the highest-voted sorts last.
 */
package com.dalmetix.mobile.data.repository

import com.dalmetix.mobile.data.remote.dto.LogoImageDto

import kotlin.comparisons.compareValues

internal class VoteAverageComparator : Comparator<LogoImageDto> {
    override fun compare(a: LogoImageDto, b: LogoImageDto) = compareValues(a.voteAverage, b.voteAverage)
}
