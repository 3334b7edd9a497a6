/*
 * Orders seasons by number in ascending order, so season 1 sorts before season 2.
 */
package com.dalmetix.mobile.data.repository

import com.dalmetix.mobile.data.model.SeasonInfo

import kotlin.comparisons.compareValues

internal class SeasonNumberComparator : Comparator<SeasonInfo> {
    override fun compare(a: SeasonInfo, b: SeasonInfo) = compareValues(a.number, b.number)
}
