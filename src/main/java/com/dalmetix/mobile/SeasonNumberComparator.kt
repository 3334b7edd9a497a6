package com.dalmetix.mobile

import com.dalmetix.mobile.data.model.SeasonInfo

import java.util.Comparator

/**
 * Sorts seasons ascending by number.
 */
class SeasonNumberComparator : Comparator<SeasonInfo> {
    override fun compare(a: SeasonInfo, b: SeasonInfo): Int = compareValues(a.number, b.number)
}
